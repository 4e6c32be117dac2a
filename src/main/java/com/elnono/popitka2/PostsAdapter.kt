/*
 * Binds a list of posts to item_post rows and keeps each row's state in its own holder.
 * onBindViewHolder fills the header, repost preview, gallery, audio tracks, poll, likes and
 * comments. It also sets click listeners that launch suspending actions in scope with the holder
 * and the post. Post and comment likes change the DTO in place before the network call, so the row
 * updates at once. expandedPostIds survives recycling and decides which rows reload their comments
 * on bind. While the adapter is attached to a RecyclerView, one playback listener updates the play
 * buttons and time labels, which it finds by their view tags.
 */
package com.elnono.popitka2

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Posts of a feed or a wall; every action on a row goes through its own function (toggleLikeAction,
 * sendCommentAction, togglePinAction…) with this row's holder.
 */
class PostsAdapter(
    val posts: MutableList<PostDto>,
    val currentUserId: Int,
    val scope: CoroutineScope,
    val onAuthorClick: (PostDto) -> Unit = {},
    val onOpenPost: (PostDto) -> Unit = {},
) : RecyclerView.Adapter<PostsAdapter.PostViewHolder>() {

    // Post ids whose comment section is open. They are keyed by id, not position, so the state
    // stays correct when rows are recycled.
    val expandedPostIds = mutableSetOf<Int>()
    // Set only while attached; when it is null, the playback listener finds no views and changes
    // nothing.
    private var recyclerView: RecyclerView? = null

    // Shows play state and progress of the inline player on the rows of the playing track.
    private val playbackListener = object : FeedAudioPlayerManager.PlaybackListener {
        // Id of the track whose row controls were last updated, so the previous play button can be
        // reset when the track changes.
        private var shownTrackId: Int? = null
        override fun onTrackChanged(track: TrackDto?) {
            // The tags follow the pattern set in bindTracks: track 7 has the play button "play_7"
            // and the time label "time_7". findViewWithTag returns the first match, and a row that
            // has scrolled off screen is simply not found.
            shownTrackId?.let { recyclerView?.findViewWithTag<Button>("play_$it")?.text = "▶" }
            shownTrackId = track?.id
        }
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Only the current track's button changes; with no shown track, nothing happens.
            shownTrackId?.let { recyclerView?.findViewWithTag<Button>("play_$it")?.text = if (isPlaying) "⏸" else "▶" }
        }
        override fun onProgressUpdate(currentPositionMs: Long, durationMs: Long) {
            shownTrackId?.let {
                recyclerView?.findViewWithTag<TextView>("time_$it")?.text =
                    "${FeedAudioPlayerManager.formatTime(currentPositionMs)} / ${FeedAudioPlayerManager.formatTime(durationMs)}"
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        // Registering on attach and removing on detach keeps the player from holding a listener
        // that points at a detached list.
        FeedAudioPlayerManager.addListener(playbackListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
        FeedAudioPlayerManager.removeListener(playbackListener)
    }

    class PostViewHolder(view: View, val adapter: PostsAdapter) : RecyclerView.ViewHolder(view) {
        /**
         * Set to the post id on each bind, and -1 before the first bind, so code holding the
         * holder can tell which post it shows now.
         */
        var currentBoundPostId = -1
        /**
         * Id of the comment that the next comment answers; null means a top-level comment. It is
         * cleared on bind, on cancel and after sending.
         */
        var replyToCommentId: Int? = null
        /**
         * Kept so that bindGallery can unregister the previous post's callback before binding a
         * new post.
         */
        var pageCallback: ViewPager2.OnPageChangeCallback? = null
        val tvPinnedBadge: TextView = view.findViewById(R.id.tvPinnedBadge)
        val layoutAuthorAvatarContainer: FrameLayout = view.findViewById(R.id.layoutAuthorAvatarContainer)
        val ivAuthorAvatar: ImageView = view.findViewById(R.id.ivAuthorAvatar)
        val ivAuthorFrame: ImageView = view.findViewById(R.id.ivAuthorFrame)
        val tvAuthorName: TextView = view.findViewById(R.id.tvAuthorName)
        val tvAuthorRating: TextView = view.findViewById(R.id.tvAuthorRating)
        val tvPostDate: TextView = view.findViewById(R.id.tvPostDate)
        val btnPinPost: Button = view.findViewById(R.id.btnPinPost)
        val btnDeletePost: Button = view.findViewById(R.id.btnDeletePost)
        val tvPostDescription: TextView = view.findViewById(R.id.tvPostDescription)
        val layoutRepostContainer: LinearLayout = view.findViewById(R.id.layoutRepostContainer)
        val tvRepostAuthorName: TextView = view.findViewById(R.id.tvRepostAuthorName)
        val tvRepostDescription: TextView = view.findViewById(R.id.tvRepostDescription)
        val ivRepostPhoto: ImageView = view.findViewById(R.id.ivRepostPhoto)
        val layoutGalleryContainer: LinearLayout = view.findViewById(R.id.layoutPostGalleryContainer)
        val vpPostPhotos: ViewPager2 = view.findViewById(R.id.vpPostPhotos)
        val btnPhotoPrev: Button = view.findViewById(R.id.btnPhotoPrev)
        val tvPhotoIndex: TextView = view.findViewById(R.id.tvPhotoIndex)
        val btnPhotoNext: Button = view.findViewById(R.id.btnPhotoNext)
        val btnPhotoDownload: Button = view.findViewById(R.id.btnPhotoDownload)
        val layoutPostAudios: LinearLayout = view.findViewById(R.id.layoutPostAudios)
        val layoutPostPoll: LinearLayout = view.findViewById(R.id.layoutPostPoll)
        val tvPollQuestion: TextView = view.findViewById(R.id.tvPollQuestion)
        val layoutPollOptions: LinearLayout = view.findViewById(R.id.layoutPollOptions)
        val btnLike: Button = view.findViewById(R.id.btnLike)
        val btnCommentsToggle: Button = view.findViewById(R.id.btnCommentsToggle)
        val btnShare: Button = view.findViewById(R.id.btnShare)
        val layoutCommentsSection: LinearLayout = view.findViewById(R.id.layoutCommentsSection)
        val layoutCommentsList: LinearLayout = view.findViewById(R.id.layoutCommentsList)
        val layoutReplyBadge: LinearLayout = view.findViewById(R.id.layoutReplyBadge)
        val tvReplyToText: TextView = view.findViewById(R.id.tvReplyToText)
        val btnCancelReply: TextView = view.findViewById(R.id.btnCancelReply)
        val etCommentInput: EditText = view.findViewById(R.id.etCommentInput)
        val btnSendComment: Button = view.findViewById(R.id.btnSendComment)

        fun updateLikeButton(post: PostDto) {
            // When unliked, a count of zero shows no number: 0 likes gives "Мне нравится " and 3
            // gives "Мне нравится 3".
            btnLike.text = if (post.is_liked) "♥ ${post.likes_count}" else "Мне нравится ${if (post.likes_count > 0) post.likes_count else ""}"
            btnLike.setTextColor(if (post.is_liked) Color.parseColor("#CC0000") else Color.BLACK)
        }

        /** One comment of the tree; replies are indented by depth and name the comment they answer. */
        fun buildNestedCommentView(postId: Int, comment: CommentDto, replyToUser: CommentDto?, depth: Int): View {
            val context = itemView.context
            val density = context.resources.displayMetrics.density
            val box = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // This padding is in raw pixels, unlike the dp-based margin below.
                setPadding(6, 4, 6, 4)
                // The indent is 16 dp per level, capped at depth 4: depth 2 at density 2.0 gives
                // 64 px, and any reply deeper than 4 stays at 64 dp.
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { leftMargin = (depth.coerceAtMost(4) * 16 * density).toInt() }
            }
            // Only replies get the "in answer to" line; replyToUser is the comment being answered.
            if (replyToUser != null) {
                box.addView(TextView(context).apply {
                    text = "↳ в ответ ${replyToUser.username}:"
                    textSize = 9.5f
                    setTypeface(null, Typeface.ITALIC)
                })
            }
            val header = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            header.addView(TextView(context).apply {
                text = "${comment.username}  ${DateTimeUtils.formatPostDateTime(comment.created_at)}"
                textSize = 10f
                setTextColor(Color.parseColor("#0E44B8"))
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            // Only the author of the comment gets the delete cross.
            if (comment.user_id == adapter.currentUserId) {
                header.addView(TextView(context).apply {
                    text = "✕"
                    setTextColor(Color.RED)
                    setPadding(6, 0, 6, 0)
                    setOnClickListener { adapter.scope.launch { deleteCommentAction(this@PostViewHolder, postId, comment.id) } }
                })
            }
            box.addView(header)
            box.addView(TextView(context).apply { text = comment.text; textSize = 11f })
            val footer = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            footer.addView(TextView(context).apply {
                text = "Ответить"
                textSize = 10f
                setTextColor(Color.parseColor("#0E44B8"))
                setOnClickListener {
                    // Tapping Ответить only records the target and shows the badge; the text is
                    // sent later by btnSendComment with this id.
                    replyToCommentId = comment.id
                    layoutReplyBadge.visibility = View.VISIBLE
                    tvReplyToText.text = "Ответ для: ${comment.username}"
                }
            })
            footer.addView(TextView(context).apply {
                fun show() {
                    // Follows the same rule as the post like: zero likes shows an empty heart with
                    // no number.
                    text = if (comment.is_liked) "♥ ${comment.likes_count}" else "♡ ${if (comment.likes_count > 0) comment.likes_count else ""}"
                    setTextColor(if (comment.is_liked) Color.RED else Color.parseColor("#555555"))
                }
                show()
                textSize = 10f
                setPadding(12, 0, 6, 0)
                setOnClickListener {
                    // The CommentDto is toggled in place and the label is redrawn before the
                    // request, so the heart changes at once; the count never drops below 0.
                    comment.is_liked = !comment.is_liked
                    comment.likes_count = if (comment.is_liked) comment.likes_count + 1 else maxOf(0, comment.likes_count - 1)
                    show()
                    // this@apply is the heart label itself, which is passed to the action together
                    // with the comment.
                    adapter.scope.launch { toggleCommentLikeAction(comment, this@apply) }
                }
            })
            box.addView(footer)
            return box
        }

        companion object {
            fun updateGalleryUi(urls: List<String>, holder: PostViewHolder, position: Int) {
                // The index is shown from 1: position 0 of 3 reads "Кадр 1 из 3". Prev is disabled
                // at position 0, and Next at position 2.
                holder.tvPhotoIndex.text = "Кадр ${position + 1} из ${urls.size}"
                holder.btnPhotoPrev.isEnabled = position > 0
                holder.btnPhotoNext.isEnabled = position < urls.size - 1
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PostViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_post, parent, false), this)

    override fun getItemCount() = posts.size

    override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
        val post = posts[position]
        val context = holder.itemView.context
        // Set first, so the holder already reflects this post before any listener below can fire.
        holder.currentBoundPostId = post.post_id

        // is_pinned is nullable, and only true shows the badge.
        holder.tvPinnedBadge.visibility = if (post.is_pinned == true) View.VISIBLE else View.GONE
        holder.tvAuthorName.text = post.author_name ?: "Пользователь"
        holder.tvAuthorName.setOnClickListener { onAuthorClick(post) }
        holder.ivAuthorAvatar.setOnClickListener { onAuthorClick(post) }
        Glide.with(context).load(NetworkConfigManager.getSafeAvatarUrl(post.author_avatar))
            .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.ivAuthorAvatar)
        StoreCacheManager.applyFrameToAvatar(context, holder.ivAuthorFrame, post.author_frame, holder.layoutAuthorAvatarContainer)
        val rating = post.author_rating ?: 0.0
        // The rating shows only when it is above 0 and the post is not a community post; a null
        // rating counts as 0.
        holder.tvAuthorRating.visibility = if (rating > 0.0 && post.is_community_post != true) View.VISIBLE else View.GONE
        holder.tvAuthorRating.text = "★ $rating"
        holder.tvPostDate.text = DateTimeUtils.formatPostDateTime(post.created_at)
        holder.tvPostDate.setOnClickListener { onOpenPost(post) }
        holder.tvPostDescription.visibility = if (post.description.isNullOrBlank()) View.GONE else View.VISIBLE
        // The text is bound even when hidden, so a recycled view does not keep the previous post's
        // description.
        KolobokManager.bindTextWithKoloboks(holder.tvPostDescription, post.description ?: "")

        // Pin and delete belong to the post's author.
        val isOwner = post.user_id == currentUserId
        holder.btnPinPost.visibility = if (isOwner) View.VISIBLE else View.GONE
        holder.btnPinPost.text = if (post.is_pinned == true) "📌 Открепить" else "📌 Закрепить"
        // Every listener is reassigned on each bind, so a recycled holder never acts on the post
        // it showed before.
        holder.btnPinPost.setOnClickListener { scope.launch { togglePinAction(post, holder) } }
        holder.btnDeletePost.visibility = if (isOwner) View.VISIBLE else View.GONE
        holder.btnDeletePost.setOnClickListener { scope.launch { deletePostAction(holder, this@PostsAdapter, post.post_id) } }

        val parent = post.parent_post
        holder.layoutRepostContainer.visibility = if (parent != null) View.VISIBLE else View.GONE
        if (parent != null) {
            holder.tvRepostAuthorName.text = parent.author_name ?: "Пользователь"
            holder.tvRepostDescription.text = parent.description ?: ""
            // The preview uses the parent's first photo and falls back to photo_url; if the
            // resulting URL is blank, the image is hidden.
            val parentImage = NetworkConfigManager.getSafeImageUrl(parent.photos?.firstOrNull()?.url ?: parent.photo_url, "")
            holder.ivRepostPhoto.visibility = if (parentImage.isBlank()) View.GONE else View.VISIBLE
            if (parentImage.isNotBlank()) Glide.with(context).load(parentImage).into(holder.ivRepostPhoto)
        }

        bindGallery(holder, post)
        bindTracks(holder, post)
        bindPoll(holder, post)

        holder.updateLikeButton(post)
        holder.btnLike.setOnClickListener {
            // Optimistic like: the PostDto flips and the count moves by one before
            // toggleLikeAction runs; unliking at a count of 0 stays at 0.
            post.is_liked = !post.is_liked
            post.likes_count = if (post.is_liked) post.likes_count + 1 else maxOf(0, post.likes_count - 1)
            holder.updateLikeButton(post)
            scope.launch { toggleLikeAction(post, holder) }
        }
        holder.btnShare.setOnClickListener { scope.launch { sharePostAction(holder, post.post_id) } }

        holder.btnCommentsToggle.text = if (post.comments_count > 0) "💬 Комментарии (${post.comments_count})" else "💬 Комментарии"
        // The comment section's state comes from expandedPostIds, not from the recycled view, and
        // the list is emptied before any reload.
        val expanded = post.post_id in expandedPostIds
        holder.layoutCommentsSection.visibility = if (expanded) View.VISIBLE else View.GONE
        holder.layoutCommentsList.removeAllViews()
        if (expanded) scope.launch { holder.loadComments(post.post_id) }
        holder.btnCommentsToggle.setOnClickListener {
            // remove returns false when the id was absent, so one call both tests and closes: an
            // absent id means open and load, a present id means close.
            if (!expandedPostIds.remove(post.post_id)) {
                expandedPostIds.add(post.post_id)
                holder.layoutCommentsSection.visibility = View.VISIBLE
                scope.launch { holder.loadComments(post.post_id) }
            } else {
                holder.layoutCommentsSection.visibility = View.GONE
            }
        }
        // A recycled holder may still hold a reply target from another post, so the target is
        // reset here.
        holder.replyToCommentId = null
        holder.layoutReplyBadge.visibility = View.GONE
        holder.btnCancelReply.setOnClickListener {
            holder.replyToCommentId = null
            holder.layoutReplyBadge.visibility = View.GONE
        }
        holder.btnSendComment.setOnClickListener {
            val text = holder.etCommentInput.text.toString().trim()
            // Blank input sends nothing; otherwise the field is cleared before the request starts.
            if (text.isNotEmpty()) {
                holder.etCommentInput.setText("")
                // The reply target is read before it is cleared, so the launched action still
                // receives it; null sends a top-level comment.
                val parentId = holder.replyToCommentId
                holder.replyToCommentId = null
                holder.layoutReplyBadge.visibility = View.GONE
                scope.launch { holder.sendCommentAction(post, text, parentId) }
            }
        }
    }

    private fun bindGallery(holder: PostViewHolder, post: PostDto) {
        val context = holder.itemView.context
        // photos take precedence over photo_url, and blank URLs are dropped, so a post whose
        // photos are all blank shows no gallery at all.
        val urls = if (!post.photos.isNullOrEmpty()) post.photos.map { it.url }.filter { it.isNotBlank() }
            else listOfNotNull(post.photo_url?.takeIf { it.isNotBlank() })
        // The old callback is removed first; otherwise a recycled pager would keep updating the
        // labels using the previous post's list.
        holder.pageCallback?.let { holder.vpPostPhotos.unregisterOnPageChangeCallback(it) }
        holder.pageCallback = null
        holder.layoutGalleryContainer.visibility = if (urls.isEmpty()) View.GONE else View.VISIBLE
        if (urls.isEmpty()) return
        holder.vpPostPhotos.adapter = PostPhotosPagerAdapter(urls) { url, index ->
            ImageViewerActivity.start(context, url, "Фото ${index + 1} из ${urls.size} (Запись #${post.post_id})")
        }
        holder.pageCallback = PhotoPageChangeCallback(urls, holder).also { holder.vpPostPhotos.registerOnPageChangeCallback(it) }
        // The labels are set now, so they are correct before any page change is reported.
        PostViewHolder.updateGalleryUi(urls, holder, holder.vpPostPhotos.currentItem)
        // Prev and Next clamp the index to the range 0 to size - 1; with three photos, Next on the
        // third photo stays there.
        holder.btnPhotoPrev.setOnClickListener { holder.vpPostPhotos.setCurrentItem((holder.vpPostPhotos.currentItem - 1).coerceAtLeast(0), true) }
        holder.btnPhotoNext.setOnClickListener { holder.vpPostPhotos.setCurrentItem((holder.vpPostPhotos.currentItem + 1).coerceAtMost(urls.size - 1), true) }
        holder.btnPhotoDownload.setOnClickListener {
            // getOrNull passes null instead of throwing when the current index is outside the
            // list.
            MediaDownloadHelper.downloadImage(context, urls.getOrNull(holder.vpPostPhotos.currentItem), "Стрекоза_Пост_${post.post_id}")
        }
    }

    private fun bindTracks(holder: PostViewHolder, post: PostDto) {
        val context = holder.itemView.context
        // Track rows are rebuilt on every bind, so no row carries over from a recycled post.
        holder.layoutPostAudios.removeAllViews()
        holder.layoutPostAudios.visibility = if (post.audios.isNullOrEmpty()) View.GONE else View.VISIBLE
        for (audio in post.audios.orEmpty()) {
            val row = LayoutInflater.from(context).inflate(R.layout.item_post_audio_track, holder.layoutPostAudios, false)
            row.findViewById<TextView>(R.id.tvTrackTitle).text = audio.title
            row.findViewById<TextView>(R.id.tvTrackArtist).text = audio.artist
            // These tags are how the playback listener finds this row, so they must match its
            // "play_" and "time_" patterns.
            row.findViewById<TextView>(R.id.tvTrackDuration).tag = "time_${audio.id}"
            val btnPlay = row.findViewById<Button>(R.id.btnTrackPlay)
            btnPlay.tag = "play_${audio.id}"
            // The starting icon is taken from the player, because the listener only reports later
            // changes.
            btnPlay.text = if (FeedAudioPlayerManager.isTrackPlaying(audio.id)) "⏸" else "▶"
            btnPlay.setOnClickListener { FeedAudioPlayerManager.playTrack(context, audio) }
            val btnAdd = row.findViewById<Button>(R.id.btnTrackAddToMy)
            btnAdd.setOnClickListener { scope.launch { addAudioToMyAction(btnAdd, context, audio) } }
            row.findViewById<Button>(R.id.btnRetroDownload).setOnClickListener {
                MediaDownloadHelper.downloadAudio(context, audio.file_path, audio.title, audio.artist)
            }
            holder.layoutPostAudios.addView(row)
        }
    }

    private fun bindPoll(holder: PostViewHolder, post: PostDto) {
        val context = holder.itemView.context
        val poll = post.poll
        holder.layoutPollOptions.removeAllViews()
        // A poll with no options is hidden, but the question text is still set below and the
        // option loop adds nothing.
        holder.layoutPostPoll.visibility = if (poll == null || poll.options.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (poll == null) return
        holder.tvPollQuestion.text = "📊 Опрос: ${poll.question} (Всего голосов: ${poll.total_votes})"
        for (option in poll.options.orEmpty()) {
            // mine marks the option the user voted for, matched by option id.
            val mine = poll.user_voted_choice_id == option.id
            holder.layoutPollOptions.addView(TextView(context).apply {
                // Percentages show once the user has voted; until then an option is a button.
                text = if (poll.has_voted) "${if (mine) "✔ " else ""}${option.text} — ${option.votes} (${option.percent}%)" else option.text
                setTextColor(if (mine) Color.parseColor("#008000") else Color.parseColor("#0E44B8"))
                setPadding(4, 6, 4, 2)
                // No listener is set once the user has voted, so this row cannot send a second
                // vote.
                if (!poll.has_voted) setOnClickListener { scope.launch { votePollAction(poll, option.id, this@PostsAdapter, holder) } }
            })
            // After voting, each option's label is followed by a bar from 0 to 100 showing its
            // percent value.
            if (poll.has_voted) holder.layoutPollOptions.addView(
                ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; progress = option.percent })
        }
    }
}
