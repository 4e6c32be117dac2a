/*
 * Asks the server API for a batch of 50 random tracks.
 */
package com.elnono.popitka2

suspend fun fetchRandomTracks(): List<AudioTrackDto> {
    return NetworkConfigManager.api.getRandomAudioBatch(50)
}
