/*
 * Sends only the track's id to the API's add-to-my-audio call and returns its response unchanged.
 */
package com.elnono.popitka2

suspend fun addTrackToMyLibraryResponse(track: AudioTrackDto): AudioActionResponse {
    return NetworkConfigManager.api.addAudioToMy(track.id)
}
