/*
 * Sends the post's id to the shared API's like-toggle call and returns the response.
 */
package com.elnono.popitka2

// Функция переключает like
suspend fun toggleLikeCall(post: PostDto): PostActionResponse {
    return NetworkConfigManager.api.toggleLike(post.post_id)
}
