/*
 * Forwards the comment id to the API delete call and returns its response.
 */
package com.elnono.popitka2

suspend fun deleteCommentRequest(commentId: Int): BaseResponse {
    return NetworkConfigManager.api.deleteComment(commentId)
}
