/*
 * Shares a post on the IO dispatcher, then shows the result as a toast on the holder's context.
 */
package com.elnono.popitka2

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sharePostAction(holder: PostsAdapter.PostViewHolder, postId: Int) {
    try {
        val res = withContext(Dispatchers.IO) { sharePostRequest(postId) }
        // A golden-ticket flag replaces the server message, and a null message falls back to
        // default text.
        val msg = if (res.is_golden_ticket == true) "🌟 Золотой билет! Запись отправлена в общую ленту!" else res.message
        Toast.makeText(holder.itemView.context, msg ?: "Репост выполнен", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(holder.itemView.context, e.message ?: "Ошибка репоста", Toast.LENGTH_SHORT).show()
    }
}
