/*
 * Returns the track list from the API's my-audio call unchanged.
 */
package com.elnono.popitka2

suspend fun getMyAudioTracks(): List<AudioTrackDto> {
    return NetworkConfigManager.api.getMyAudio()
}
