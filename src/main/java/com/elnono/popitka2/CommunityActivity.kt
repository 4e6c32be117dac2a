/*
 * Builds a community's page around cData, the last loaded CommunityViewDto. loadCommunityDetails
 * fills the header, the admin controls and the first wall page, and each other tab loads its data
 * when its button is pressed, while showTab keeps one of four panels visible. The wall pages on
 * scrolling, with currentWallOffset counting the posts held. The player service is bound, not
 * started, and plays the radio dialog's stream; the radio chat is kept in a field, so it lasts
 * between dialog openings. A new intent rereads the id and reloads in place.
 */
package com.elnono.popitka2

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A community's page: header, wall with the post box, guestbook, playlist and the admins'
 * settings. Opened with COMMUNITY_ID and SHORT_LINK (the short link, or the id, finds it).
 */
class CommunityActivity : AppCompatActivity() {

    /**
     * -1 when the intent has none; replaced by the loaded community's id.
     */
    var communityId = -1
    /**
     * Falls back to the id as text, and is replaced by the server's value after a load.
     */
    var shortLink = ""
    /**
     * Count of wall posts held: reset to the first page's size on each details load and raised by
     * each later page.
     */
    var currentWallOffset = 0
    var playerService: AudioPlayerService? = null
    /**
     * Null until the first successful load; the settings button and wall paging do nothing without
     * it.
     */
    private var cData: CommunityViewDto? = null
    private val wallPosts = mutableListOf<PostDto>()
    private lateinit var wallAdapter: PostsAdapter
    /**
     * wallHasMore stops paging after a short page; wallLoading keeps scroll events from starting a
     * second fetch.
     */
    private var wallHasMore = true
    private var wallLoading = false

    lateinit var etCommPostInput: EditText
    lateinit var etCommPollQuestion: EditText
    lateinit var btnCommPublishPost: Button
    lateinit var layoutCommPollContainer: View
    private lateinit var layoutCommPollOptionsList: LinearLayout
    /**
     * Rebuilt on each publish press from the poll panel, and left null when the panel is hidden.
     */
    var attachedPollQuestion: String? = null
    val attachedPollOptions = mutableListOf<String>()
    /**
     * Photos pile up across picker runs; each pick adds to the list and never replaces it.
     */
    val selectedPhotoUris = mutableListOf<Uri>()
    /**
     * Handed to AudioPickerHelper, whose completion refreshes the attachment status.
     */
    val selectedAudioIds = mutableListOf<Int>()
    /**
     * Cleared each time the settings dialog opens, so a pick applies only to that dialog's save.
     */
    private var chosenCommAvatarUri: Uri? = null
    /**
     * The open settings dialog's label, so the avatar picker's result can be shown there.
     */
    private var tvAvatarStatus: TextView? = null

    private val pickPhotos = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        selectedPhotoUris.addAll(uris)
        updateAttachStatus()
    }
    private val pickAvatar = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The status label exists only once the settings dialog has been opened; before that
            // the update is skipped.
            chosenCommAvatarUri = uri
            tvAvatarStatus?.text = "Выбран новый аватар"
        }
    }
    private val pickRadioTrack = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) lifecycleScope.launch { uploadRadioTrack(uri) }
    }
    /**
     * The last radio playlist reply, kept when the studio tab loads.
     */
    private var radioInfo: RadioPlaylistResponseDto? = null
    /**
     * Shared by every radio dialog opened on this screen and passed to reloadRadioChat when one
     * opens.
     */
    private val radioChatMessages = mutableListOf<RadioChatMessageDto>()

    private val playerConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Only stores the service; the radio dialog looks it up when it opens.
            playerService = (binder as? AudioPlayerService.LocalBinder)?.getService()
        }
        override fun onServiceDisconnected(name: ComponentName?) { playerService = null }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_community)
        // The intent is read first, so the id and short link are set before anything loads.
        readIntent(intent)
        etCommPostInput = findViewById(R.id.etCommPostInput)
        etCommPollQuestion = findViewById(R.id.etCommPollQuestion)
        btnCommPublishPost = findViewById(R.id.btnCommPublishPost)
        layoutCommPollContainer = findViewById(R.id.layoutCommPollContainer)
        layoutCommPollOptionsList = findViewById(R.id.layoutCommPollOptionsList)

        // The adapter works over wallPosts, and paging adds to that list.
        wallAdapter = PostsAdapter(wallPosts, NetworkConfigManager.currentUserId, lifecycleScope)
        findViewById<RecyclerView>(R.id.rvCommWall).apply {
            layoutManager = LinearLayoutManager(this@CommunityActivity)
            adapter = wallAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // At the bottom of the wall; loadMoreWall's guards drop the repeated calls.
                    if (!recyclerView.canScrollVertically(1)) loadMoreWall()
                }
            })
        }
        // These two lists get their adapters only when their tabs load.
        listOf(R.id.rvGuestbook, R.id.rvCommPlaylist).forEach {
            findViewById<RecyclerView>(it).layoutManager = LinearLayoutManager(this)
        }
        findViewById<Button>(R.id.btnCommBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnCommTabWall).setOnClickListener { showTab(R.id.layoutCommActionsBox) }
        findViewById<Button>(R.id.btnCommTabGuestbook).setOnClickListener { showGuestbook() }
        findViewById<Button>(R.id.btnCommTabPlaylist).setOnClickListener { showPlaylist() }
        // Does nothing until the details have loaded.
        findViewById<Button>(R.id.btnCommSettings).setOnClickListener { cData?.let { openAdminSettings(it) } }
        // Shows the studio panel and reloads it on every press.
        findViewById<Button>(R.id.btnCommTabRadio).setOnClickListener { showTab(R.id.layoutCommRadioStudioBox); loadRadioStudioTab() }
        findViewById<Button>(R.id.btnCommLiveBadge).setOnClickListener { openRadioPlayer() }
        findViewById<Button>(R.id.btnRadioPickAndUploadFile).setOnClickListener { pickRadioTrack.launch("audio/*") }
        findViewById<RecyclerView>(R.id.rvCommRadioPlaylist).layoutManager = LinearLayoutManager(this)

        findViewById<Button>(R.id.btnCommAttachPhoto).setOnClickListener { pickPhotos.launch("image/*") }
        findViewById<Button>(R.id.btnCommAttachAudio).setOnClickListener {
            AudioPickerHelper.show(this, lifecycleScope, selectedAudioIds) { updateAttachStatus() }
        }
        findViewById<Button>(R.id.btnCommTogglePoll).setOnClickListener {
            // Toggles the poll panel; publishing reads the poll only while the panel is visible.
            layoutCommPollContainer.visibility = if (layoutCommPollContainer.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        findViewById<Button>(R.id.btnAddCommPollOption).setOnClickListener { addPollOptionInput(layoutCommPollOptionsList) }
        btnCommPublishPost.setOnClickListener {
            // Poll fields are reset first, so a hidden panel publishes no poll, then filled from
            // the panel's inputs.
            attachedPollQuestion = null
            attachedPollOptions.clear()
            if (layoutCommPollContainer.visibility == View.VISIBLE) {
                attachedPollQuestion = etCommPollQuestion.text.toString().trim()
                attachedPollOptions.addAll(readPollOptions(layoutCommPollOptionsList))
            }
            // Disabled at once, so a second press cannot publish again while this one runs.
            btnCommPublishPost.isEnabled = false
            btnCommPublishPost.text = "Публикация..."
            lifecycleScope.launch {
                // A missing question is sent as an empty string, and the options as a snapshot.
                publishCommunityPost(etCommPostInput.text.toString().trim(), attachedPollQuestion ?: "", attachedPollOptions.toList())
            }
        }
        // The poll editor starts with two empty option inputs.
        initPollOptions()
        updateAttachStatus()
        // The binding creates the service if needed; this screen never starts it, so it lasts only
        // as long as some binding or start keeps it alive.
        bindService(Intent(this, AudioPlayerService::class.java), playerConnection, Context.BIND_AUTO_CREATE)
        // With EXTRA_OPEN_RADIO, the radio player opens once the details are in.
        loadCommunityDetails(intent.getBooleanExtra("EXTRA_OPEN_RADIO", false))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls see the new one.
        setIntent(intent)
        readIntent(intent)
        loadCommunityDetails(intent.getBooleanExtra("EXTRA_OPEN_RADIO", false))
    }

    override fun onDestroy() {
        unbindService(playerConnection)
        super.onDestroy()
    }

    private fun readIntent(intent: Intent) {
        communityId = intent.getIntExtra("COMMUNITY_ID", -1)
        // Without SHORT_LINK the id is used as text, e.g. 42 gives "42".
        shortLink = intent.getStringExtra("SHORT_LINK") ?: communityId.toString()
    }

    /**
     * Shows only the panel with the given id among the four; e.g. the guestbook id hides the wall
     * box, the playlist and the radio studio.
     */
    private fun showTab(id: Int) = listOf(R.id.layoutCommActionsBox, R.id.rvGuestbook, R.id.rvCommPlaylist, R.id.layoutCommRadioStudioBox)
        .forEach { findViewById<View>(it).visibility = if (it == id) View.VISIBLE else View.GONE }

    fun initPollOptions() {
        layoutCommPollOptionsList.removeAllViews()
        // Clears old inputs, then adds two fresh option fields.
        repeat(2) { addPollOptionInput(layoutCommPollOptionsList) }
    }

    fun updateAttachStatus() {
        // e.g. 3 photos and no audio give "📷 3"; 3 photos and 2 tracks give "📷 3  🎵 2"; with
        // nothing attached the label is empty.
        findViewById<TextView>(R.id.tvCommAttachStatus).text = listOfNotNull(
            selectedPhotoUris.size.takeIf { it > 0 }?.let { "📷 $it" },
            selectedAudioIds.size.takeIf { it > 0 }?.let { "🎵 $it" },
        ).joinToString("  ")
    }

    /** The header, the admins' controls and the first page of the wall; then the radio player, if asked for. */
    fun loadCommunityDetails(openRadio: Boolean = false) {
        lifecycleScope.launch {
            try {
                // Runs on IO; a failure shows one toast and leaves the page as it was.
                val data = withContext(Dispatchers.IO) { loadCommunityDetailsData(this@CommunityActivity) }
                cData = data
                // The id and short link are replaced with the server's values for the calls that
                // follow.
                communityId = data.id
                shortLink = data.short_link
                findViewById<TextView>(R.id.tvCommTitleBar).text = data.name
                findViewById<TextView>(R.id.tvCommNameView).text = data.name
                findViewById<TextView>(R.id.tvCommDescView).text = data.description ?: ""
                findViewById<TextView>(R.id.tvCommStatusView).text = data.status ?: ""
                findViewById<TextView>(R.id.tvCommSubscribersCount).text = "👥 ${data.subscribers_count}"
                Glide.with(this@CommunityActivity).load(NetworkConfigManager.getSafeCommunityAvatarUrl(data.avatar_path))
                    .into(findViewById<ImageView>(R.id.ivCommAvatarView))
                // The class background is used when set; otherwise the custom one is used.
                StoreCacheManager.applyBackground(this@CommunityActivity, findViewById(R.id.ivCommBackground),
                    data.custom_bg_class ?: data.custom_bg)
                // The settings button appears only for users with admin rights.
                findViewById<View>(R.id.btnCommSettings).visibility = if (data.hasAdminRights()) View.VISIBLE else View.GONE
                // The posting box is shown unless only admins may post and the user is not one; a
                // null setting counts as open.
                findViewById<View>(R.id.layoutCommPostCreationBox).visibility =
                    if (data.only_admins_post != true || data.hasAdminRights()) View.VISIBLE else View.GONE
                wallPosts.clear()
                wallPosts.addAll(data.posts.orEmpty())
                // Paging continues after the posts that came with the details.
                currentWallOffset = wallPosts.size
                // Set again on each reload, so paging resumes after an earlier end.
                wallHasMore = true
                wallAdapter.notifyDataSetChanged()
                if (openRadio) openRadioPlayer()
            } catch (e: Exception) {
                Toast.makeText(this@CommunityActivity, e.message ?: "Сообщество не найдено", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadMoreWall() {
        // Skips while a page is loading, after the last page, and before the details exist.
        if (wallLoading || !wallHasMore || cData == null) return
        wallLoading = true
        lifecycleScope.launch {
            try {
                val page = withContext(Dispatchers.IO) { loadMoreWallPosts(this@CommunityActivity) }.posts
                wallPosts.addAll(page)
                currentWallOffset += page.size
                // A page of fewer than 20 posts is taken as the last; e.g. 20 keeps paging and 13
                // stops it.
                wallHasMore = page.size >= 20
                wallAdapter.notifyDataSetChanged()
            } catch (e: Exception) {
                Toast.makeText(this@CommunityActivity, e.message ?: "Ошибка загрузки стены", Toast.LENGTH_SHORT).show()
            } finally {
                wallLoading = false
            }
        }
    }

    private fun showGuestbook() {
        showTab(R.id.rvGuestbook)
        lifecycleScope.launch {
            try {
                val entries = withContext(Dispatchers.IO) { loadGuestbookEntries(this@CommunityActivity) }
                // A new adapter is made each time the tab opens.
                findViewById<RecyclerView>(R.id.rvGuestbook).adapter = GbAdapter(entries)
            } catch (e: Exception) {
                Toast.makeText(this@CommunityActivity, e.message ?: "Ошибка гостевой", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showPlaylist() {
        showTab(R.id.rvCommPlaylist)
        lifecycleScope.launch {
            try {
                val tracks = withContext(Dispatchers.IO) { loadPlaylistTracks(this@CommunityActivity) }
                // Each row carries its index, so a tap starts the playlist at that track.
                findViewById<RecyclerView>(R.id.rvCommPlaylist).adapter = RowsAdapter(tracks.withIndex().toList(), R.layout.item_post_audio_track) { v, (index, track) ->
                    v.findViewById<TextView>(R.id.tvTrackTitle).text = track.title
                    // The add and download buttons of the shared row layout are hidden here.
                    v.findViewById<TextView>(R.id.tvTrackArtist).text = track.artist
                    v.findViewById<View>(R.id.btnTrackAddToMy).visibility = View.GONE
                    v.findViewById<View>(R.id.btnRetroDownload).visibility = View.GONE
                    v.findViewById<Button>(R.id.btnTrackPlay).setOnClickListener {
                        // Starts on IO with the whole list and the tapped index.
                        lifecycleScope.launch(Dispatchers.IO) { startPlayingPlaylist(this@CommunityActivity, tracks, index) }
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(this@CommunityActivity, e.message ?: "Ошибка плейлиста", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun openAdminSettings(data: CommunityViewDto) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_community_admin)
        val main = dialog.findViewById<View>(R.id.layoutCommTabMainContent)
        val skin = dialog.findViewById<View>(R.id.layoutCommTabSkinContent)
        // The fields start from the loaded values.
        val etName = dialog.findViewById<EditText>(R.id.etCommAdminName).apply { setText(data.name) }
        val etDesc = dialog.findViewById<EditText>(R.id.etCommAdminDesc).apply { setText(data.description ?: "") }
        val etStatus = dialog.findViewById<EditText>(R.id.etCommAdminStatus).apply { setText(data.status ?: "") }
        val etLink = dialog.findViewById<EditText>(R.id.etCommAdminLink).apply { setText(data.short_link) }
        val cbOnlyAdmins = dialog.findViewById<CheckBox>(R.id.cbCommAdminOnlyAdmins).apply { isChecked = data.only_admins_post == true }
        val themes = listOf("luna_blue", "olive_green", "silver")
        val spTheme = dialog.findViewById<Spinner>(R.id.spCommAdminTheme)
        spTheme.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, themes)
        // A theme that is not listed, or is null, gives indexOf -1, which is raised to 0 so the
        // first theme is selected.
        spTheme.setSelection(themes.indexOf(data.theme_id).coerceAtLeast(0))
        // A freshly opened dialog starts with no avatar change.
        chosenCommAvatarUri = null
        tvAvatarStatus = dialog.findViewById(R.id.tvCommAdminAvatarStatus)
        dialog.findViewById<Button>(R.id.btnCommAdminPickAvatar).setOnClickListener { pickAvatar.launch("image/*") }
        dialog.findViewById<Button>(R.id.btnCommAdminDialogClose).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btnCommAdminTabMain).setOnClickListener { main.visibility = View.VISIBLE; skin.visibility = View.GONE }
        val btnSaveMain = dialog.findViewById<Button>(R.id.btnCommAdminSaveMain)
        btnSaveMain.setOnClickListener {
            btnSaveMain.isEnabled = false
            lifecycleScope.launch {
                // Sends the edited fields, the chosen theme, any new avatar, and the dialog and
                // button for the outcome.
                saveCommunitySettings(etName.text.toString().trim(), etDesc.text.toString().trim(), cbOnlyAdmins.isChecked,
                    spTheme.selectedItem as String, chosenCommAvatarUri, dialog, btnSaveMain,
                    etStatus.text.toString().trim(), etLink.text.toString().trim(), data)
            }
        }
        // Written by the background rows' click handlers and read when save is pressed; null if no
        // row was tapped.
        var selectedBgItemId: String? = null
        val btnSaveBg = dialog.findViewById<Button>(R.id.btnCommAdminSaveBg)
        btnSaveBg.setOnClickListener {
            btnSaveBg.isEnabled = false
            // Applies the chosen background; the button is disabled first against repeated
            // presses.
            lifecycleScope.launch { applyCommunityBackground(dialog, btnSaveBg, selectedBgItemId, data) }
        }
        dialog.findViewById<Button>(R.id.btnCommAdminTabSkin).setOnClickListener {
            main.visibility = View.GONE
            skin.visibility = View.VISIBLE
            val list = dialog.findViewById<LinearLayout>(R.id.layoutCommBackgroundsList)
            lifecycleScope.launch {
                try {
                    // Fetched each time the skin tab opens; the list is cleared first, so repeated
                    // opens do not stack rows.
                    val backgrounds = withContext(Dispatchers.IO) { fetchCommunityBackgrounds() }
                    list.removeAllViews()
                    backgrounds.items.forEach { item ->
                        list.addView(TextView(this@CommunityActivity).apply {
                            // The current background gets a check mark; a missing name falls back
                            // to the item id.
                            text = (if (item.item_id == backgrounds.current) "✔ " else "") + (item.name ?: item.item_id)
                            setPadding(8, 8, 8, 8)
                            setOnClickListener {
                                selectedBgItemId = item.item_id
                                // Clears every row's highlight before marking this one, so one row
                                // is highlighted at a time.
                                for (i in 0 until list.childCount) list.getChildAt(i).setBackgroundColor(0)
                                setBackgroundColor(getColor(R.color.xp_selection))
                            }
                        })
                    }
                } catch (e: Exception) {
                    Toast.makeText(this@CommunityActivity, e.message ?: "Ошибка загрузки фонов", Toast.LENGTH_SHORT).show()
                }
            }
        }
        dialog.show()
    }

    /** The radio studio: the broadcast's playlist, uploads and removal for managers, the live state. */
    fun loadRadioStudioTab() {
        lifecycleScope.launch {
            try {
                val info = withContext(Dispatchers.IO) { loadRadioPlaylistInfo(this@CommunityActivity) }
                radioInfo = info
                // Only managers see the upload section.
                findViewById<View>(R.id.layoutRadioUploadTrackSection).visibility = if (info.can_manage) View.VISIBLE else View.GONE
                findViewById<RecyclerView>(R.id.rvCommRadioPlaylist).adapter = RowsAdapter(info.tracks, R.layout.item_post_audio_track) { v, item ->
                    v.findViewById<TextView>(R.id.tvTrackTitle).text = item.title
                    v.findViewById<TextView>(R.id.tvTrackArtist).text = item.artist
                    v.findViewById<View>(R.id.btnTrackPlay).visibility = View.GONE
                    v.findViewById<View>(R.id.btnRetroDownload).visibility = View.GONE
                    v.findViewById<Button>(R.id.btnTrackAddToMy).apply {
                        // The row's add button becomes a remove button, shown to managers only.
                        text = "✕"
                        visibility = if (info.can_manage) View.VISIBLE else View.GONE
                        setOnClickListener { lifecycleScope.launch { removeRadioTrack(item) } }
                    }
                }
                // Fetched after the playlist; a failure in either call shows the same toast.
                val state = withContext(Dispatchers.IO) { checkRadioBroadcastStatus(this@CommunityActivity) }
                findViewById<TextView>(R.id.tvRadioLiveBadge).text = if (state.live) "● В ЭФИРЕ: ${state.title ?: ""}" else "Эфир не идёт"
                // The live badge button appears only while a broadcast is on.
                findViewById<View>(R.id.btnCommLiveBadge).visibility = if (state.live) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                Toast.makeText(this@CommunityActivity, e.message ?: "Ошибка радио", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private suspend fun uploadRadioTrack(uri: Uri) {
        try {
            // The whole file is read into memory on IO; a URI that cannot be opened ends with an
            // error toast.
            val bytes = withContext(Dispatchers.IO) { contentResolver.openInputStream(uri)?.use { it.readBytes() } }
                ?: throw IllegalStateException("Не удалось прочитать файл")
            val title = findViewById<EditText>(R.id.etRadioUploadTitle).text.toString().trim()
            val artist = findViewById<EditText>(R.id.etRadioUploadArtist).text.toString().trim()
            // Sent with a timestamped .mp3 name and no media type.
            val filePart = MultipartBody.Part.createFormData("file", "radio_${System.currentTimeMillis()}.mp3", bytes.toRequestBody(null))
            val res = withContext(Dispatchers.IO) {
                // Title and artist come from the studio's inputs as text parts.
                executeUploadCommunityRadioTrack(this@CommunityActivity, NetworkConfigManager.createPartFromString(title),
                    NetworkConfigManager.createPartFromString(artist), filePart)
            }
            Toast.makeText(this, res.message, Toast.LENGTH_SHORT).show()
            // The studio is reloaded after an upload, so the new track shows up.
            loadRadioStudioTab()
        } catch (e: Exception) {
            Toast.makeText(this, e.message ?: "Ошибка загрузки", Toast.LENGTH_SHORT).show()
        }
    }

    /** The live radio player: listening through the player service, the listeners and the chat. */
    private fun openRadioPlayer() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_radio_player)
        // The community's name, or a fixed station name when no details have loaded.
        val stationName = cData?.name ?: "Стрекоза FM"
        dialog.findViewById<TextView>(R.id.tvRadioTitleBar).text = "📻 $stationName"
        val tvTrack = dialog.findViewById<TextView>(R.id.tvRadioTrackTitle)
        val tvListeners = dialog.findViewById<TextView>(R.id.tvRadioListenersCount)
        val rvChat = dialog.findViewById<RecyclerView>(R.id.rvRadioChatList)
        // Works over the shared chat list, so earlier messages show again.
        val chatAdapter = RadioChatAdapter(radioChatMessages)
        rvChat.layoutManager = LinearLayoutManager(this)
        rvChat.adapter = chatAdapter
        // Writes events into this dialog's views; the events it does not use are left empty.
        val listener = object : DragonflyRadioManager.RadioEventListener {
            override fun onRadioState(state: RadioStateDto) {
                tvTrack.text = state.track?.let { "${it.artist} — ${it.title}" } ?: "Эфир не идёт"
                dialog.findViewById<TextView>(R.id.tvRadioHostName).text = state.host?.name ?: ""
                tvListeners.text = "👂 ${state.listeners}"
            }
            override fun onListenersUpdated(count: Int) { tvListeners.text = "👂 $count" }
            override fun onChatMessage(message: RadioChatMessageDto) {
                // Appends the message and scrolls to it.
                radioChatMessages.add(message)
                chatAdapter.notifyItemInserted(radioChatMessages.size - 1)
                rvChat.scrollToPosition(radioChatMessages.size - 1)
            }
            override fun onPlaylistChanged() {}
            override fun onVoiceStart(speakerName: String) {}
            override fun onVoiceEnd() {}
            override fun onVoiceClip(clip: RadioVoiceDto) {}
            override fun onConnectionStatusChanged(isConnected: Boolean) {}
            override fun onError(errorText: String) { Toast.makeText(this@CommunityActivity, errorText, Toast.LENGTH_SHORT).show() }
        }
        // Still connected to this station: the reopened player follows it at once.
        playerService?.takeIf { it.isRadioBroadcastMode && it.radioCommunityId == communityId }?.let { service ->
            service.radioEventListener = listener
            // The stored state and listener count are replayed into the dialog.
            service.currentRadioState?.let { listener.onRadioState(it) }
            listener.onListenersUpdated(service.radioListenersCount)
        }
        dialog.findViewById<Button>(R.id.btnRadioConnectAudio).setOnClickListener {
            val service = playerService ?: return@setOnClickListener
            // The listener is installed before startRadioMode, so events from the new connection
            // reach this dialog.
            service.radioEventListener = listener
            service.startRadioMode(communityId, stationName)
        }
        // Leaves the broadcast through the service, if one is bound.
        dialog.findViewById<Button>(R.id.btnRadioDisconnect).setOnClickListener { playerService?.stopRadioMode() }
        dialog.findViewById<android.widget.SeekBar>(R.id.sbRadioVolume).setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            // Progress is divided by 100, e.g. 35 gives 0.35; nothing happens without the service.
            override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) { playerService?.setRadioVolume(progress / 100f) }
            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
        })
        dialog.findViewById<Button>(R.id.btnRadioHostStop).apply {
            // Only admins see the host stop button.
            visibility = if (cData?.hasAdminRights() == true) View.VISIBLE else View.GONE
            setOnClickListener { lifecycleScope.launch { stopRadioAndDismiss(this@CommunityActivity, dialog) } }
        }
        val chatBox = dialog.findViewById<View>(R.id.layoutRadioChatContainer)
        dialog.findViewById<Button>(R.id.btnRadioToggleChat).setOnClickListener {
            chatBox.visibility = if (chatBox.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        val etChat = dialog.findViewById<EditText>(R.id.etRadioChatInput)
        dialog.findViewById<Button>(R.id.btnRadioSendChat).setOnClickListener {
            val text = etChat.text.toString().trim()
            // Chat goes through the service's radio manager; with blank text or no manager, the
            // input is kept.
            val manager = playerService?.radioManager
            if (text.isNotEmpty() && manager != null) {
                manager.sendChat(text)
                etChat.setText("")
            }
        }
        dialog.findViewById<Button>(R.id.btnRadioClose).setOnClickListener { dialog.dismiss() }
        // Detaches only while this dialog's listener is still installed, so a newer dialog's
        // listener is left alone.
        dialog.setOnDismissListener { if (playerService?.radioEventListener === listener) playerService?.radioEventListener = null }
        dialog.show()
        // The chat history loads after the dialog is shown.
        lifecycleScope.launch { reloadRadioChat(this@CommunityActivity, radioChatMessages, chatAdapter, rvChat) }
    }
}
