package com.elnono.popitka2

suspend fun loadComments(
    post: PostDto,
    currentUserId: Int
): List<CommentDto> {
    // Passes the current user id with the post id when fetching comments; the list is returned
    // unchanged.
    val comments = NetworkConfigManager.api.getComments(post.post_id, currentUserId)
    return comments
}
