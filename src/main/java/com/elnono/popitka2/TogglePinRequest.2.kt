package com.elnono.popitka2

suspend fun togglePinRequest(post: PostDto): PinPostResponse {
    // Any non-null community_id routes to the community endpoint, even if the id is zero.
    return if (post.community_id != null) {
        NetworkConfigManager.api.toggleCommunityPinPost(post.post_id)
    } else {
        NetworkConfigManager.api.togglePinPost(post.post_id)
    }
}
