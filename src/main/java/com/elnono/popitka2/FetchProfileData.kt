/*
 * Fetches targetUsername's profile for currentUserId through the shared API client.
 */
package com.elnono.popitka2

internal suspend fun ProfileActivity.fetchProfileData(): ProfileResponseDto {
    return NetworkConfigManager.api.getProfile(
        targetUsername,
        currentUserId,
        20,
        0
    )
}
