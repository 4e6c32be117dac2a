/*
 * Sends a friend request to the given user id and returns the server response.
 */
package com.elnono.popitka2

suspend fun sendFriendRequest(targetId: Int): BaseResponse {
    return NetworkConfigManager.api.sendFriendRequest(targetId)
}
