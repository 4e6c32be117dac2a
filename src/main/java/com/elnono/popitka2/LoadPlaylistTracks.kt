/*
 * Requests the playlist tracks for activity.communityId and returns the list unchanged.
 */
package com.elnono.popitka2

suspend fun loadPlaylistTracks(activity: CommunityActivity): List<AudioTrackDto> {
    return NetworkConfigManager.api.getCommunityPlaylist(activity.communityId)
}
