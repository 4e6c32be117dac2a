/*
 * Fetches a post's comments, sending the adapter's current user id with the request.
 */
package com.elnono.popitka2

suspend fun loadCommentsRequest(postId: Int, adapter: PostsAdapter): List<CommentDto> {
    return NetworkConfigManager.api.getComments(postId, adapter.currentUserId)
}
