/*
 * Sends a comment or a reply to parentId, then bumps the post's comment count and button label,
 * reloads comments and scrolls to the bottom; failures only show a toast.
 */
package com.elnono.popitka2

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun submitComment(
    context: Context,
    post: PostDto,
    btnCommentsToggle: Button,
    loadCommentsFunc: () -> Unit,
    scrollContainer: ScrollView,
    text: String,
    parentId: Int?
) {
    try {
        withContext(Dispatchers.IO) { addCommentRequest(post, text, parentId) }
        post.comments_count += 1
        btnCommentsToggle.text = "💬 Комментарии (${post.comments_count})"
        loadCommentsFunc()
        // Waits 250 ms instead of scrolling at once, giving the reloaded list time to lay out
        // first.
        scrollContainer.postDelayed({ scrollToBottom(scrollContainer) }, 250)
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "Ошибка отправки", Toast.LENGTH_SHORT).show()
    }
}

private fun scrollToBottom(view: ScrollView) {
    view.fullScroll(View.FOCUS_DOWN)
}
