/*
 * Fetches targetUserId's wall, passing 20 and the activity's currentWallOffset to the API.
 */
package com.elnono.popitka2

internal suspend fun ProfileActivity.fetchUserWall(): UserWallResponseDto {
    return NetworkConfigManager.api.getUserWall(
        targetUserId,
        20,
        currentWallOffset
    )
}
