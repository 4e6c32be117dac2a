/*
 * Shows one post in a centred dialog and fills an inflated post layout with its author, repost,
 * photo gallery, audio tracks, poll, likes and comments. show sizes the window, opens it at once,
 * then launches showSinglePostContent on the caller's scope with the found views, the callbacks,
 * the dialog and a height limit. bindPostData wires every part of a post view; network work goes
 * through coroutines launched on the passed scope and helpers such as togglePinAndUpdateViews,
 * toggleLikeUpdate and submitComment. A Ref.ObjectRef box holds the comment being replied to and
 * is shared by the comment list, the reply badge, the cancel button and the send button.
 */
package com.elnono.popitka2

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * Holds no fields of its own; the state of each shown post lives in the local values and listener
 * closures created by each call.
 */
object SinglePostDialog {
    fun show(
        context: Context,
        scope: CoroutineScope,
        postId: Int,
        currentUserId: Int,
        onAuthorClick: (PostDto) -> Unit,
        onPlayTrackClick: (TrackDto) -> Unit
    ) {
        // Only a positive id is written to NetworkConfigManager.currentUserId; zero or a negative
        // id leaves the stored value as it is, while the raw argument is still passed on to the
        // loader and the binder.
        if (currentUserId > 0) {
            NetworkConfigManager.currentUserId = currentUserId
        }

        // Вычисляем размеры экрана для аккуратного центрирования окна
        val displayMetrics = context.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        // Converts 580 dp to pixels with the screen density, which makes the cap the same physical
        // size on every screen.
        val maxDialogWidth = (580 * displayMetrics.density).toInt()
        // The width is 96% of the screen, capped at 580 dp. Example: a 1080 px screen at density
        // 2.625 gives min(1036, 1522) = 1036 px. The height wraps the content, and the post's
        // scroll area is capped at dialogHeight once it is laid out.
        val dialogWidth = (screenWidth * 0.96).toInt().coerceAtMost(maxDialogWidth)
        // The window is not given this height; it goes to showSinglePostContent. Example: a 2340
        // px tall screen gives 1918 px.
        val dialogHeight = (screenHeight * 0.82).toInt()

        val dialog = Dialog(context)
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // feature requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_single_post)

        // window can be null, hence the safe call; the sizing below is applied after the content
        // is set.
        dialog.window?.apply {
            // Прозрачный фон окна, видно только содержимое разметки
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)

            // Окно подстраивается под появившуюся клавиатуру
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        // These lookups search the dialog's content view, so they only work after setContentView
        // above has inflated dialog_single_post.
        val tvTitle = dialog.findViewById<TextView>(R.id.tvDialogPostTitle)
        val btnClose = dialog.findViewById<Button>(R.id.btnDialogClose)
        val pbLoading = dialog.findViewById<ProgressBar>(R.id.pbDialogLoading)
        val scrollContent = dialog.findViewById<ScrollView>(R.id.scrollDialogPostContent)
        val layoutPostViewContainer = dialog.findViewById<FrameLayout>(R.id.containerPostView)

        tvTitle.text = "Стрекоза — Запись #$postId"

        btnClose.setOnClickListener {
            dialog.dismiss()
        }

        // The dialog is shown before the load starts, so its loading indicator is visible while
        // the post is fetched.
        dialog.show()

        // Загружаем пост
        scope.launch {
            // The job belongs to the caller's scope, so dismissing the dialog does not cancel it;
            // only cancelling that scope does.
            showSinglePostContent(pbLoading, scrollContent, context, layoutPostViewContainer, currentUserId, scope,
                onAuthorClick, onPlayTrackClick, dialog, postId, dialogHeight)
        }
    }

    /**
     * Универсальный загрузчик содержимого поста в окно.
     */
    internal fun bindPostData(
        postView: View,
        post: PostDto,
        currentUserId: Int,
        scope: CoroutineScope,
        scrollContainer: ScrollView,
        onAuthorClick: (PostDto) -> Unit,
        onPlayTrackClick: (TrackDto) -> Unit
    ) {
        // Binds the post in a fixed order: author header, pin and delete controls, description,
        // repost, gallery, audios, poll, likes, comments, sticker button and comment sending.
        // Every view is found by id inside postView, so postView must come from a layout that has
        // all of these ids. The like handler changes post in place, so the same PostDto object
        // carries the new like state afterwards.
        val context = postView.context

        // Провязываем все элементы разметки поста
        val tvPinnedBadge = postView.findViewById<TextView>(R.id.tvPinnedBadge)
        val layoutAuthorAvatarContainer = postView.findViewById<FrameLayout>(R.id.layoutAuthorAvatarContainer)
        val ivAuthorAvatar = postView.findViewById<ImageView>(R.id.ivAuthorAvatar)
        val ivAuthorFrame = postView.findViewById<ImageView>(R.id.ivAuthorFrame)
        val tvAuthorName = postView.findViewById<TextView>(R.id.tvAuthorName)
        val tvAuthorRating = postView.findViewById<TextView>(R.id.tvAuthorRating)
        val tvPostDate = postView.findViewById<TextView>(R.id.tvPostDate)
        val btnPinPost = postView.findViewById<TextView>(R.id.btnPinPost)
        val btnDeletePost = postView.findViewById<TextView>(R.id.btnDeletePost)
        val tvPostDescription = postView.findViewById<TextView>(R.id.tvPostDescription)

        val layoutRepostContainer = postView.findViewById<LinearLayout>(R.id.layoutRepostContainer)
        val ivRepostAvatar = postView.findViewById<ImageView>(R.id.ivRepostAvatar)
        val tvRepostAuthorName = postView.findViewById<TextView>(R.id.tvRepostAuthorName)
        val tvRepostDescription = postView.findViewById<TextView>(R.id.tvRepostDescription)
        val ivRepostPhoto = postView.findViewById<ImageView>(R.id.ivRepostPhoto)

        // ЭЛЕМЕНТЫ ГАЛЕРЕИ ПОСТА
        val layoutGalleryContainer = postView.findViewById<LinearLayout>(R.id.layoutPostGalleryContainer)
        val vpPostPhotos = postView.findViewById<ViewPager2>(R.id.vpPostPhotos)
        val btnPhotoPrev = postView.findViewById<Button>(R.id.btnPhotoPrev)
        val tvPhotoIndex = postView.findViewById<TextView>(R.id.tvPhotoIndex)
        val btnPhotoNext = postView.findViewById<Button>(R.id.btnPhotoNext)
        val btnPhotoDownload = postView.findViewById<Button>(R.id.btnPhotoDownload) // ⚡ ОПРЕДЕЛЯЕМ КНОПКУ СКАЧИВАНИЯ

        val layoutPostAudios = postView.findViewById<LinearLayout>(R.id.layoutPostAudios)

        val layoutPostPoll = postView.findViewById<LinearLayout>(R.id.layoutPostPoll)
        val tvPollQuestion = postView.findViewById<TextView>(R.id.tvPollQuestion)
        val layoutPollOptions = postView.findViewById<LinearLayout>(R.id.layoutPollOptions)

        val btnLike = postView.findViewById<Button>(R.id.btnLike)
        val btnCommentsToggle = postView.findViewById<Button>(R.id.btnCommentsToggle)
        val btnShare = postView.findViewById<Button>(R.id.btnShare)
        val layoutCommentsSection = postView.findViewById<LinearLayout>(R.id.layoutCommentsSection)
        val layoutCommentsList = postView.findViewById<LinearLayout>(R.id.layoutCommentsList)

        val layoutReplyBadge = postView.findViewById<LinearLayout>(R.id.layoutReplyBadge)
        val tvReplyToText = postView.findViewById<TextView>(R.id.tvReplyToText)
        val btnCancelReply = postView.findViewById<TextView>(R.id.btnCancelReply)
        val etCommentInput = postView.findViewById<EditText>(R.id.etCommentInput)
        val btnSendComment = postView.findViewById<Button>(R.id.btnSendComment)

        // A mutable box captured by the listeners below: null means a new top-level comment, a
        // value is the id of the comment being answered. loadComments receives it to set it, and
        // the cancel and send buttons clear it.
        val replyingToCommentId = Ref.ObjectRef<Int?>()
        // Подключаем ввод стикеров-колобков в поле комментария
        KolobokManager.setupEditText(etCommentInput)

        // 1. АВТОР ПОСТА
        if (post.is_pinned == true) {
            tvPinnedBadge.visibility = View.VISIBLE
        } else {
            tvPinnedBadge.visibility = View.GONE
        }

        // A null author name falls back to "Пользователь"; both the name and the avatar open the
        // author through onAuthorClick with the whole post.
        tvAuthorName.text = post.author_name ?: "Пользователь"
        tvAuthorName.setOnClickListener { onAuthorClick(post) }
        ivAuthorAvatar.setOnClickListener { onAuthorClick(post) }

        // Community posts and user posts use different fallback avatars, chosen by
        // is_community_post being exactly true.
        val defaultAvatarUrl = if (post.is_community_post == true) {
            "https://social-app.example/community_avatars/default.png"
        } else {
            "https://social-app.example/avatars/default.png"
        }

        // The fallback chosen above is passed as the default for getSafeImageUrl.
        val fixedAvatarUrl = NetworkConfigManager.getSafeImageUrl(post.author_avatar, defaultAvatarUrl)
        // override(120, 120) decodes the image at 120×120 pixels, and DiskCacheStrategy.ALL keeps
        // both the source and the resized result in Glide's disk cache.
        Glide.with(context)
            .load(fixedAvatarUrl)
            .override(120, 120)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(ivAuthorAvatar)

        // The frame image and the avatar container go to StoreCacheManager, which draws the
        // author's frame from post.author_frame.
        StoreCacheManager.applyFrameToAvatar(context, ivAuthorFrame, post.author_frame, layoutAuthorAvatarContainer)

        val rating = post.author_rating ?: 0.0
        // A rating is shown only when it is above zero and the post is not a community post; a
        // null rating counts as 0.0 and hides the label.
        if (rating > 0.0 && post.is_community_post != true) {
            tvAuthorRating.visibility = View.VISIBLE
            // Whole ratings print without decimals: 4.0 gives "4". Others are printed with two
            // decimals, then trailing zeros and the dot are trimmed: 4.50 gives "4.5", and 4.999
            // rounds to "5.00", then "5.", then "5". Locale.US keeps the separator a dot, which
            // the trimEnd('.') relies on.
            val ratingText = if (rating % 1.0 == 0.0) {
                rating.toLong().toString()
            } else {
                String.format(Locale.US, "%.2f", rating).trimEnd('0').trimEnd('.')
            }
            tvAuthorRating.text = "★ ${ratingText}"
        } else {
            tvAuthorRating.visibility = View.GONE
        }

        tvPostDate.text = DateTimeUtils.formatPostDateTime(post.created_at)

        // 2. ЛОГИКА ПРАВ АДМИНИСТРАТОРА НА ЗАКРЕП/УДАЛЕНИЕ В ПРОСМОТРЩИКЕ
        val isAdmin = (currentUserId == 1)
        // Rights in the post's community come from the community's page (the same lookup as the
        // community screen, by id when no short link is known); until they are read, or when they
        // cannot be, the pin control stays hidden.
        btnPinPost.visibility = View.GONE
        // The community check happens after binding returns: the request runs on Dispatchers.IO
        // and the visibility change runs back on the scope's dispatcher. A null community_id skips
        // the request, and any exception from the call counts as no rights.
        scope.launch {
            val isCommunityAdmin = post.community_id != null && withContext(Dispatchers.IO) {
                runCatching { NetworkConfigManager.api.getCommunityView(post.community_id.toString(), 1, 0).hasAdminRights() }.getOrDefault(false)
            }

            if (isAdmin || isCommunityAdmin) {
                btnPinPost.visibility = View.VISIBLE
                // The label comes from is_pinned at bind time; togglePinAndUpdateViews receives
                // the badge and this button, so it can change both after the request.
                btnPinPost.text = if (post.is_pinned == true) "📌 Открепить" else "📌 Закрепить"
                btnPinPost.setOnClickListener {
                    scope.launch { togglePinAndUpdateViews(post, tvPinnedBadge, btnPinPost, context) }
                }
            } else {
                btnPinPost.visibility = View.GONE
            }
        }

        // The delete control depends only on authorship or isAdmin, not on the community rights
        // checked above.
        if (post.user_id == currentUserId || isAdmin) {
            btnDeletePost.visibility = View.VISIBLE
            btnDeletePost.setOnClickListener {
                scope.launch { deletePostAndHide(context, postView, post) }
            }
        } else {
            btnDeletePost.visibility = View.GONE
        }

        // 3. ОПИСАНИЕ ПОСТА
        if (post.description.isNullOrBlank()) {
            // Null, empty or whitespace-only descriptions hide the text view.
            tvPostDescription.visibility = View.GONE
        } else {
            tvPostDescription.visibility = View.VISIBLE
            // Отображаем описание поста со стикерами-колобками
            KolobokManager.bindTextWithKoloboks(tvPostDescription, post.description)
        }

        // 4. РЕПОСТ (ЕСЛИ ЕСТЬ РОДИТЕЛЬСКИЙ ПОСТ)
        if (post.parent_post != null) {
            layoutRepostContainer.visibility = View.VISIBLE
            val parent = post.parent_post

            tvRepostAuthorName.text = parent.author_name ?: "Пользователь"
            // The repost avatar always uses the user fallback, even when the reposted post came
            // from a community.
            val parentDefaultAvatar = "https://social-app.example/avatars/default.png"
            val fixedParentAvatar = NetworkConfigManager.getSafeImageUrl(parent.author_avatar, parentDefaultAvatar)

            Glide.with(context)
                .load(fixedParentAvatar)
                .override(80, 80)
                .into(ivRepostAvatar)

            if (parent.description.isNullOrBlank()) {
                // A blank parent description clears the text rather than hiding the view.
                tvRepostDescription.text = ""
            } else {
                KolobokManager.bindTextWithKoloboks(tvRepostDescription, parent.description)
            }

            // The repost image is the first entry of the parent's photos list, or photo_url when
            // that list is null or empty; if the checked URL is blank, the image view is hidden.
            val parentImageUrl = parent.photos?.firstOrNull()?.url ?: parent.photo_url
            val fixedParentImageUrl = NetworkConfigManager.getSafeImageUrl(parentImageUrl, "")

            if (fixedParentImageUrl.isNotBlank()) {
                ivRepostPhoto.visibility = View.VISIBLE
                Glide.with(context).load(fixedParentImageUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivRepostPhoto)

                // Использование нативной галереи для просмотра фото репоста прямо в модальном окне
                ivRepostPhoto.setOnClickListener {
                    ImageViewerActivity.start(context, fixedParentImageUrl, "Фотография репоста")
                }
            } else {
                ivRepostPhoto.visibility = View.GONE
            }
        } else {
            layoutRepostContainer.visibility = View.GONE
        }

        // 5. ИНТЕГРАЦИЯ ГАЛЕРЕИ НА VIEWPAGER2 (ИЗОЛИРОВАННЫЙ ПРОСМОТР)
        val photoUrlList = mutableListOf<String>()
        if (!post.photos.isNullOrEmpty()) {
            // photos wins whenever it is non-empty, and blank URLs in it are dropped. If every URL
            // in it is blank, the list stays empty and the gallery is hidden without falling back
            // to photo_url.
            photoUrlList.addAll(post.photos.map { it.url }.filter { it.isNotBlank() })
        } else if (!post.photo_url.isNullOrBlank()) {
            photoUrlList.add(post.photo_url)
        }

        if (photoUrlList.isNotEmpty()) {
            layoutGalleryContainer.visibility = View.VISIBLE

            // The adapter reports a 0-based index, shown 1-based in the viewer title: index 2 of 5
            // photos gives "Фото 3 из 5".
            val pagerAdapter = PostPhotosPagerAdapter(photoUrlList) { fixedUrl, currentIndex ->
                ImageViewerActivity.start(context, fixedUrl, "Фото ${currentIndex + 1} из ${photoUrlList.size} (Запись #${post.post_id})")
            }

            vpPostPhotos.adapter = pagerAdapter

            val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    updateGalleryUi(photoUrlList, tvPhotoIndex, btnPhotoPrev, btnPhotoNext, position)
                }
            }
            // The callback repaints the counter and arrows on every page change, whether it comes
            // from a swipe or from the arrow buttons.
            vpPostPhotos.registerOnPageChangeCallback(pageChangeListener)
            // Paints the counter and arrow states for the pager's current item right away, without
            // waiting for a page change.
            updateGalleryUi(photoUrlList, tvPhotoIndex, btnPhotoPrev, btnPhotoNext, vpPostPhotos.currentItem)

            btnPhotoPrev.setOnClickListener {
                val currentItem = vpPostPhotos.currentItem
                // Clamped at 0, so a tap on the first photo keeps the pager where it is.
                vpPostPhotos.setCurrentItem((currentItem - 1).coerceAtLeast(0), true)
            }
            btnPhotoNext.setOnClickListener {
                val currentItem = vpPostPhotos.currentItem
                // Clamped at the last index: with 3 photos, a tap on index 2 stays on 2.
                vpPostPhotos.setCurrentItem((currentItem + 1).coerceAtMost(photoUrlList.size - 1), true)
            }

            // Скачивание текущего кадра галереи
            btnPhotoDownload.setOnClickListener {
                val currentItem = vpPostPhotos.currentItem
                // The index is checked against the list before it is read, so an out-of-range
                // pager position downloads nothing.
                if (currentItem in photoUrlList.indices) {
                    val activeImageUrl = photoUrlList[currentItem]
                    // The file name uses the 1-based frame number, matching the counter text.
                    MediaDownloadHelper.downloadImage(
                        context,
                        activeImageUrl,
                        "Стрекоза_Пост_${post.post_id}_фото_${currentItem + 1}"
                    )
                }
            }

            // This runs after the first updateGalleryUi call, so for a single photo its label
            // replaces "Кадр 1 из 1" and the arrows are hidden.
            if (photoUrlList.size <= 1) {
                btnPhotoPrev.visibility = View.GONE
                btnPhotoNext.visibility = View.GONE
                tvPhotoIndex.text = "Изображение (1/1)"
            } else {
                btnPhotoPrev.visibility = View.VISIBLE
                btnPhotoNext.visibility = View.VISIBLE
            }

        } else {
            layoutGalleryContainer.visibility = View.GONE
        }

        // 6. 🎵 АУДИОЗАПИСИ ПОСТА
        layoutPostAudios.removeAllViews()
        // Rows are removed first, so binding the same view again does not stack duplicate tracks.
        if (!post.audios.isNullOrEmpty()) {
            layoutPostAudios.visibility = View.VISIBLE

            // The playlist keeps the order of post.audios, so each row's index is also its
            // position in this list when playback starts from it.
            val audioDtoList = post.audios.map { audio ->
                AudioTrackDto(
                    audio.id,
                    audio.title,
                    audio.artist,
                    audio.file_path,
                    null,
                    null,
                    null,
                    null,
                    false
                )
            }

            for ((index, audio) in post.audios.withIndex()) {
                val trackView = LayoutInflater.from(context)
                    .inflate(R.layout.item_post_audio_track, layoutPostAudios, false)

                val btnTrackPlay = trackView.findViewById<Button>(R.id.btnTrackPlay)
                val layoutTrackInfo = trackView.findViewById<LinearLayout>(R.id.layoutTrackInfo)
                val tvTrackTitle = trackView.findViewById<TextView>(R.id.tvTrackTitle)
                val tvTrackArtist = trackView.findViewById<TextView>(R.id.tvTrackArtist)
                val btnTrackAddToMy = trackView.findViewById<Button>(R.id.btnTrackAddToMy)

                tvTrackTitle.text = audio.title
                tvTrackArtist.text = audio.artist

                // Запускаем плейлист поста с выбранного трека
                val startPlayerAction = {
                    scope.launch(Dispatchers.IO) {
                        // Playback starts on Dispatchers.IO, while onPlayTrackClick below runs at
                        // once on the click thread without waiting for it.
                        startPlayingPlaylist(context, audioDtoList, index)
                    }

                    // Сообщаем вызывающему экрану о выбранном треке
                    onPlayTrackClick(audio)
                }

                btnTrackPlay.setOnClickListener { startPlayerAction() }
                layoutTrackInfo.setOnClickListener { startPlayerAction() }

                btnTrackAddToMy.setOnClickListener {
                    // Receives the button itself, so addTrackToMyUpdate can change it after the
                    // request.
                    scope.launch { addTrackToMyUpdate(btnTrackAddToMy, context, audio) }
                }

                // Every row except the first gets a divider above it: a 1 px line with a 36 px
                // left margin, both in raw pixels, not dp.
                if (index > 0) {
                    val divider = View(context)
                    val divLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                    divLp.setMargins(36, 0, 0, 0)
                    divider.layoutParams = divLp
                    divider.setBackgroundColor(Color.parseColor("#ECE9D8"))
                    layoutPostAudios.addView(divider)
                }

                layoutPostAudios.addView(trackView)
            }
        } else {
            layoutPostAudios.visibility = View.GONE
        }

        // 7. ОПРОС (ЕСЛИ ЕСТЬ ОПРОСНИК ПРИКРЕПЛЕН К ЗАПИСИ)
        layoutPollOptions.removeAllViews()
        // The poll block appears only with a non-null poll that has at least one option.
        if (post.poll != null && !post.poll.options.isNullOrEmpty()) {
            layoutPostPoll.visibility = View.VISIBLE
            tvPollQuestion.text = "📊 Опрос: ${post.poll.question} (Всего голосов: ${post.poll.total_votes})"

            for (option in post.poll.options) {
                val optLayout = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(4, 6, 4, 6)
                }

                val btnOption = TextView(context).apply {
                    // The user's own choice is marked with a check and green text; other options
                    // stay black.
                    val isMyVote = post.poll.user_voted_choice_id == option.id
                    text = "${if(isMyVote) "✔ " else ""}${option.text} — ${option.votes} (${option.percent}%)"
                    textSize = 11f
                    setTextColor(if(isMyVote) Color.parseColor("#008000") else Color.BLACK)

                    // While the user has not voted, every option turns blue and becomes clickable,
                    // replacing the colour set above; after a vote, no option reacts to taps.
                    if (!post.poll.has_voted) {
                        setTextColor(Color.parseColor("#0E44B8"))
                        setOnClickListener {
                            scope.launch { votePollUpdate(post, option, context) }
                        }
                    }
                }
                optLayout.addView(btnOption)

                // With max set to 100, option.percent is used directly as the bar's progress; the
                // bar is 14 px high.
                val progBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = 100
                    progress = option.percent
                    val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 14).apply {
                        topMargin = 2
                    }
                    layoutParams = lp
                }
                optLayout.addView(progBar)

                layoutPollOptions.addView(optLayout)
            }
        } else {
            layoutPostPoll.visibility = View.GONE
        }

        // 8. ЛАЙКИ И ВЗАИМОДЕЙСТВИЕ С КОММЕНТАРИЯМИ
        fun updateLikeButtonUI() {
            // Reads the post each time it is called, so it reflects the changes made by the click
            // handler and by toggleLikeUpdate. Liked with 12 likes gives "♥ 12"; not liked with 0
            // likes gives "Мне нравится " with no number.
            val liked = post.is_liked
            val count = post.likes_count
            btnLike.text = if (liked) "♥ $count" else "Мне нравится ${ if (count > 0) count else "" }"
            btnLike.setTextColor(if (liked) Color.parseColor("#CC0000") else Color.BLACK)
        }

        updateLikeButtonUI()

        btnLike.setOnClickListener {
            // The like is flipped and shown before the request goes out, so the button responds at
            // once. The count never drops below zero on unlike, and toggleLikeUpdate gets
            // updateLikeButtonUI so the button can be repainted after the network call.
            post.is_liked = !post.is_liked
            post.likes_count = if (post.is_liked) post.likes_count + 1 else Math.max(0, post.likes_count - 1)
            updateLikeButtonUI()
            scope.launch { toggleLikeUpdate(post) { updateLikeButtonUI() } }
        }

        btnShare.setOnClickListener {
            // Sharing is left entirely to sendPostAndShowResult, which gets the context and the
            // post.
            scope.launch { sendPostAndShowResult(context, post) }
        }

        // The comment section starts open, and the comments are loaded once during binding below.
        layoutCommentsSection.visibility = View.VISIBLE

        // The count in the label comes from comments_count at bind time; the button is also passed
        // to loadComments and submitComment.
        btnCommentsToggle.text = if (post.comments_count > 0) "💬 Комментарии (${post.comments_count})" else "💬 Комментарии"

        fun refreshComments() {
            // Old rows are removed at once, before the new load finishes, so stale comments never
            // stay next to fresh ones.
            layoutCommentsList.removeAllViews()
            scope.launch {
                // The list's "Ответить" sets replyingToCommentId, which the send below reads.
                loadComments(layoutCommentsList, context, post, currentUserId, scope, btnCommentsToggle, replyingToCommentId, layoutReplyBadge, tvReplyToText, etCommentInput, scrollContainer)
            }
        }

        refreshComments()

        btnCommentsToggle.setOnClickListener {
            // Hiding keeps the loaded rows; showing the section again reloads them from scratch.
            if (layoutCommentsSection.visibility == View.VISIBLE) {
                layoutCommentsSection.visibility = View.GONE
            } else {
                layoutCommentsSection.visibility = View.VISIBLE
                refreshComments()
            }
        }

        btnCancelReply.setOnClickListener {
            // Cancelling a reply clears the target and hides the badge, so the next comment is
            // sent as a top-level comment.
            replyingToCommentId.element = null
            layoutReplyBadge.visibility = View.GONE
        }

        etCommentInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // The scroll waits 200 ms, so it can run after the window has had a chance to
                // resize for the keyboard (show sets SOFT_INPUT_ADJUST_RESIZE), then jumps to the
                // bottom where the input sits.
                scrollContainer.postDelayed({
                    scrollContainer.fullScroll(View.FOCUS_DOWN)
                }, 200)
            }
        }

        // 📍 Кнопка стикеров-колобков, встроенная прямо в окно
        val parentLayout = btnSendComment.parent as? ViewGroup
        // The tag check adds the sticker button only once per parent, even when the same post view
        // is bound again.
        if (parentLayout != null && parentLayout.findViewWithTag<View>("BTN_KOLOBOK_COMMENT") == null) {
            val btnKolobok = Button(context).apply {
                tag = "BTN_KOLOBOK_COMMENT"
                text = "😊"
                textSize = 11f
                setBackgroundResource(R.drawable.xp_bevel_button)
                // Converts the sizes from dp to pixels: at density 3.0, 32 dp is 96 px and 28 dp
                // is 84 px.
                val dp32 = (32 * context.resources.displayMetrics.density).toInt()
                val dp28 = (28 * context.resources.displayMetrics.density).toInt()
                val btnLp = LinearLayout.LayoutParams(dp32, dp28)
                btnLp.marginEnd = (3 * context.resources.displayMetrics.density).toInt()
                layoutParams = btnLp

                setOnClickListener {
                    // Выбор стикера доступен только из AppCompatActivity
                    val activity = context as? AppCompatActivity
                    if (activity != null) {
                        KolobokPickerBottomSheet.show(activity.supportFragmentManager) { smileyCode ->
                            KolobokManager.insertKolobok(etCommentInput, smileyCode)
                        }
                    }
                }
            }
            val indexOfSendBtn = parentLayout.indexOfChild(btnSendComment)
            // The sticker button goes just before the send button; if the send button is not a
            // child of the parent (index -1), it is added at the end.
            parentLayout.addView(btnKolobok, if (indexOfSendBtn >= 0) indexOfSendBtn else parentLayout.childCount)
        }

        btnSendComment.setOnClickListener {
            // Input is trimmed, and empty or whitespace-only text is ignored, leaving the field as
            // it was.
            val text = etCommentInput.text.toString().trim()
            if (text.isNotEmpty()) {
                etCommentInput.setText("")
                // The reply target is read before the shared box is cleared, so only this comment
                // is sent as a reply. refreshComments is passed by reference, so submitComment can
                // reload the list after posting.
                val parentId = replyingToCommentId.element
                replyingToCommentId.element = null
                layoutReplyBadge.visibility = View.GONE

                scope.launch { submitComment(context, post, btnCommentsToggle, ::refreshComments, scrollContainer, text, parentId) }
            }
        }
    }

    /**
     * Positions are 0-based, and the label is 1-based: with 5 URLs and position 4, the label reads
     * "Кадр 5 из 5", the previous button is enabled, and the next button is disabled and dimmed to
     * 0.4 alpha. An empty list gives "Кадр 1 из 0" with both buttons disabled.
     */
    internal fun updateGalleryUi(
        urls: List<String>,
        tvIndex: TextView,
        btnPrev: Button,
        btnNext: Button,
        position: Int
    ) {
        val total = urls.size
        val frameLabel = position + 1
        tvIndex.text = "Кадр $frameLabel из $total"

        btnPrev.isEnabled = position > 0
        btnPrev.alpha = if (position > 0) 1.0f else 0.4f

        btnNext.isEnabled = position < total - 1
        btnNext.alpha = if (position < total - 1) 1.0f else 0.4f
    }

}
