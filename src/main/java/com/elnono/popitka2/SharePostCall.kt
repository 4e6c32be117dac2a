package com.elnono.popitka2

// Функция делает share поста
suspend fun sharePostCall(post: PostDto): PostActionResponse {
    // Errors propagate to the caller unchanged.
    return NetworkConfigManager.api.sharePost(post.post_id)
}
