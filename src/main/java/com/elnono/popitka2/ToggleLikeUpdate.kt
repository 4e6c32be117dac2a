/*
 * Sends the like toggle in the background. The post's like fields are only changed when the
 * request throws, flipping them back and redrawing the button.
 */
package com.elnono.popitka2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Функция отправляет like; при ошибке откатывает состояние like
suspend fun toggleLikeUpdate(
    post: PostDto,
    updateLikeBtn: () -> Unit
) {
    try {
        withContext(Dispatchers.IO) {
            toggleLikeCall(post)
        }
    } catch (e: Exception) {
        post.is_liked = !post.is_liked
        // The count follows the restored state and never drops below zero, for example 0 likes
        // becomes max(0, -1) = 0.
        post.likes_count = if (post.is_liked) post.likes_count + 1 else Math.max(0, post.likes_count - 1)
        updateLikeBtn()
    }
}
