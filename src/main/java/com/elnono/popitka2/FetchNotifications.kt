/*
 * Fetches notifications with 30 and the activity's notifOffset, so results follow that offset's
 * current value.
 */
package com.elnono.popitka2

suspend fun DialogsActivity.fetchNotifications(): List<NotificationDto> {
    return NetworkConfigManager.api.getNotifications(30, notifOffset)
}
