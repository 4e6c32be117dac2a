/*
 * Fetches the background list for this activity's communityId.
 */
package com.elnono.popitka2

internal suspend fun CommunityActivity.fetchCommunityBackgrounds() =
    NetworkConfigManager.api.getCommunityBackgrounds(communityId)
