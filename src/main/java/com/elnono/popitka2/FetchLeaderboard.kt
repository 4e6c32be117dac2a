/*
 * Requests top users from the shared API client, passing 50; needs no activity.
 */
package com.elnono.popitka2

suspend fun fetchLeaderboard(): TopUsersResponseDto {
    return NetworkConfigManager.api.getTopUsers(50)
}
