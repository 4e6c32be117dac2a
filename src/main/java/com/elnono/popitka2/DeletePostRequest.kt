package com.elnono.popitka2

suspend fun deletePostRequest(postId: Int): BaseResponse {
    // Exceptions from the API reach the caller's catch block.
    return NetworkConfigManager.api.deletePost(postId)
}
