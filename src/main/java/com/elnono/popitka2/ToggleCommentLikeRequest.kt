/*
 * Sends the like toggle using only the comment's id.
 */
package com.elnono.popitka2

suspend fun toggleCommentLikeRequest(comment: CommentDto): BaseResponse {
    return NetworkConfigManager.api.toggleCommentLike(comment.id)
}
