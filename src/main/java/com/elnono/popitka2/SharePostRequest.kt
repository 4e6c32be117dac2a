/*
 * Sends a share action for the given post id through the API client and returns its response.
 */
package com.elnono.popitka2

suspend fun sharePostRequest(postId: Int): PostActionResponse {
    return NetworkConfigManager.api.sharePost(postId)
}
