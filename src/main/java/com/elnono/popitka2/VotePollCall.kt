/*
 * Sends the poll id and option id to the API; the post must carry a poll.
 */
package com.elnono.popitka2

suspend fun votePollCall(
    post: PostDto,
    opt: PollOptionDto
): PostActionResponse {
    return NetworkConfigManager.api.votePoll(post.poll!!.id, opt.id)
}
