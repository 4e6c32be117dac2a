package com.elnono.popitka2

/**
 * Any network or server failure propagates to the caller as an exception.
 */
suspend fun loadFriendRequests(): FriendRequestsResponse {
    return NetworkConfigManager.api.getFriendRequests()
}
