/*
 * Accepts the friend request of targetId via the shared API client.
 */
package com.elnono.popitka2

suspend fun acceptFriendRequestCall(targetId: Int): BaseResponse {
    return NetworkConfigManager.api.acceptFriendRequest(targetId)
}
