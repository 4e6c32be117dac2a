/*
 * Deletes a comment off the main thread, then refreshes the holder's comment list; any failure
 * shows a fixed error toast.
 */
package com.elnono.popitka2

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteCommentAction(
    holder: PostsAdapter.PostViewHolder,
    postId: Int,
    commentId: Int
) {
    try {
        withContext(Dispatchers.IO) {
            deleteCommentRequest(commentId)
        }

        // The holder may have been rebound to another post while the request ran.
        if (holder.currentBoundPostId == postId) {
            holder.loadComments(postId)
        }
    } catch (e: Exception) {
        Toast.makeText(
            holder.itemView.context,
            "Ошибка удаления комментария",
            Toast.LENGTH_SHORT
        ).show()
    }
}
