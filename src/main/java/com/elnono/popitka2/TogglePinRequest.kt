/*
 * Sends the pin toggle to the community endpoint when the post has a community id, otherwise to
 * the plain pin endpoint.
 */
package com.elnono.popitka2

suspend fun togglePinRequest(post: PostDto): PinPostResponse {
    return if (post.community_id != null) {
        NetworkConfigManager.api.toggleCommunityPinPost(post.post_id)
    } else {
        NetworkConfigManager.api.togglePinPost(post.post_id)
    }
}
