/*
 * Requests wall posts at activity.currentWallOffset; this function never advances it, so the
 * caller must.
 */
package com.elnono.popitka2

suspend fun loadMoreWallPosts(
    activity: CommunityActivity
): CommunityWallResponseDto {
    return NetworkConfigManager.api.getCommunityWall(
        activity.communityId, 
        20, 
        activity.currentWallOffset
    )
}
