/*
 * Forwards a new comment, optionally a reply to parentId, to the configured API client.
 */
package com.elnono.popitka2

suspend fun addCommentRequest(post: PostDto, text: String, parentId: Int?): BaseResponse {
    return NetworkConfigManager.api.addComment(
        post.post_id,
        text,
        parentId
    )
}
