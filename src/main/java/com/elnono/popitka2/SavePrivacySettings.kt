/*
 * Sends the three privacy values on the IO dispatcher, then toasts the server message or a default
 * and reloads the profile; an exception shows its message instead. The button is re-enabled and
 * relabeled either way, so callers can disable it first.
 */
package com.elnono.popitka2

import android.widget.Button
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProfileActivity.savePrivacySettings(
    btnSavePrivacy: Button,
    pMusic: String,
    pFriends: String,
    pComms: String
) {
    try {
        val response = withContext(Dispatchers.IO) {
            updatePrivacy(pMusic, pFriends, pComms)
        }
        Toast.makeText(
            this,
            response.message ?: "Приватность сохранена",
            Toast.LENGTH_SHORT
        ).show()
        // Skipped when the update throws.
        loadProfileData()
    } catch (e: Exception) {
        Toast.makeText(
            this,
            e.message ?: "Ошибка сохранения",
            Toast.LENGTH_SHORT
        ).show()
    } finally {
        // Restore the button whatever the outcome
        btnSavePrivacy.isEnabled = true
        btnSavePrivacy.text = "Сохранить настройки приватности"
    }
}
