/*
 * Makes the same catalog request as loadAllAudioTracks, but with a caller-supplied limit instead
 * of currentLimit.
 */
package com.elnono.popitka2

suspend fun AudioActivity.loadMoreAllAudioNewTracks(nextLimit: Int): List<AudioTrackDto> {
    return NetworkConfigManager.api.getAllAudio(activeSearchQuery, nextLimit)
}
