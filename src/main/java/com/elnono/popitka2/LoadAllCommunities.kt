/*
 * Fetches the first page of up to 50 communities matching query.
 */
package com.elnono.popitka2

suspend fun loadAllCommunities(query: String): List<CommunityItemDto> {
    return NetworkConfigManager.api.getAllCommunities(query, limit = 50, offset = 0)
}
