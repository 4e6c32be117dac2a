/*
 * Fetches a post's comments on the IO dispatcher, clears the list container and either shows an
 * empty-state message or builds one view box per comment. Comments whose parent is among the
 * fetched ones are grouped under that parent, and the rest become roots. A local recursive builder
 * appends every box to the same flat container, each comment followed depth-first by its replies,
 * with nesting shown only by left margin. Each box's delete, reply and like controls act on the
 * post, the shared reply Ref and the input views passed in.
 */
package com.elnono.popitka2

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plain fetch with no dispatcher switch; the overload below runs it inside Dispatchers.IO.
 */
suspend fun loadComments(
    post: PostDto,
    currentUserId: Int
): List<CommentDto> {
    return NetworkConfigManager.api.getComments(post.post_id, currentUserId)
}

// Загрузка комментариев поста с рекурсивным построением дерева ответов
suspend fun loadComments(
    layoutCommentsList: LinearLayout,
    context: Context,
    post: PostDto,
    currentUserId: Int,
    scope: CoroutineScope,
    btnCommentsToggle: Button,
    replyingCommentId: Ref.ObjectRef<Int?>,
    layoutReplyBadge: LinearLayout,
    tvReplyToText: TextView,
    etCommentInput: EditText,
    scrollContainer: ScrollView
) {
    try {
        // If the fetch throws, removeAllViews below is skipped, so the error text is appended
        // after whatever the list already showed.
        val comments = withContext(Dispatchers.IO) {
            loadComments(post, currentUserId)
        }

        // Cleared only after a successful fetch, so a reload replaces the old rows instead of
        // adding to them.
        layoutCommentsList.removeAllViews()

        if (comments.isEmpty()) {
            val emptyText = TextView(context).apply {
                text = "Комментариев пока нет. Будьте первым!"
                textSize = 10f
                setTextColor(Color.parseColor("#777777"))
                setPadding(4, 4, 4, 4)
            }
            layoutCommentsList.addView(emptyText)
            return
        }

        // With duplicate ids, associateBy keeps the last comment for each id.
        val byId = comments.associateBy { it.id }
        val childrenByParent = mutableMapOf<Int, MutableList<CommentDto>>()
        val roots = mutableListOf<CommentDto>()

        // Server order is kept within roots and within each parent's list. A comment whose
        // parent_id points to an id not in this batch becomes a root, e.g. parent_id 7 with no
        // comment 7 loaded.
        for (c in comments) {
            val pid = c.parent_id
            if (pid != null && byId.containsKey(pid)) {
                childrenByParent.getOrPut(pid) { mutableListOf() }.add(c)
            } else {
                roots.add(c)
            }
        }

        // Local so it can read byId and childrenByParent; every box goes into the same view, and
        // depth only changes margin, padding and background.
        fun buildTree(view: LinearLayout, items: List<CommentDto>, depth: Int) {
            for (comment in items) {
                // Null for roots, so roots never get the "in reply to" header.
                val parentData = comment.parent_id?.let { byId[it] }
                val dm = context.resources.displayMetrics
                // Indent is capped at three levels: with density 2, depth 1 gives 28 px and depth
                // 5 gives 3 * 14 * 2 = 84 px.
                val indentPx = (Math.min(depth, 3) * 14 * dm.density).toInt()

                val commentBox = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(
                        if (depth > 0) (8 * dm.density).toInt() else (6 * dm.density).toInt(),
                        (4 * dm.density).toInt(),
                        (6 * dm.density).toInt(),
                        (4 * dm.density).toInt()
                    )
                    // The stroke of a GradientDrawable outlines all four sides of the reply box,
                    // not only the left edge.
                    if (depth > 0) {
                        val leftBorder = GradientDrawable().apply {
                            setColor(Color.parseColor("#F9F8F2"))
                            setStroke((1.5f * dm.density).toInt(), Color.parseColor("#7F9DB9"))
                        }
                        background = leftBorder
                    } else {
                        setBackgroundColor(Color.parseColor("#FFFFFF"))
                    }
                    val lParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    lParams.leftMargin = indentPx
                    lParams.bottomMargin = (4 * dm.density).toInt()
                    layoutParams = lParams
                }

                if (parentData != null) {
                    val parentHeader = TextView(context).apply {
                        text = "↳ в ответ ${parentData.username}:"
                        textSize = 9.5f
                        setTextColor(Color.parseColor("#8A4F00"))
                        setTypeface(null, Typeface.ITALIC)
                        setPadding(0, 0, 0, (2 * dm.density).toInt())
                    }
                    commentBox.addView(parentHeader)
                }

                val headerRow = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                }
                val authorText = TextView(context).apply {
                    text = comment.username
                    textSize = 11f
                    setTextColor(Color.parseColor("#0E44B8"))
                    setTypeface(null, Typeface.BOLD)
                    // Opens the profile by username, not by user id.
                    setOnClickListener {
                        val goProfile = Intent(context, ProfileActivity::class.java)
                        goProfile.putExtra("TARGET_USERNAME", comment.username)
                        context.startActivity(goProfile)
                    }
                }
                headerRow.addView(authorText)

                val timeText = TextView(context).apply {
                    text = "  " + DateTimeUtils.formatPostDateTime(comment.created_at)
                    textSize = 9f
                    setTextColor(Color.parseColor("#888888"))
                }
                headerRow.addView(timeText)

                val spacer = View(context).apply {
                    layoutParams = LinearLayout.LayoutParams(0, 1, 1f)
                }
                headerRow.addView(spacer)

                // Delete is offered for the viewer's own comments and for every comment when
                // currentUserId is 1.
                if (comment.user_id == currentUserId || currentUserId == 1) {
                    val delBtn = TextView(context).apply {
                        text = "✕"
                        textSize = 11f
                        setTextColor(Color.RED)
                        setPadding(6, 0, 6, 0)
                        setOnClickListener {
                            scope.launch {
                                // Only this comment's box is removed; its replies are separate
                                // sibling boxes in the same container and stay visible.
                                deleteCommentAndRemove(post, btnCommentsToggle, layoutCommentsList, commentBox, context, comment)
                            }
                        }
                    }
                    headerRow.addView(delBtn)
                }
                commentBox.addView(headerRow)

                val textView = TextView(context).apply {
                    textSize = 11f
                    setTextColor(Color.BLACK)
                    setPadding(0, 2, 0, 2)
                }
                KolobokManager.bindTextWithKoloboks(textView, comment.text)
                commentBox.addView(textView)

                val footerRow = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                }

                val replyActionText = TextView(context).apply {
                    text = "Ответить"
                    textSize = 10f
                    setTextColor(Color.parseColor("#0E44B8"))
                    setOnClickListener {
                        // The Ref is shared with the code that owns the input, so the chosen id
                        // stays set until something else resets it.
                        replyingCommentId.element = comment.id
                        layoutReplyBadge.visibility = View.VISIBLE
                        tvReplyToText.text = "Ответ для: ${comment.username}"
                        etCommentInput.requestFocus()
                        // Scrolling is posted 150 ms later instead of run at once, so it comes
                        // after the focus request has been handled.
                        scrollContainer.postDelayed({ scrollContainer.fullScroll(View.FOCUS_DOWN) }, 150)
                    }
                }
                footerRow.addView(replyActionText)

                val footerSpacer = View(context).apply {
                    layoutParams = LinearLayout.LayoutParams(0, 1, 1f)
                }
                footerRow.addView(footerSpacer)

                val likesText = TextView(context).apply {
                    // With zero likes and not liked, the label is just the empty heart with no
                    // number.
                    text = if (comment.is_liked) "♥ ${comment.likes_count}" else "♡ ${if (comment.likes_count > 0) comment.likes_count else ""}"
                    textSize = 10f
                    setTextColor(if (comment.is_liked) Color.RED else Color.parseColor("#555555"))
                    setPadding(6, 2, 6, 2)
                    setOnClickListener {
                        // Optimistic update: state and label change before the request, and
                        // likeComment reverts them if the request throws. Decrement is clamped, so
                        // 0 stays 0.
                        comment.is_liked = !comment.is_liked
                        comment.likes_count = if (comment.is_liked) comment.likes_count + 1 else maxOf(0, comment.likes_count - 1)
                        text = if (comment.is_liked) "♥ ${comment.likes_count}" else "♡ ${if (comment.likes_count > 0) comment.likes_count else ""}"
                        setTextColor(if (comment.is_liked) Color.RED else Color.parseColor("#555555"))
                        scope.launch {
                            // this@apply is the likes TextView, so a failed request restores this
                            // same label.
                            likeComment(comment, this@apply)
                        }
                    }
                }
                footerRow.addView(likesText)
                commentBox.addView(footerRow)

                view.addView(commentBox)

                // Replies are built right after their parent, which puts each parent directly
                // above its whole subtree.
                val subReplies = childrenByParent[comment.id]
                if (subReplies != null) {
                    buildTree(view, subReplies, depth + 1)
                }
            }
        }

        // Roots start at depth 0: white background, no indent, no reply header.
        buildTree(layoutCommentsList, roots, 0)

    } catch (e: Exception) {
        // Shown for a failed fetch and for any exception thrown while building views, in which
        // case the boxes already added stay above it.
        val errorText = TextView(context).apply {
            text = "Ошибка загрузки комментариев"
            textSize = 10f
            setTextColor(Color.RED)
        }
        layoutCommentsList.addView(errorText)
    }
}
