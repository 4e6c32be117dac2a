/*
 * Sends the chosen background on the IO dispatcher, then shows a toast, closes the dialog and
 * reloads the details. Any exception is shown as a toast instead.
 */
package com.elnono.popitka2

import android.app.Dialog
import android.widget.Button
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CommunityActivity.applyCommunityBackground(
    dialog: Dialog,
    btnSaveBg: Button,
    selectedBgItemId: String?,
    cData: CommunityViewDto
) {
    try {
        withContext(Dispatchers.IO) { requestCommunityTheme(selectedBgItemId, cData) }
        Toast.makeText(this, "Фон обновлен", Toast.LENGTH_SHORT).show()
        dialog.dismiss()
        loadCommunityDetails()
    } catch (e: Exception) {
        Toast.makeText(this, e.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on success and failure alike, so the button is re-enabled either way.
        btnSaveBg.isEnabled = true
        btnSaveBg.text = "🎨 Установить выбранный фон"
    }
}
