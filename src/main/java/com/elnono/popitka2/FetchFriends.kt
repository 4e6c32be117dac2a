/*
 * Fetches the friends list for the activity's currentUserId through the shared API client.
 */
package com.elnono.popitka2

suspend fun DialogsActivity.fetchFriends(): List<UserPreviewDto> {
    return NetworkConfigManager.api.getFriendsList(currentUserId)
}
