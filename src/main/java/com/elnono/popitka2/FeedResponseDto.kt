/*
 * Wraps the list of posts returned for the feed.
 */
package com.elnono.popitka2

data class FeedResponseDto(
    val feed: List<PostDto>
)
