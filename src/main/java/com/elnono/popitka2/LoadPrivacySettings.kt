/*
 * Fetches privacy settings on an IO thread, then selects the matching option in each of three
 * spinners, or shows a toast if the load fails.
 */
package com.elnono.popitka2

import android.widget.Spinner
import android.widget.Toast

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProfileActivity.loadPrivacySettings(
    spMusic: Spinner,
    privacyValues: Array<String>,
    spFriends: Spinner,
    spComms: Spinner
) {
    try {
        val settings = withContext(Dispatchers.IO) { fetchPrivacySettings() }
        // A value that is missing from privacyValues, or null, gives index -1, which is raised to
        // 0 so that spinner shows its first option.
        fun indexOf(value: String?) = privacyValues.indexOf(value).coerceAtLeast(0)
        spMusic.setSelection(indexOf(settings.privacy_music))
        spFriends.setSelection(indexOf(settings.privacy_friends))
        spComms.setSelection(indexOf(settings.privacy_communities))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The spinners then show defaults, not the saved settings, so the user is told.
        Toast.makeText(this, e.message ?: "Ошибка загрузки настроек", Toast.LENGTH_SHORT).show()
    }
}
