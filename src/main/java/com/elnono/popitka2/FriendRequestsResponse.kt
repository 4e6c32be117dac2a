/*
 * Holds a user's incoming friend requests and the requests they sent.
 */
package com.elnono.popitka2

data class FriendRequestsResponse(
    val incoming: List<UserPreviewDto>,
    val sent: List<UserPreviewDto>
)
