package com.elnono.popitka2

import android.app.Dialog
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Останавливает эфир на сервере, затем выключает радио-режим плеера,
 * закрывает диалог и перезагружает данные сообщества.
 * При ошибке показывает её текст во всплывающем сообщении.
 */
suspend fun stopRadioAndDismiss(activity: CommunityActivity, dialog: Dialog) {
    try {
        withContext(Dispatchers.IO) {
            requestStopRadioBroadcast(activity)
        }
        // Runs only after the server call succeeds, so the player leaves radio mode only when the
        // broadcast has really stopped.
        activity.playerService?.stopRadioMode()
        dialog.dismiss()
        activity.loadCommunityDetails()
    } catch (e: Exception) {
        // Any failure leaves the dialog open; a null message falls back to a generic text.
        Toast.makeText(activity, e.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
    }
}
