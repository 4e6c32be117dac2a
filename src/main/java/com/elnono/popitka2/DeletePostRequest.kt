/*
 * Two overloads make the same delete call, one from a raw id and one from a post's post_id.
 */
package com.elnono.popitka2

suspend fun deletePostRequest(postId: Int): BaseResponse {
    return NetworkConfigManager.api.deletePost(postId)
}

suspend fun deletePostRequest(post: PostDto): BaseResponse =
    NetworkConfigManager.api.deletePost(post.post_id)
