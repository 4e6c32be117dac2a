/*
 * Sends a comment like toggle on the IO dispatcher and, only when the request throws, flips the
 * comment's like state back and redraws its counter and colour.
 */
package com.elnono.popitka2

import android.graphics.Color
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun toggleCommentLikeAction(comment: CommentDto, tvLikes: TextView) {
    try {
        withContext(Dispatchers.IO) {
            toggleCommentLikeRequest(comment)
        }
    } catch (e: Exception) {
        // Откатываем локальное изменение при сбое запроса
        comment.is_liked = !comment.is_liked
        // The count never drops below zero: liked with 5 reverts to unliked with 4, while unliked
        // with 0 stays 0.
        comment.likes_count = if (comment.is_liked) comment.likes_count + 1 else Math.max(0, comment.likes_count - 1)
        tvLikes.text = if (comment.is_liked) "♥ ${comment.likes_count}" else "♡ ${if (comment.likes_count > 0) comment.likes_count else ""}"
        tvLikes.setTextColor(if (comment.is_liked) Color.RED else Color.parseColor("#555555"))
    }
}
