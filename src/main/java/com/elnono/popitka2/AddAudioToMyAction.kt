/*
 * Runs the add request off the main thread, then changes the button and shows a toast, so callers
 * must launch it on the main thread. On success the button is disabled and marked done, and the
 * server message or a fallback is shown. Any exception only shows its message.
 */
package com.elnono.popitka2

import android.content.Context
import android.graphics.Color
import android.widget.Button
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addAudioToMyAction(
    btnTrackAddToMy: Button,
    context: Context,
    track: TrackDto
) {
    try {
        val response = withContext(Dispatchers.IO) {
            addAudioToMyRequest(track)
        }
        btnTrackAddToMy.text = "✔"
        btnTrackAddToMy.isEnabled = false
        btnTrackAddToMy.setTextColor(Color.parseColor("#008000"))
        Toast.makeText(
            context,
            response.message ?: "Аудиозапись добавлена в вашу музыку",
            Toast.LENGTH_SHORT
        ).show()
    } catch (e: Exception) {
        Toast.makeText(
            context,
            e.message ?: "Ошибка добавления аудио",
            Toast.LENGTH_SHORT
        ).show()
    }
}
