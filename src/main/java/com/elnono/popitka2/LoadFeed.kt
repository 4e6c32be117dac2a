/*
 * Fetches a 20-item feed page of the given type at currentOffset.
 */
package com.elnono.popitka2

suspend fun loadFeed(type: String, currentOffset: Int): FeedResponseDto {
    return NetworkConfigManager.api.getFeed(type, 20, currentOffset)
}
