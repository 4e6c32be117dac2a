/*
 * Asks the shared API client to mark notifications read and returns its response unchanged.
 */
package com.elnono.popitka2

suspend fun markAllNotificationsAsRead(): BaseResponse {
    return NetworkConfigManager.api.markNotificationsRead()
}
