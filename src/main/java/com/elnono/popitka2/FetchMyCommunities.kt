/*
 * Returns the communities list from the shared API client; takes no arguments.
 */
package com.elnono.popitka2

suspend fun fetchMyCommunities(): List<CommunityItemDto> {
    return NetworkConfigManager.api.getMyCommunities()
}
