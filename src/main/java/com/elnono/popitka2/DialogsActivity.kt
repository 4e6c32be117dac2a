/*
 * Runs the signed-in user's main screen: a paged feed with a post composer, plus dialogs, friends,
 * notifications, leaderboard and communities sections that showSection swaps inside one layout.
 * onCreate first copies the stored token and user id into NetworkConfigManager, then builds the
 * feed, then lets setUpSections wire the other sections and the drawer, so every adapter and
 * request below sees the current user. Each network call runs on Dispatchers.IO inside
 * lifecycleScope, updates views back on the main thread, and shows a toast with the exception
 * message on failure. The feed and the notifications keep offset, has-more and loading flags for
 * paging, and the feed also keeps a generation counter so that pages of an abandoned tab are
 * dropped.
 */
package com.elnono.popitka2

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The hub the signed-in user lands on: the feed (with the post composer), and the other sections
 * reached from the row of section buttons.
 */
class DialogsActivity : AppCompatActivity() {

    /**
     * Stays -1 until onCreate reads user_id from preferences, and stays -1 when that key is
     * missing.
     */
    var currentUserId = -1
    /**
     * Feed type of the latest load, one of all, friends or communities. Bottom-scroll paging keeps
     * loading this type.
     */
    var currentFeedType = "all"
    /**
     * Count of posts already loaded for the current type. It is sent as the offset of the next
     * page.
     */
    private var feedOffset = 0
    /**
     * Becomes false once a page returns fewer than 20 posts. From then on, appends are refused
     * until a reset.
     */
    private var feedHasMore = true
    /**
     * Bumped by every reset. A response whose captured generation no longer matches is thrown
     * away, so a slow page from the old tab cannot land in the new list.
     */
    private var feedGeneration = 0
    /**
     * Blocks overlapping append requests. Resets ignore it.
     */
    private var feedLoading = false
    /**
     * List given to postsAdapter. loadFeed changes it in place on the main thread and then calls
     * notifyDataSetChanged.
     */
    private val feedPosts = mutableListOf<PostDto>()
    lateinit var postsAdapter: PostsAdapter
    private lateinit var rvFeed: RecyclerView

    lateinit var etFeedPostText: EditText
    lateinit var etFeedPollQuestion: EditText
    lateinit var btnFeedPublish: Button
    lateinit var layoutFeedPollContainer: View
    private lateinit var layoutFeedPollOptionsList: LinearLayout
    private lateinit var tvFeedAttachStatus: TextView
    /**
     * Composer state. The poll question and options are rebuilt from the inputs on every publish,
     * while photo URIs and audio ids build up as the user picks them.
     */
    var attachedFeedPollQuestion: String? = null
    val attachedFeedPollOptions = mutableListOf<String>()
    val selectedFeedPhotoUris = mutableListOf<Uri>()
    val selectedFeedAudioIds = mutableListOf<Int>()

    /**
     * Notification paging state. It is reset each time the notifications section is opened, and a
     * page counts as full at 30 items.
     */
    var notifOffset = 0
    private var notifHasMore = true
    private var notifLoading = false
    private val notifications = mutableListOf<NotificationDto>()
    lateinit var friendRequestsAdapter: FriendRequestsAdapter
    /**
     * Last chosen friends tab: 0 accepted, 1 incoming, 2 outgoing. showFriends checks it after
     * loading so it does not replace a tab the user has already left.
     */
    private var shownFriendsTab = 0
    /**
     * Last chosen communities tab. switchCommTab compares against it after loading, for the same
     * reason.
     */
    private var shownCommTab = 0
    /**
     * Stations from the latest fetch. The drawer widget shows only the first one.
     */
    var currentLiveRadios: List<RadioLiveNowItemDto> = emptyList()
    lateinit var btnSubmitCreateComm: Button
    private lateinit var rvFriends: RecyclerView
    private lateinit var rvNotifications: RecyclerView
    private lateinit var rvCommunities: RecyclerView
    /**
     * Containers that showSection toggles. The id passed in is made visible and every other one is
     * hidden.
     */
    private val sections = listOf(R.id.layoutFeedContainer, R.id.rvDialogs, R.id.layoutFriendsContainer,
        R.id.layoutNotificationsContainer, R.id.layoutLeaderboardContainer, R.id.layoutCommunitiesContainer)

    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity starts. Picked URIs are added to earlier picks rather than replacing them.
     */
    private val pickFeedPhotos = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        selectedFeedPhotoUris.addAll(uris)
        updateFeedAttachStatus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialogs)
        val prefs = getSharedPreferences("ArtSet_Secure_Vault", Context.MODE_PRIVATE)
        // A token that is already set is kept. The stored token is used only when none is set.
        if (NetworkConfigManager.authToken == null) NetworkConfigManager.authToken = prefs.getString("access_token", null)
        currentUserId = prefs.getInt("user_id", -1)
        // Published globally before any request in this activity is made.
        NetworkConfigManager.currentUserId = currentUserId
        findViewById<TextView>(R.id.tvHeaderTitle).text = "Стрекоза — ${prefs.getString("username", "")}"

        etFeedPostText = findViewById(R.id.etFeedPostText)
        etFeedPollQuestion = findViewById(R.id.etFeedPollQuestion)
        btnFeedPublish = findViewById(R.id.btnFeedPublish)
        layoutFeedPollContainer = findViewById(R.id.layoutFeedPollContainer)
        layoutFeedPollOptionsList = findViewById(R.id.layoutFeedPollOptionsList)
        tvFeedAttachStatus = findViewById(R.id.tvFeedAttachStatus)

        // Author taps open the profile by author_name, or by an empty name when it is null. Post
        // taps open the single-post dialog.
        postsAdapter = PostsAdapter(feedPosts, currentUserId, lifecycleScope, { openProfile(it.author_name ?: "") }) { openPost(it.post_id) }
        rvFeed = findViewById(R.id.rvFeed)
        rvFeed.layoutManager = LinearLayoutManager(this)
        rvFeed.adapter = postsAdapter
        rvFeed.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Fires on every scroll event once the list is at the bottom. The loading and
                // has-more checks in loadFeed turn the repeated calls into no-ops.
                if (!recyclerView.canScrollVertically(1)) loadFeed(currentFeedType, false, false)
            }
        })
        // Each tab reset restarts paging and scrolls to the top. If a page of the previous tab is
        // still loading, the generation check drops it.
        findViewById<Button>(R.id.btnFeedTabAll).setOnClickListener { loadFeed("all", true, true) }
        findViewById<Button>(R.id.btnFeedTabFriends).setOnClickListener { loadFeed("friends", true, true) }
        findViewById<Button>(R.id.btnFeedTabCommunities).setOnClickListener { loadFeed("communities", true, true) }

        findViewById<Button>(R.id.btnFeedAttachPhoto).setOnClickListener { pickFeedPhotos.launch("image/*") }
        findViewById<Button>(R.id.btnFeedAttachAudio).setOnClickListener {
            // The helper receives selectedFeedAudioIds, and the lambda refreshes the attachment
            // counter.
            AudioPickerHelper.show(this, lifecycleScope, selectedFeedAudioIds) { updateFeedAttachStatus() }
        }
        findViewById<Button>(R.id.btnFeedTogglePoll).setOnClickListener {
            // The visibility set here decides whether publishFromComposer reads and sends the poll
            // at all.
            layoutFeedPollContainer.visibility = if (layoutFeedPollContainer.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        findViewById<Button>(R.id.btnAddFeedPollOption).setOnClickListener { addPollOptionInput(layoutFeedPollOptionsList) }
        btnFeedPublish.setOnClickListener { publishFromComposer() }
        // The poll always starts with two empty option inputs.
        initFeedPollOptions()
        updateFeedAttachStatus()
        // Loads the first page of the all feed, the initial value of currentFeedType.
        loadFeed(currentFeedType, true, true)
        setUpSections(prefs.getString("username", "") ?: "")
    }

    /**
     * For example, showSection(R.id.rvDialogs) shows the dialogs list and hides the other five
     * containers.
     */
    private fun showSection(id: Int) = sections.forEach { findViewById<View>(it).visibility = if (it == id) View.VISIBLE else View.GONE }

    /**
     * Finds a RecyclerView and gives it a vertical LinearLayoutManager. Its adapter is set later
     * by each section.
     */
    private fun list(id: Int) = findViewById<RecyclerView>(id).apply { layoutManager = LinearLayoutManager(this@DialogsActivity) }

    private fun setUpSections(username: String) {
        rvFriends = list(R.id.rvFriends)
        rvNotifications = list(R.id.rvNotifications)
        rvCommunities = list(R.id.rvCommunities)
        val rvLeaderboard = list(R.id.rvLeaderboard)
        btnSubmitCreateComm = findViewById(R.id.btnSubmitCreateComm)
        findViewById<Button>(R.id.btnOpenDrawer).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START)
        }
        findViewById<Button>(R.id.btnNavFeed).setOnClickListener { showSection(R.id.layoutFeedContainer) }
        val rvDialogs = list(R.id.rvDialogs)
        findViewById<Button>(R.id.btnNavMessages).setOnClickListener {
            showSection(R.id.rvDialogs)
            lifecycleScope.launch {
                try {
                    // Dialogs are fetched again every time the section opens. The private key read
                    // from preferences may be null and is passed to DialogsAdapter as is.
                    val dialogs = withContext(Dispatchers.IO) { loadDialogsList() }
                    val myKey = getSharedPreferences("ArtSet_Secure_Vault", Context.MODE_PRIVATE).getString("private_key", null)
                    rvDialogs.adapter = DialogsAdapter(dialogs, myKey) { openChat(it.user_id, it.public_id, it.username) }
                } catch (e: Exception) {
                    Toast.makeText(this@DialogsActivity, e.message ?: "Ошибка загрузки диалогов", Toast.LENGTH_SHORT).show()
                }
            }
        }
        findViewById<Button>(R.id.btnNavFriends).setOnClickListener { showSection(R.id.layoutFriendsContainer); showFriends() }
        findViewById<Button>(R.id.btnSubTabAccepted).setOnClickListener { showFriends() }
        findViewById<Button>(R.id.btnSubTabIncoming).setOnClickListener { showFriendRequests(true) }
        findViewById<Button>(R.id.btnSubTabOutgoing).setOnClickListener { showFriendRequests(false) }

        rvNotifications.adapter = RowsAdapter(notifications, R.layout.item_notification) { v, n ->
            v.findViewById<TextView>(R.id.tvNotifIcon).text = when (n.type) { "like" -> "❤"; "comment" -> "💬"; else -> "👥" }
            v.findViewById<TextView>(R.id.tvNotifText).text = n.text
            v.findViewById<TextView>(R.id.tvNotifTime).text = DateTimeUtils.formatPostDateTime(n.created_at)
            v.findViewById<TextView>(R.id.tvNotifUnreadDot).text = if (n.is_read) "" else "●"
            val postId = n.target_id
            // A tap opens a post only for like or comment notifications that carry a target_id.
            // Other types do nothing.
            v.setOnClickListener { if ((n.type == "like" || n.type == "comment") && postId != null) openPost(postId) }
        }
        rvNotifications.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Pages from scrolling never mark notifications read. Only the page loaded when
                // the section opens does.
                if (!recyclerView.canScrollVertically(1)) loadNotificationsPage(markRead = false)
            }
        })
        findViewById<Button>(R.id.btnNavNotifications).setOnClickListener {
            showSection(R.id.layoutNotificationsContainer)
            // Opening the section clears the list and paging state before loading the first page,
            // so entries are never duplicated across visits.
            notifOffset = 0
            notifHasMore = true
            notifications.clear()
            loadNotificationsPage(markRead = true)
        }
        findViewById<Button>(R.id.btnMarkAllNotifsRead).setOnClickListener {
            lifecycleScope.launch {
                try {
                    val res = withContext(Dispatchers.IO) { markAllNotificationsAsRead() }
                    // Only the notifications loaded so far are flipped locally, and only after the
                    // server call succeeds.
                    notifications.forEach { it.is_read = true }
                    rvNotifications.adapter?.notifyDataSetChanged()
                    Toast.makeText(this@DialogsActivity, res.message, Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(this@DialogsActivity, e.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // One listener shared by the section button and the refresh button, so both show the
        // section and fetch the leaderboard again.
        val loadLeaderboard = View.OnClickListener {
            showSection(R.id.layoutLeaderboardContainer)
            lifecycleScope.launch {
                try {
                    val top = withContext(Dispatchers.IO) { fetchLeaderboard() }
                    rvLeaderboard.adapter = LeaderboardAdapter(top.top_users, currentUserId) { openProfile(it.username) }
                } catch (e: Exception) {
                    Toast.makeText(this@DialogsActivity, e.message ?: "Ошибка рейтинга", Toast.LENGTH_SHORT).show()
                }
            }
        }
        findViewById<Button>(R.id.btnNavLeaderboard).setOnClickListener(loadLeaderboard)
        findViewById<Button>(R.id.btnRefreshLeaderboard).setOnClickListener(loadLeaderboard)

        findViewById<Button>(R.id.btnNavCommunities).setOnClickListener { showSection(R.id.layoutCommunitiesContainer); switchCommTab(0) }
        findViewById<Button>(R.id.btnCommTabMy).setOnClickListener { switchCommTab(0) }
        findViewById<Button>(R.id.btnCommTabAll).setOnClickListener { switchCommTab(1) }
        findViewById<Button>(R.id.btnCommTabCreate).setOnClickListener { switchCommTab(2) }
        findViewById<Button>(R.id.btnDoCommSearch).setOnClickListener { switchCommTab(1) }
        btnSubmitCreateComm.setOnClickListener {
            // Disabled on tap. Nothing in this listener enables it again.
            btnSubmitCreateComm.isEnabled = false
            lifecycleScope.launch {
                createNewCommunity(this@DialogsActivity,
                    findViewById<EditText>(R.id.etNewCommName).text.toString().trim(),
                    findViewById<EditText>(R.id.etNewCommLink).text.toString().trim(),
                    findViewById<EditText>(R.id.etNewCommDesc).text.toString().trim(),
                    findViewById<CheckBox>(R.id.cbOnlyAdminsPost).isChecked)
            }
        }

        findViewById<TextView>(R.id.tvDrawerUsername).text = username
        // The lambda builds an OpenRadioExplorerClickListener from the views and dialog of the
        // explorer window.
        findViewById<View>(R.id.layoutDrawerRadioWidget).setOnClickListener { openRadioExplorerWindow { tv, empty, rv, dialog -> OpenRadioExplorerClickListener(this, tv, empty, rv, dialog) } }
        findViewById<Button>(R.id.btnSaveStatus).setOnClickListener {
            val status = findViewById<EditText>(R.id.etNewStatus).text.toString().trim()
            lifecycleScope.launch {
                try {
                    val res = withContext(Dispatchers.IO) { saveStatusRequest(status) }
                    // The drawer text changes only after the save request succeeds. On failure it
                    // keeps the old status.
                    findViewById<TextView>(R.id.tvDrawerStatus).text = status
                    Toast.makeText(this@DialogsActivity, res.message, Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(this@DialogsActivity, e.message ?: "Ошибка сохранения статуса", Toast.LENGTH_SHORT).show()
                }
            }
        }
        findViewById<Button>(R.id.btnNavMusic).setOnClickListener { startActivity(Intent(this, AudioActivity::class.java)) }
        findViewById<Button>(R.id.btnNavClippy).setOnClickListener { ClippyDialog.show(this, NetworkConfigManager.api) }
        findViewById<Button>(R.id.btnDrawerProfile).setOnClickListener { openProfile(username) }
        findViewById<Button>(R.id.btnDrawerDonate).setOnClickListener { DonateDialog.show(this) }
        syncMyProfileVisuals(this)
        lifecycleScope.launch {
            try {
                // Fills both the drawer status and the edit field from the profile. Any failure is
                // ignored and leaves them unchanged.
                val status = withContext(Dispatchers.IO) { NetworkConfigManager.api.getProfile(username, currentUserId, 1, 0) }.status ?: ""
                findViewById<TextView>(R.id.tvDrawerStatus).text = status
                findViewById<EditText>(R.id.etNewStatus).setText(status)
            } catch (_: Exception) { }
        }
        lifecycleScope.launch {
            try {
                // A failed fetch is ignored, so currentLiveRadios stays as it was and the widget
                // is not redrawn.
                currentLiveRadios = withContext(Dispatchers.IO) { fetchFreshRadios() }
                updateRadioDrawerUI()
            } catch (_: Exception) { }
        }
    }

    private fun showFriends() {
        // Set before the request so that a tab switch during loading makes the result below be
        // ignored.
        shownFriendsTab = 0
        lifecycleScope.launch {
            try {
                val friends = withContext(Dispatchers.IO) { fetchFriends() }
                if (shownFriendsTab == 0) rvFriends.adapter = RowsAdapter(friends, R.layout.item_friend) { v, u ->
                    v.findViewById<TextView>(R.id.tvUsername).text = u.username
                    Glide.with(v).load(NetworkConfigManager.getSafeAvatarUrl(u.avatar_url)).into(v.findViewById<ImageView>(R.id.ivAvatar))
                    v.findViewById<Button>(R.id.btnChat).setOnClickListener { openChat(u.user_id, u.public_id, u.username) }
                    v.setOnClickListener { openProfile(u.username) }
                }
            } catch (e: Exception) {
                Toast.makeText(this@DialogsActivity, e.message ?: "Ошибка загрузки друзей", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** The adapter's buttons follow the list it was built for, so each list gets its own. */
    private fun showFriendRequests(isIncoming: Boolean) {
        shownFriendsTab = if (isIncoming) 1 else 2
        // answer turns a suspend call into a row click handler. The handler runs the call off the
        // main thread, shows the result or the error, and reloads the same list either way.
        val answer = { call: suspend (Int) -> BaseResponse ->
            { user: UserPreviewDto ->
                lifecycleScope.launch {
                    try {
                        val res = withContext(Dispatchers.IO) { call(user.user_id) }
                        Toast.makeText(this@DialogsActivity, res.message, Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(this@DialogsActivity, e.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
                    }
                    loadFriendRequests(isIncoming)
                }
                // The handler type returns Unit, so the Job returned by launch is discarded.
                Unit
            }
        }
        // Starts with an empty list. loadFriendRequests fills the requests for the chosen
        // direction.
        friendRequestsAdapter = FriendRequestsAdapter(emptyList(), isIncoming,
            answer { acceptFriendRequestCall(it) }, answer { removeFriendRequest(it) })
        rvFriends.adapter = friendRequestsAdapter
        lifecycleScope.launch { loadFriendRequests(isIncoming) }
    }

    private fun loadNotificationsPage(markRead: Boolean) {
        // Skips the call while a page is in flight or after a short page. A reset from the section
        // button clears notifHasMore first.
        if (notifLoading || !notifHasMore) return
        notifLoading = true
        lifecycleScope.launch {
            try {
                val page = withContext(Dispatchers.IO) { fetchNotifications() }
                notifications.addAll(page)
                notifOffset += page.size
                // A page of 30 or more means more may follow. For example, 30 items keep paging
                // on, while 12 items stop it.
                notifHasMore = page.size >= 30
                rvNotifications.adapter?.notifyDataSetChanged()
                // The empty view reflects the whole loaded list, not just this page.
                findViewById<View>(R.id.tvEmptyNotifs).visibility = if (notifications.isEmpty()) View.VISIBLE else View.GONE
                // Marking happens only after the first page is shown. If it throws, the same error
                // toast appears.
                if (markRead) withContext(Dispatchers.IO) { markNotificationsReadSafely() }
            } catch (e: Exception) {
                Toast.makeText(this@DialogsActivity, e.message ?: "Ошибка уведомлений", Toast.LENGTH_SHORT).show()
            } finally {
                // Always cleared, so a failed page does not block later attempts.
                notifLoading = false
            }
        }
    }

    /** 0: my communities, 1: all (with search), 2: the create form. */
    fun switchCommTab(tab: Int) {
        // Tab 1 shows the search box, tab 2 shows the create form and hides the list, and tab 0
        // shows only the list.
        findViewById<View>(R.id.layoutCommSearchBox).visibility = if (tab == 1) View.VISIBLE else View.GONE
        findViewById<View>(R.id.layoutCreateCommForm).visibility = if (tab == 2) View.VISIBLE else View.GONE
        rvCommunities.visibility = if (tab == 2) View.GONE else View.VISIBLE
        shownCommTab = tab
        // The create tab loads nothing.
        if (tab == 2) return
        // The query is read on the main thread before the coroutine starts. Tab 0 ignores it.
        val query = findViewById<EditText>(R.id.etCommSearch).text.toString().trim()
        lifecycleScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { if (tab == 0) fetchMyCommunities() else loadAllCommunities(query) }
                // A result for a tab the user has already left is dropped, so it does not replace
                // the newer tab's list.
                if (shownCommTab == tab) rvCommunities.adapter = RowsAdapter(list, R.layout.item_community) { v, c ->
                    v.findViewById<TextView>(R.id.tvCommName).text = c.name
                    v.findViewById<TextView>(R.id.tvCommDesc).text = c.description ?: ""
                    v.setOnClickListener { openCommunity(c.id, c.short_link) }
                }
            } catch (e: Exception) {
                Toast.makeText(this@DialogsActivity, e.message ?: "Ошибка загрузки сообществ", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Forwards to showLiveStations on the given activity, which need not be this instance.
     */
    fun updateRadioExplorerList(tvStatusCount: TextView, layoutEmpty: LinearLayout, rv: RecyclerView, dialog: Dialog,
                                activity: DialogsActivity, list: List<RadioLiveNowItemDto>) =
        activity.showLiveStations(tvStatusCount, layoutEmpty, rv, dialog, list)

    /** One post in a dialog (from a notification about it, or a feed row's date). */
    fun openPost(postId: Int) = SinglePostDialog.show(this, lifecycleScope, postId, currentUserId,
        { openProfile(it.author_name ?: "") }) { }

    /**
     * Passes the target through the TARGET_USERNAME extra.
     */
    private fun openProfile(username: String) =
        startActivity(Intent(this, ProfileActivity::class.java).putExtra("TARGET_USERNAME", username))

    fun openChat(partnerId: Int, partnerPublicId: String?, partnerName: String) {
        // The public id may be null and is passed through as is.
        startActivity(Intent(this, ChatActivity::class.java).putExtra("PARTNER_ID", partnerId)
            .putExtra("PARTNER_PUBLIC_ID", partnerPublicId).putExtra("PARTNER_NAME", partnerName))
    }

    private fun openCommunity(id: Int, shortLink: String) {
        // Passes the id and short link as COMMUNITY_ID and SHORT_LINK extras.
        startActivity(Intent(this, CommunityActivity::class.java).putExtra("COMMUNITY_ID", id).putExtra("SHORT_LINK", shortLink))
    }

    /**
     * Shows the first live station, or passes null when the list is empty.
     */
    fun updateRadioDrawerUI() = showRadioWidget(findViewById(R.id.tvDrawerRadioLiveBadge), findViewById(R.id.tvDrawerRadioStationName),
        findViewById(R.id.tvDrawerRadioTrack), findViewById(R.id.tvDrawerRadioListeners), currentLiveRadios.firstOrNull())

    /** The drawer's avatar, shop frame and background, after the shop's assets are synced. */
    fun loadVisualAssets() {
        // The avatar comes from preferences and is shown right away, before any store sync.
        val avatar = getSharedPreferences("ArtSet_Secure_Vault", Context.MODE_PRIVATE).getString("avatar_url", null)
        Glide.with(this).load(NetworkConfigManager.getSafeAvatarUrl(avatar)).into(findViewById<ImageView>(R.id.ivDrawerAvatar))
        // The frame and background come from a fresh getStoreItems call made inside the callback
        // passed to startAutoSync. A failure leaves the drawer as it was.
        StoreCacheManager.startAutoSync(this, lifecycleScope) {
            lifecycleScope.launch {
                try {
                    val store = withContext(Dispatchers.IO) { NetworkConfigManager.api.getStoreItems() }
                    StoreCacheManager.applyFrameToAvatar(this@DialogsActivity, findViewById(R.id.ivDrawerAvatarFrame),
                        store.profile_frame, findViewById(R.id.layoutDrawerAvatarContainer))
                    StoreCacheManager.applyBackground(this@DialogsActivity, findViewById(R.id.ivDrawerBg), store.profile_bg)
                } catch (_: Exception) { }
            }
        }
    }

    companion object {
        fun launchRadioExplorerRefresh(activity: DialogsActivity, textView: TextView, layout: LinearLayout,
                                      recyclerView: RecyclerView, dialog: Dialog, view: View) {
            // Runs in the given activity's lifecycleScope, so it is cancelled together with that
            // activity.
            activity.lifecycleScope.launch { activity.openRadioExplorerDialog(textView, layout, recyclerView, dialog) }
        }
    }

    /** reset starts the type over from its first page; otherwise the next page is appended. */
    fun loadFeed(type: String, reset: Boolean, scrollToTop: Boolean) {
        // A reset always goes ahead, even while another load is running. The older request is then
        // ignored through the generation check.
        if (reset) {
            feedGeneration++
            feedOffset = 0
            feedHasMore = true
        } else if (feedLoading || !feedHasMore) {
            return
        }
        // Updated only for requests that actually start, so the scroll listener pages the type
        // that was requested last.
        currentFeedType = type
        feedLoading = true
        val generation = feedGeneration
        // The generation and offset are captured now, so the response is applied to the request it
        // belongs to.
        val offset = feedOffset
        lifecycleScope.launch {
            try {
                // The package-qualified name picks the top-level loadFeed rather than this member
                // of the same name.
                val page = withContext(Dispatchers.IO) { com.elnono.popitka2.loadFeed(type, offset) }
                if (generation != feedGeneration) return@launch
                // The old list stays on screen until the reset's first page arrives. Then the list
                // and the expanded-post ids are cleared together.
                if (reset) {
                    feedPosts.clear()
                    postsAdapter.expandedPostIds.clear()
                }
                feedPosts.addAll(page.feed)
                // For example, offset 20 plus a 20-post page gives 40. Page size 20 is also the
                // threshold for feedHasMore.
                feedOffset = offset + page.feed.size
                feedHasMore = page.feed.size >= 20
                postsAdapter.notifyDataSetChanged()
                if (scrollToTop) rvFeed.scrollToPosition(0)
            } catch (e: Exception) {
                Toast.makeText(this@DialogsActivity, e.message ?: "Ошибка загрузки ленты", Toast.LENGTH_SHORT).show()
            } finally {
                // Only the current generation clears the flag. Otherwise a stale request would
                // clear the loading flag of the newer one.
                if (generation == feedGeneration) feedLoading = false
            }
        }
    }

    fun initFeedPollOptions() {
        // Clears every existing option input before adding the two fresh ones.
        layoutFeedPollOptionsList.removeAllViews()
        repeat(2) { addPollOptionInput(layoutFeedPollOptionsList) }
    }

    fun updateFeedAttachStatus() {
        // For example, 2 photos and 1 audio give "📷 2  🎵 1". With nothing selected, the text is
        // empty.
        tvFeedAttachStatus.text = listOfNotNull(
            selectedFeedPhotoUris.size.takeIf { it > 0 }?.let { "📷 $it" },
            selectedFeedAudioIds.size.takeIf { it > 0 }?.let { "🎵 $it" },
        ).joinToString("  ")
    }

    private fun publishFromComposer() {
        val text = etFeedPostText.text.toString().trim()
        // The poll fields are cleared on each publish and filled only when the poll panel is
        // visible, so a hidden poll is never sent.
        attachedFeedPollOptions.clear()
        attachedFeedPollQuestion = null
        if (layoutFeedPollContainer.visibility == View.VISIBLE) {
            attachedFeedPollQuestion = etFeedPollQuestion.text.toString().trim()
            attachedFeedPollOptions.addAll(readPollOptions(layoutFeedPollOptionsList))
        }
        // Disabled and relabelled before the request. This method does not restore it.
        btnFeedPublish.isEnabled = false
        btnFeedPublish.text = "Публикация..."
        lifecycleScope.launch {
            // A missing poll is sent as an empty question. The options go as a copy made by
            // toList.
            publishFeedPost(text, this@DialogsActivity, attachedFeedPollQuestion ?: "", attachedFeedPollOptions.toList())
        }
    }
}
