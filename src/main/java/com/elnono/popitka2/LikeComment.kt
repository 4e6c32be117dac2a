/*
 * Sends a comment like toggle off the main thread after the caller has already flipped is_liked
 * and likes_count, so only the failure path touches state.
 */
package com.elnono.popitka2

import android.graphics.Color
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun likeComment(comment: CommentDto, view: TextView) {
    try {
        withContext(Dispatchers.IO) {
            NetworkConfigManager.api.toggleCommentLike(comment.id)
        }
    } catch (e: Exception) {
        // Request failed: undo the like toggle already shown to the user
        comment.is_liked = !comment.is_liked
        // Example: an unliked comment with 3 likes shows liked 4 after the click; if the request
        // fails, this flips it back to unliked 3.
        comment.likes_count = if (comment.is_liked) comment.likes_count + 1
                             else Math.max(0, comment.likes_count - 1)
        view.text = if (comment.is_liked) "♥ ${comment.likes_count}"
                    else "♡ ${if (comment.likes_count > 0) comment.likes_count else ""}"
        view.setTextColor(if (comment.is_liked) 0xFFFF0000.toInt() else Color.parseColor("#555555"))
    }
}
