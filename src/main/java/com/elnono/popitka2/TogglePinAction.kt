/*
 * Toggles a post's pin through the server, then applies the returned state to the post, the
 * holder's badge and the button label, and shows the result as a toast.
 */
package com.elnono.popitka2

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun togglePinAction(post: PostDto, holder: PostsAdapter.PostViewHolder) {
    try {
        val res = withContext(Dispatchers.IO) { togglePinRequest(post) }
        // The server's answer becomes the new state; a null value hides the badge and shows the
        // pin label.
        post.is_pinned = res.is_pinned
        holder.tvPinnedBadge.visibility = if (post.is_pinned == true) View.VISIBLE else View.GONE
        holder.btnPinPost.text = if (post.is_pinned == true) "📌 Открепить" else "📌 Закрепить"
        Toast.makeText(holder.itemView.context, res.message ?: "Статус закрепления изменен", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(holder.itemView.context, e.message ?: "Ошибка закрепления", Toast.LENGTH_SHORT).show()
    }
}
