/*
 * Requests privacy settings from the server through NetworkConfigManager's shared API client.
 */
package com.elnono.popitka2

internal suspend fun fetchPrivacySettings(): PrivacySettingsDto =
    NetworkConfigManager.api.getPrivacySettings()
