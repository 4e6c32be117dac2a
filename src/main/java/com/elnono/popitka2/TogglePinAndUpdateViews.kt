/*
 * Toggles a post's pinned state on a background thread, copies the returned state into the post,
 * refreshes the badge and button text from it, then shows the server's message in a toast.
 */
package com.elnono.popitka2

import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun togglePinAndUpdateViews(
    post: PostDto,
    tvPinnedBadge: TextView,
    btnPinPost: TextView,
    context: Context
) {
    try {
        val response = withContext(Dispatchers.IO) { togglePinRequest(post) }
        post.is_pinned = response.is_pinned

        // A null is_pinned counts as unpinned, so the badge is hidden and the button offers to
        // pin.
        tvPinnedBadge.visibility = if (post.is_pinned == true) View.VISIBLE else View.GONE
        btnPinPost.text = if (post.is_pinned == true) "📌 Открепить" else "📌 Закрепить"

        Toast.makeText(context, response.message ?: "Статус изменен", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "Ошибка закрепления", Toast.LENGTH_SHORT).show()
    }
}
