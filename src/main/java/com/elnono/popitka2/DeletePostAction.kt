/*
 * Deletes a post off the main thread, then drops it from the adapter's list and expanded set and
 * notifies the adapter. Errors show their message as a toast.
 */
package com.elnono.popitka2

import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deletePostAction(
    holder: PostsAdapter.PostViewHolder,
    adapter: PostsAdapter,
    postId: Int
) {
    try {
        withContext(Dispatchers.IO) {
            deletePostRequest(postId)
        }

        // Read after the request because items may have moved; on NO_POSITION the list is left
        // unchanged.
        val pos = holder.bindingAdapterPosition
        if (pos != RecyclerView.NO_POSITION) {
            adapter.expandedPostIds.remove(postId)
            adapter.posts.removeAt(pos)
            adapter.notifyItemRemoved(pos)
        }

        Toast.makeText(holder.itemView.context, "Запись удалена", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(
            holder.itemView.context,
            e.message ?: "Ошибка удаления",
            Toast.LENGTH_SHORT
        ).show()
    }
}
