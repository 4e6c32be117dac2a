/*
 * Marks notifications read on the server and silently ignores any exception.
 */
package com.elnono.popitka2

suspend fun markNotificationsReadSafely() {
    try {
        NetworkConfigManager.api.markNotificationsRead()
    } catch (e: Exception) {
        // failures are ignored
    }
}
