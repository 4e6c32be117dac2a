package com.elnono.popitka2

// Запрос отдельного поста по ИД
suspend fun fetchSinglePost(postId: Int): PostDto {
    // Any network or parsing error is passed on to the caller.
    return NetworkConfigManager.api.getSinglePost(postId)
}
