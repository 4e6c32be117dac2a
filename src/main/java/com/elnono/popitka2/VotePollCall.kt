package com.elnono.popitka2

/**
 * Requires the post to carry a poll; its id and the option id are sent.
 */
suspend fun votePollCall(
    post: PostDto,
    opt: PollOptionDto
): PostActionResponse {
    val api = NetworkConfigManager.api
    return api.votePoll(post.poll!!.id, opt.id)
}
