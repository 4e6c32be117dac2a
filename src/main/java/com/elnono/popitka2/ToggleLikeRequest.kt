/*
 * Asks the API to toggle the like for this post's id.
 */
package com.elnono.popitka2

suspend fun toggleLikeRequest(post: PostDto): PostActionResponse {
    return NetworkConfigManager.api.toggleLike(post.post_id)
}
