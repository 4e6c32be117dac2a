/*
 * Shows one user's profile and, when it is the signed-in user's own, a settings dialog. onCreate
 * first reads the signed-in id and name from private preferences and takes the target name from
 * the intent. It then wires the wall list and the drawer, and starts three independent coroutines:
 * the drawer avatar, the profile itself and the live radio list. loadProfileData fills the header,
 * chooses between the own-profile and friend-action controls, and resets the wall. After that,
 * scrolling to the bottom pages the wall through loadMoreWall, guarded by wallLoading and
 * wallHasMore; network calls run on Dispatchers.IO inside lifecycleScope.
 */
package com.elnono.popitka2

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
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

/** The profile's radio explorer refresh (OpenProfileRadioExplorerClickListener). */
internal fun launchRadioExplorerRefresh(activity: ProfileActivity, textView: TextView, layout: LinearLayout,
                                       recyclerView: RecyclerView, dialog: Dialog, view: View) {
    // Runs the refresh in the activity's lifecycleScope, so it is cancelled when the activity is
    // destroyed.
    activity.lifecycleScope.launch { activity.refreshRadioExplorer(textView, layout, recyclerView, dialog) }
}

/**
 * A user's profile (TARGET_USERNAME): header, friend actions, the wall, and for one's own profile
 * the account settings (username, avatar, privacy, password with both private keys re-wrapped).
 */
class ProfileActivity : AppCompatActivity() {

    /**
     * Profile to show; equals myUsername when the intent carries no TARGET_USERNAME.
     */
    var targetUsername = ""
    /**
     * Stays -1 until loadProfileData succeeds, and loadMoreWall refuses to page while it is
     * negative.
     */
    var targetUserId = -1
    /**
     * Stays -1 when the preferences hold no user_id.
     */
    var currentUserId = -1
    var myUsername = ""
    /**
     * Number of wall posts loaded so far: set to the first page's size, then advanced by each
     * further page.
     */
    var currentWallOffset = 0
    /**
     * Empty until the live radio fetch in onCreate succeeds; the drawer widget shows only its
     * first entry.
     */
    var currentLiveRadios: List<RadioLiveNowItemDto> = emptyList()
    var tvDrawerUsernameProfile: TextView? = null
    var tvProfileUsername: TextView? = null
    var tvProfileTitleBar: TextView? = null
    /**
     * Backing list shared with wallAdapter: it is changed in place and followed by
     * notifyDataSetChanged, never replaced.
     */
    private val wallPosts = mutableListOf<PostDto>()
    private lateinit var wallAdapter: PostsAdapter
    /**
     * False until a loaded page has at least 20 posts; any shorter page ends paging.
     */
    private var wallHasMore = false
    /**
     * True while a page request is in flight, so repeated bottom-of-list scroll events start only
     * one request.
     */
    private var wallLoading = false
    /**
     * A field, so a picture chosen in an earlier settings dialog can still be uploaded after the
     * dialog is reopened.
     */
    private var chosenAvatarUri: Uri? = null
    /**
     * Set by each openSettings call; the picker callback draws the chosen image into it.
     */
    private var avatarPreview: ImageView? = null
    /**
     * The order here gives the spinner positions, and each spinner's selected item is one of these
     * strings.
     */
    private val privacyValues = arrayOf("all", "friends", "nobody")

    /**
     * Registered in a field initializer, before the activity starts, as the result API requires; a
     * cancelled pick returns null and keeps the previous choice.
     */
    private val pickAvatar = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            chosenAvatarUri = uri
            avatarPreview?.let { Glide.with(this).load(uri).into(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        val prefs = getSharedPreferences("ArtSet_Secure_Vault", Context.MODE_PRIVATE)
        currentUserId = prefs.getInt("user_id", -1)
        myUsername = prefs.getString("username", "") ?: ""
        targetUsername = intent.getStringExtra("TARGET_USERNAME") ?: myUsername
        tvDrawerUsernameProfile = findViewById(R.id.tvDrawerUsernameProfile)
        tvProfileUsername = findViewById(R.id.tvProfileUsername)
        tvProfileTitleBar = findViewById(R.id.tvProfileTitleBar)

        wallAdapter = PostsAdapter(wallPosts, currentUserId, lifecycleScope)
        findViewById<RecyclerView>(R.id.rvProfileWall).apply {
            layoutManager = LinearLayoutManager(this@ProfileActivity)
            adapter = wallAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // canScrollVertically(1) is false once the list is at its bottom, so this
                    // fires on every scroll event there; loadMoreWall's guards drop the extra
                    // calls.
                    if (!recyclerView.canScrollVertically(1)) loadMoreWall()
                }
            })
        }
        findViewById<Button>(R.id.btnOpenProfileDrawer).setOnClickListener {
            findViewById<DrawerLayout>(R.id.profileDrawerLayout).openDrawer(GravityCompat.START)
        }
        findViewById<Button>(R.id.btnProfileSettings).setOnClickListener { openSettings() }
        // The explorer's refresh button gets a listener built for this activity, so the window can
        // be refilled later.
        findViewById<View>(R.id.layoutDrawerRadioWidgetProfile).setOnClickListener { openRadioExplorerWindow { tv, empty, rv, dialog -> OpenProfileRadioExplorerClickListener(this, tv, empty, rv, dialog) } }
        loadMyDrawerVisuals()
        loadProfileData()
        // A failure is ignored: currentLiveRadios stays empty and the drawer widget keeps its
        // layout defaults.
        lifecycleScope.launch {
            try {
                currentLiveRadios = withContext(Dispatchers.IO) { fetchLiveRadios() }
                updateRadioDrawerUI()
            } catch (_: Exception) { }
        }
    }

    fun loadMyDrawerVisuals() {
        // The name is shown before the request, so the drawer has text even when the request
        // fails.
        tvDrawerUsernameProfile?.text = myUsername
        lifecycleScope.launch {
            try {
                // Fetches the signed-in user's own profile, not the target's, for the drawer
                // avatar and frame.
                val me = withContext(Dispatchers.IO) { NetworkConfigManager.api.getProfile(myUsername, currentUserId, 1, 0) }
                Glide.with(this@ProfileActivity).load(NetworkConfigManager.getSafeAvatarUrl(me.avatar_url))
                    .into(findViewById<ImageView>(R.id.ivDrawerAvatarProfile))
                StoreCacheManager.applyFrameToAvatar(this@ProfileActivity, findViewById(R.id.ivDrawerAvatarFrameProfile),
                    me.profile_frame_class, findViewById(R.id.layoutDrawerAvatarContainerProfile))
            } catch (_: Exception) { }
        }
    }

    /** The header, the friend actions and the wall's first page. */
    fun loadProfileData() {
        lifecycleScope.launch {
            try {
                val profile = withContext(Dispatchers.IO) { fetchProfileData() }
                // Recorded before any view is filled, so loadMoreWall can page this user's wall
                // from here on.
                targetUserId = profile.user_id
                // Ownership is decided by id, not by name: for example, user_id 7 with
                // currentUserId 7 shows the settings button and hides the friend buttons.
                val isMine = profile.user_id == currentUserId
                tvProfileUsername?.text = profile.username
                tvProfileTitleBar?.text = "C:\\Dragonfly\\Users\\${profile.username}"
                findViewById<TextView>(R.id.tvProfileStatus).text = profile.status ?: ""
                findViewById<TextView>(R.id.tvProfileRatingBadge).text = "★ ${profile.rating ?: 0.0}"
                // Only an explicit true counts as online; null and false both show offline.
                findViewById<TextView>(R.id.tvProfileOnlineStatus).text = if (profile.is_online == true) "● В сети" else "Не в сети"
                Glide.with(this@ProfileActivity).load(NetworkConfigManager.getSafeAvatarUrl(profile.avatar_url))
                    .into(findViewById<ImageView>(R.id.ivProfileAvatar))
                StoreCacheManager.applyFrameToAvatar(this@ProfileActivity, findViewById(R.id.ivProfileFrame),
                    profile.profile_frame_class, findViewById(R.id.layoutProfileAvatarContainer))
                findViewById<View>(R.id.btnProfileSettings).visibility = if (isMine) View.VISIBLE else View.GONE
                findViewById<View>(R.id.layoutProfileActionsButtons).visibility = if (isMine) View.GONE else View.VISIBLE
                if (!isMine) bindFriendActions(profile)
                // Replaces the wall rather than appending to it, so calling loadProfileData again,
                // as a friend action does, restarts paging from the first page.
                wallPosts.clear()
                wallPosts.addAll(profile.posts.orEmpty())
                currentWallOffset = wallPosts.size
                // For example, a first page of 20 posts leaves paging on, while 12 posts treat the
                // wall as complete.
                wallHasMore = wallPosts.size >= 20
                wallAdapter.notifyDataSetChanged()
            } catch (e: Exception) {
                // Any failure, including a missing profile, shows the exception message or a
                // fallback text, and the views keep what they had.
                Toast.makeText(this@ProfileActivity, e.message ?: "Профиль не найден", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun bindFriendActions(profile: ProfileResponseDto) {
        val btnFriend = findViewById<Button>(R.id.btnActionFriend)
        // Maps friendship_status to a button label and a deferred suspend call. "friends" and
        // "request_sent" both remove, and null or any other value offers a new request.
        val (label, action) = when (profile.friendship_status) {
            "friends" -> "✕ Удалить из друзей" to suspend { removeFriendRequest(profile.user_id) }
            "request_sent" -> "✕ Отменить заявку" to suspend { removeFriendRequest(profile.user_id) }
            "request_received" -> "✔ Принять заявку" to suspend { acceptFriendRequestCall(profile.user_id) }
            else -> "➕ Добавить в друзья" to suspend { sendFriendRequest(profile.user_id) }
        }
        btnFriend.text = label
        btnFriend.setOnClickListener {
            lifecycleScope.launch {
                try {
                    // The chosen call runs on IO only when the button is tapped.
                    val res = withContext(Dispatchers.IO) { action() }
                    Toast.makeText(this@ProfileActivity, res.message, Toast.LENGTH_SHORT).show()
                    // Reloads the whole profile so the label and action match the new status; this
                    // also resets the wall.
                    loadProfileData()
                } catch (e: Exception) {
                    Toast.makeText(this@ProfileActivity, e.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Opens a chat with the partner's numeric id, public id and name as extras.
        findViewById<Button>(R.id.btnActionMessage).setOnClickListener {
            startActivity(Intent(this, ChatActivity::class.java).putExtra("PARTNER_ID", profile.user_id)
                .putExtra("PARTNER_PUBLIC_ID", profile.public_id).putExtra("PARTNER_NAME", profile.username))
        }
    }

    private fun loadMoreWall() {
        // Skips the request when a page is already loading, when the last page was short, or when
        // the profile id is not known yet.
        if (wallLoading || !wallHasMore || targetUserId < 0) return
        // Set synchronously before the launch, so scroll events that arrive before the coroutine
        // starts are ignored.
        wallLoading = true
        lifecycleScope.launch {
            try {
                val page = withContext(Dispatchers.IO) { fetchUserWall() }.posts
                wallPosts.addAll(page)
                // For example, offset 20 plus a page of 20 gives 40, and wallHasMore stays true.
                currentWallOffset += page.size
                wallHasMore = page.size >= 20
                wallAdapter.notifyDataSetChanged()
            } catch (e: Exception) {
                // On failure wallHasMore is unchanged, so the next scroll to the bottom retries.
                Toast.makeText(this@ProfileActivity, e.message ?: "Ошибка загрузки стены", Toast.LENGTH_SHORT).show()
            } finally {
                // Cleared in finally so that a failed request does not block paging from then on.
                wallLoading = false
            }
        }
    }

    /**
     * Builds a new dialog on each call; showTab makes exactly one of the three tab containers
     * visible.
     */
    private fun openSettings() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_profile_settings)
        val tabs = listOf(R.id.layoutTabAccountContent, R.id.layoutTabPrivacyContent, R.id.layoutTabSecurityContent)
        fun showTab(id: Int) = tabs.forEach { dialog.findViewById<View>(it).visibility = if (it == id) View.VISIBLE else View.GONE }
        dialog.findViewById<Button>(R.id.btnTabAccount).setOnClickListener { showTab(R.id.layoutTabAccountContent) }
        dialog.findViewById<Button>(R.id.btnTabSecurity).setOnClickListener { showTab(R.id.layoutTabSecurityContent) }
        dialog.findViewById<Button>(R.id.btnProfileSettingsClose).setOnClickListener { dialog.dismiss() }

        // The spinners are in the order music, friends, communities, and the load and save calls
        // below index them in that order.
        val spinners = listOf(R.id.spPrivacyMusic, R.id.spPrivacyFriends, R.id.spPrivacyCommunities).map {
            dialog.findViewById<Spinner>(it).apply { adapter = ArrayAdapter(this@ProfileActivity, android.R.layout.simple_spinner_item, privacyValues) }
        }
        dialog.findViewById<Button>(R.id.btnTabPrivacy).setOnClickListener {
            showTab(R.id.layoutTabPrivacyContent)
            // The privacy settings are fetched each time this tab is opened, not when the dialog
            // opens.
            lifecycleScope.launch { loadPrivacySettings(spinners[0], privacyValues, spinners[1], spinners[2]) }
        }
        val btnSavePrivacy = dialog.findViewById<Button>(R.id.btnSaveSettingsPrivacy)
        btnSavePrivacy.setOnClickListener {
            // Disabled before the request so a second tap cannot save twice; the button is handed
            // to savePrivacySettings.
            btnSavePrivacy.isEnabled = false
            lifecycleScope.launch {
                // The casts hold because each spinner's adapter contains only privacyValues
                // strings.
                savePrivacySettings(btnSavePrivacy, spinners[0].selectedItem as String, spinners[1].selectedItem as String, spinners[2].selectedItem as String)
            }
        }

        val btnSaveUsername = dialog.findViewById<Button>(R.id.btnSaveSettingsUsername)
        btnSaveUsername.setOnClickListener {
            val clean = dialog.findViewById<EditText>(R.id.etSettingsUsername).text.toString().trim()
            // A blank or whitespace-only name is ignored without a message.
            if (clean.isEmpty()) return@setOnClickListener
            btnSaveUsername.isEnabled = false
            lifecycleScope.launch { saveUsername(clean, btnSaveUsername) }
        }
        // Points the picker callback at this dialog's preview; an image chosen in an earlier
        // dialog is not redrawn here.
        avatarPreview = dialog.findViewById(R.id.ivSettingsAvatarPreview)
        dialog.findViewById<Button>(R.id.btnPickAvatarFile).setOnClickListener { pickAvatar.launch("image/*") }
        val btnUploadAvatar = dialog.findViewById<Button>(R.id.btnUploadAvatarFile)
        btnUploadAvatar.setOnClickListener {
            // The upload does nothing until an image has been picked.
            val uri = chosenAvatarUri ?: return@setOnClickListener
            btnUploadAvatar.isEnabled = false
            lifecycleScope.launch { uploadAvatar(uri, btnUploadAvatar) }
        }

        val btnSavePass = dialog.findViewById<Button>(R.id.btnSaveSettingsPassword)
        btnSavePass.setOnClickListener {
            val etOld = dialog.findViewById<EditText>(R.id.etSettingsOldPass)
            val etNew = dialog.findViewById<EditText>(R.id.etSettingsNewPass)
            val etConfirm = dialog.findViewById<EditText>(R.id.etSettingsConfirmPass)
            val newP = etNew.text.toString()
            // Only the new password is checked here: it must be non-empty and equal to the
            // confirmation. The old password is passed on unchecked.
            if (newP.isEmpty() || newP != etConfirm.text.toString()) {
                Toast.makeText(this, "Новые пароли не совпадают", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Both stored private keys are read here, each defaulting to an empty string when
            // absent, and passed along with the new and old passwords.
            val prefs = getSharedPreferences("ArtSet_Secure_Vault", Context.MODE_PRIVATE)
            btnSavePass.isEnabled = false
            lifecycleScope.launch {
                submitPasswordChange(etOld, etNew, etConfirm, btnSavePass, prefs.getString("private_key", "") ?: "",
                    prefs.getString("signing_key", "") ?: "", newP, etOld.text.toString())
            }
        }
        dialog.show()
    }

    /**
     * Entry point for explorer refreshes; it delegates to showLiveStations.
     */
    fun updateRadioExplorerList(tvStatusCount: TextView, layoutEmpty: LinearLayout, rv: RecyclerView, dialog: Dialog,
                                list: List<RadioLiveNowItemDto>) = showLiveStations(tvStatusCount, layoutEmpty, rv, dialog, list)

    /**
     * Shows the first live station in the drawer, or the no-broadcast state when the list is
     * empty.
     */
    fun updateRadioDrawerUI() = showRadioWidget(findViewById(R.id.tvDrawerRadioLiveBadgeProfile),
        findViewById(R.id.tvDrawerRadioStationNameProfile), findViewById(R.id.tvDrawerRadioTrackProfile),
        findViewById(R.id.tvDrawerRadioListenersProfile), currentLiveRadios.firstOrNull())
}
