/*
 * Requests the community's radio state by activity.communityId; call errors propagate uncaught.
 */
package com.elnono.popitka2

suspend fun checkRadioBroadcastStatus(
    activity: CommunityActivity
): RadioStateDto {
    return NetworkConfigManager.api.getRadioState(activity.communityId)
}
