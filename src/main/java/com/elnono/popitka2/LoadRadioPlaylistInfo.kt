/*
 * Requests radio playlist info for activity.communityId and returns the response DTO as received.
 */
package com.elnono.popitka2

suspend fun loadRadioPlaylistInfo(
    activity: CommunityActivity
): RadioPlaylistResponseDto {
    return NetworkConfigManager.api.getRadioPlaylist(activity.communityId)
}
