/*
 * Asks the server to remove the given user as a friend and returns its response.
 */
package com.elnono.popitka2

suspend fun removeFriendRequest(targetId: Int): BaseResponse {
    return NetworkConfigManager.api.removeFriend(targetId)
}
