/*
 * Shares a post on a background thread and reports the result in a toast, with a special message
 * when the response marks a golden ticket.
 */
package com.elnono.popitka2

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendPostAndShowResult(context: Context, post: PostDto) {
    try {
        val response = withContext(Dispatchers.IO) { sharePostCall(post) }
        // Only an explicit true selects it; a null flag falls through to the server's message,
        // then to the default text.
        val message = if (response.is_golden_ticket == true) {
            "🌟 Золотой билет! Запись отправлена в общую ленту!"
        } else {
            response.message ?: "Репост выполнен"
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "Ошибка репоста", Toast.LENGTH_SHORT).show()
    }
}
