/*
 * Fetches a post's comments off the main thread and redraws the holder's comment list as an
 * indented thread. After loading it checks that the holder still shows the same post and is still
 * attached. If both hold, it clears the list and shows either an empty-state label or the comment
 * tree. Each reply is placed under its parent and rendered depth-first with increasing depth. On
 * failure an error label is appended, but only if the holder still shows that post.
 */
package com.elnono.popitka2

import android.graphics.Color
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PostsAdapter.PostViewHolder.loadComments(postId: Int) {
    try {
        // Only the request runs on the IO dispatcher; the view changes below run after it returns
        // to the caller's dispatcher.
        val comments = withContext(Dispatchers.IO) {
            loadCommentsRequest(postId, adapter)
        }

        // The holder may have been rebound to another post while loading
        if (currentBoundPostId != postId || bindingAdapterPosition == RecyclerView.NO_POSITION) return

        // Clearing first keeps entries from being duplicated when comments are reloaded for the
        // same holder, for example after sending a comment.
        layoutCommentsList.removeAllViews()

        if (comments.isEmpty()) {
            val emptyView = TextView(itemView.context).apply {
                text = "Комментариев пока нет. Будьте первым!"
                textSize = 10f
                setTextColor(Color.parseColor("#777777"))
                setPadding(4, 4, 4, 4)
            }
            layoutCommentsList.addView(emptyView)
            return
        }

        // This id lookup decides whether a reply nests under its parent and supplies that parent
        // as replyToUser; if ids repeat, the last comment with that id wins.
        val commentsMap = comments.associateBy { it.id }
        val childrenMap = mutableMapOf<Int, MutableList<CommentDto>>()
        val rootComments = mutableListOf<CommentDto>()

        // Replies whose parent is not in the list are shown as root comments
        comments.forEach { comment ->
            if (comment.parent_id != null && commentsMap.containsKey(comment.parent_id)) {
                childrenMap.getOrPut(comment.parent_id) { mutableListOf() }.add(comment)
            } else {
                rootComments.add(comment)
            }
        }

        // Each comment is followed at once by its replies, kept in server order. For example, root
        // 1 with reply 3, then root 2, renders as 1 at depth 0, 3 at depth 1, then 2 at depth 0.
        fun renderTree(currentComments: List<CommentDto>, currentDepth: Int) {
            currentComments.forEach { comment ->
                val itemView = buildNestedCommentView(
                    postId = postId,
                    comment = comment,
                    replyToUser = comment.parent_id?.let { commentsMap[it] },
                    depth = currentDepth
                )
                layoutCommentsList.addView(itemView)

                val childrenList = childrenMap[comment.id]
                if (childrenList != null) {
                    renderTree(childrenList, currentDepth + 1)
                }
            }
        }

        renderTree(rootComments, 0)

    } catch (e: Exception) {
        // This repeats the staleness check so the error label is not added to a holder that now
        // shows another post.
        if (currentBoundPostId != postId || bindingAdapterPosition == RecyclerView.NO_POSITION) return
        val errorView = TextView(itemView.context).apply {
            text = "Ошибка загрузки комментариев"
            textSize = 10f
            setTextColor(Color.RED)
        }
        layoutCommentsList.addView(errorView)
    }
}
