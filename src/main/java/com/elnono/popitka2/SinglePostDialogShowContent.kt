package com.elnono.popitka2

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Загружает и отображает контент одной записи для диалога.
 */
suspend fun showSinglePostContent(
    pbDialogLoading: ProgressBar,
    scrollDialogPostContent: ScrollView,
    context: Context,
    containerPostView: android.widget.FrameLayout,
    currentUserId: Int,
    scope: CoroutineScope,
    onAuthorClick: (PostDto) -> Unit,
    onPlayTrackClick: (TrackDto) -> Unit,
    dialog: Dialog,
    postId: Int,
    maxHeight: Int
) {
    // Any exception from loading or binding, but a cancellation, lands in the catch, which hides the
    // spinner, shows a toast and closes the dialog instead of leaving it stuck loading.
    try {
        // The load runs on the IO dispatcher; the view updates below resume on the caller's
        // context, so this must be called from the main thread.
        val loadedPost = withContext(kotlinx.coroutines.Dispatchers.IO) { fetchSinglePost(postId) }
        pbDialogLoading.visibility = View.GONE
        scrollDialogPostContent.visibility = View.VISIBLE

        // Inflating with attachToRoot false keeps the parent's layout params; the view is added
        // only after old children are cleared, so the container holds one post.
        val postView = LayoutInflater.from(context).inflate(R.layout.item_post, containerPostView, false)
        containerPostView.removeAllViews()
        containerPostView.addView(postView)

        // Each call adds a new listener to the scroll view's tree, capping its height at
        // maxHeight.
        scrollDialogPostContent.viewTreeObserver.addOnGlobalLayoutListener(
            MaxHeightLayoutListener(scrollDialogPostContent, maxHeight)
        )

        SinglePostDialog.bindPostData(
            postView = postView,
            post = loadedPost,
            currentUserId = currentUserId,
            scope = scope,
            scrollContainer = scrollDialogPostContent,
            onAuthorClick = onAuthorClick,
            onPlayTrackClick = onPlayTrackClick
        )
    } catch (e: CancellationException) {
        // A closed screen ends the load quietly, with no error shown.
        throw e
    } catch (e: Exception) {
        pbDialogLoading.visibility = View.GONE
        // The exception message is shown when present, otherwise a fixed fallback text.
        Toast.makeText(context, e.message ?: "Запись удалена или недоступна", Toast.LENGTH_SHORT).show()
        dialog.dismiss()
    }
}
