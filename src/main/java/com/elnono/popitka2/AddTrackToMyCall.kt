/*
 * Sends the track's id to the shared API's add-audio call and returns the response.
 */
package com.elnono.popitka2

suspend fun addTrackToMyCall(track: TrackDto): AudioActionResponse {
    return NetworkConfigManager.api.addAudioToMy(track.id)
}
