/*
 * Deletes the post on a background thread, then confirms with a toast and hides its view; if the
 * request throws, it shows the error message and leaves the view visible.
 */
package com.elnono.popitka2

import android.content.Context
import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deletePostAndHide(context: Context, postView: View, post: PostDto) {
    try {
        withContext(Dispatchers.IO) { deletePostRequest(post) }
        Toast.makeText(context, "Запись удалена", Toast.LENGTH_SHORT).show()
        postView.visibility = View.GONE
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "Ошибка удаления", Toast.LENGTH_SHORT).show()
    }
}
