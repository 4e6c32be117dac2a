/*
 * Fetches catalog tracks using the activity's current search query and currentLimit as the page
 * size.
 */
package com.elnono.popitka2

suspend fun AudioActivity.loadAllAudioTracks(): List<AudioTrackDto> {
    return NetworkConfigManager.api.getAllAudio(activeSearchQuery, currentLimit)
}
