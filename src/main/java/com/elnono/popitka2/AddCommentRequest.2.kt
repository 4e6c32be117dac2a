package com.elnono.popitka2

/**
 * Passes parentId through unchanged; null means a top-level comment rather than a reply.
 */
suspend fun addCommentRequest(post: PostDto, text: String, parentId: Int?): BaseResponse =
    NetworkConfigManager.api.addComment(post.post_id, text, parentId)
