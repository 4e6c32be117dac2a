/*
 * Sends a comment or reply on the IO dispatcher, then raises the post's local comment count and
 * button label. If the holder still shows that post, it reloads the thread; failures show a toast.
 */
package com.elnono.popitka2

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PostsAdapter.PostViewHolder.sendCommentAction(post: PostDto, text: String, parentId: Int? = null) {
    try {
        withContext(Dispatchers.IO) {
            addCommentRequest(post, text, parentId)
        }

        post.comments_count += 1
        btnCommentsToggle.text = "💬 Комментарии (${post.comments_count})"

        if (currentBoundPostId == post.post_id) {
            loadComments(post.post_id)
        }

    } catch (e: Exception) {
        Toast.makeText(itemView.context, e.message ?: "Ошибка отправки комментария", Toast.LENGTH_SHORT).show()
    }
}
