package com.elnono.popitka2

/**
 * Sends only post_id; the rest of the post is not used.
 */
suspend fun deletePostRequest(post: PostDto): BaseResponse =
    NetworkConfigManager.api.deletePost(post.post_id)
