/*
 * Runs the add-track request on the IO dispatcher, then marks the button as done and shows the
 * server's message. On failure only an error toast appears, and the button keeps its state.
 */
package com.elnono.popitka2

import android.content.Context
import android.graphics.Color
import android.widget.Button
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addTrackToMyUpdate(button: Button, context: Context, track: TrackDto) {
    try {
        val response = withContext(Dispatchers.IO) {
            addTrackToMyCall(track)
        }

        // Disabling the button after a success stops a second add request from being sent from it.
        button.apply {
            text = "✔"
            isEnabled = false
            setTextColor(Color.parseColor("#008000"))
        }
        Toast.makeText(context, response.message ?: "Аудиозапись добавлена", Toast.LENGTH_SHORT).show()

    } catch (e: Exception) {
        // Any exception from the request ends up here, including network and server errors.
        Toast.makeText(context, e.message ?: "Ошибка добавления", Toast.LENGTH_SHORT).show()
    }
}
