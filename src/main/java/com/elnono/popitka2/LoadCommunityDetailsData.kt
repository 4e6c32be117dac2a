/*
 * Looks the community up by activity.shortLink, which updateCommunityAdmin rewrites after a link
 * change.
 */
package com.elnono.popitka2

suspend fun loadCommunityDetailsData(
    activity: CommunityActivity
): CommunityViewDto {
    return NetworkConfigManager.api.getCommunityView(
            activity.shortLink, 
            30, 
            0
        )
}
