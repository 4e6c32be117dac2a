/*
 * Deletes a comment on the server off the main thread, then updates the post's count, the toggle
 * label and the list; any exception shows a toast and changes nothing.
 */
package com.elnono.popitka2

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteCommentAndRemove(
    post: PostDto,
    btnCommentsToggle: Button,
    layoutCommentsList: LinearLayout,
    commentRow: LinearLayout,
    context: Context,
    comment: CommentDto
) {
    try {
        withContext(Dispatchers.IO) {
            NetworkConfigManager.api.deleteComment(comment.id)
        }
        // Clamped at zero, so a count already at 0 stays 0.
        post.comments_count = Math.max(0, post.comments_count - 1)
        btnCommentsToggle.text = "💬 Комментарии (${post.comments_count})"
        layoutCommentsList.removeView(commentRow)
    } catch (e: Exception) {
        Toast.makeText(context, "Ошибка удаления", Toast.LENGTH_SHORT).show()
    }
}
