/*
 * Sends only the track's id to the API call and returns its response.
 */
package com.elnono.popitka2

suspend fun addAudioToMyRequest(track: TrackDto): AudioActionResponse {
    return NetworkConfigManager.api.addAudioToMy(track.id)
}
