/*
 * Toggles a post's like on the IO dispatcher; on failure it flips the post's like state and count
 * back, never below zero, then refreshes the holder's like button.
 */
package com.elnono.popitka2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun toggleLikeAction(post: PostDto, holder: PostsAdapter.PostViewHolder) {
    try {
        withContext(Dispatchers.IO) {
            toggleLikeRequest(post)
        }
    } catch (e: Exception) {
        // Откатываем локальное изменение при сбое запроса
        post.is_liked = !post.is_liked
        post.likes_count = if (post.is_liked) post.likes_count + 1 else Math.max(0, post.likes_count - 1)
        // Обновляем единственный нужный объект
        holder.updateLikeButton(post)
    }
}
