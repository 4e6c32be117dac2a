/*
 * Sets the community theme. A null item id is sent as empty, and a missing theme_id becomes
 * luna_blue.
 */
package com.elnono.popitka2

internal suspend fun CommunityActivity.requestCommunityTheme(
    selectedBgItemId: String?,
    cData: CommunityViewDto
) = NetworkConfigManager.api.setCommunityTheme(communityId, selectedBgItemId ?: "", cData.theme_id ?: "luna_blue")
