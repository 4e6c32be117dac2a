/*
 * Runs the music screen as four tabs over one list. switchTab records the mode and queues
 * loadTracksForMode behind the previous load. filterDisplayedList then narrows masterTrackList by
 * the search box into displayedTracks, which the adapter shows and playDisplayed hands to the
 * player. The player service is started, then bound; once connected, its callbacks repaint the
 * now-playing line and the play button, and onDestroy clears them before unbinding. The catalogue
 * grows by 50 items whenever it is scrolled to the bottom, and a drag in my music reorders the
 * list, and also the service's queue when that queue is the same list.
 */
package com.elnono.popitka2

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The music screen: the playing queue, my music (reordered by dragging), the catalogue (search,
 * paging) and offline copies; playback goes through the bound AudioPlayerService.
 */
class AudioActivity : AppCompatActivity() {

    /**
     * The tab shown. Only ALL_AUDIO pages by scrolling, has its paging reset by switchTab, and
     * marks a played list as catalogue.
     */
    enum class TabMode { CURRENT, MY_AUDIO, ALL_AUDIO, OFFLINE }

    /**
     * Null until the binding connects and again after a disconnect; each player button goes
     * through it null-safely, so a press before the connection does nothing.
     */
    var playerService: AudioPlayerService? = null
    /**
     * The current tab's full list, handed to the adapter when it is created; the drag callback and
     * catalogue paging change this same instance in place.
     */
    val masterTrackList = mutableListOf<AudioTrackDto>()
    /**
     * What the adapter shows: the master list object itself while the filter is empty, otherwise a
     * filtered copy; tapped positions index into this list, not the master list.
     */
    private var displayedTracks: List<AudioTrackDto> = masterTrackList
    /**
     * The catalogue is fetched as one growing list: currentLimit is how many items were asked for,
     * and hasMoreItems turns false once a reply holds fewer than that.
     */
    var hasMoreItems = true
    var currentLimit = 50
    /**
     * The query last submitted with the search button, kept apart from the box's live text, which
     * only filters locally; emptying the box clears it.
     */
    var activeSearchQuery = ""
    var currentMode = TabMode.MY_AUDIO
    /**
     * Keeps scroll events that arrive during a fetch from starting a second one; it is reset in
     * finally, so a failed page does not block later ones.
     */
    private var loadingMore = false
    /**
     * The latest tab load; each new switchTab waits for it before starting its own.
     */
    private var loadJob: kotlinx.coroutines.Job? = null
    /**
     * Set by any move during a drag, so clearView saves the order once per drag and not when a row
     * is only touched.
     */
    private var orderChanged = false
    lateinit var adapter: AudioAdapter
    lateinit var cacheManager: AudioCacheManager
    lateinit var etSearchQuery: EditText
    lateinit var pbLoading: View
    private lateinit var rvAudioList: RecyclerView

    private val playerConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of any other type leaves playerService null and installs no callbacks.
            val service = (binder as? AudioPlayerService.LocalBinder)?.getService() ?: return
            playerService = service
            service.onTrackChanged = { track, _ -> showPlaying(track) }
            service.onPlaybackStateChanged = { playing -> findViewById<Button>(R.id.btnPlayPause).text = if (playing) "⏸" else "▶" }
            // While the queue tab is open, any queue change reloads that tab; the other tabs
            // ignore the change.
            service.onQueueChanged = { _, _ -> if (currentMode == TabMode.CURRENT) switchTab(TabMode.CURRENT) }
            // Fills the now-playing line at once instead of waiting for the next track-change
            // callback.
            showPlaying(service.getCurrentTrack())
        }
        override fun onServiceDisconnected(name: ComponentName?) { playerService = null }
    }

    /** Dragging a row of my music moves it; the new order is saved when the drag ends. */
    val reorderCallback = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        // Dragging is offered only in my music with an empty box, because onMove indexes
        // masterTrackList with adapter positions, which match only when nothing is filtered.
        override fun isLongPressDragEnabled() = currentMode == TabMode.MY_AUDIO && etSearchQuery.text.isBlank()
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val from = viewHolder.bindingAdapterPosition
            val to = target.bindingAdapterPosition
            // A holder that is being laid out or removed reports NO_POSITION (-1), so the move is
            // refused.
            if (from < 0 || to < 0) return false
            val service = playerService
            // Compared before the list changes: only when the service's queue has the same ids in
            // the same order is the same move applied to it.
            val isPlayingQueue = service != null && service.currentPlaylist.map { it.id } == masterTrackList.map { it.id }
            // removeAt then add shifts the rows in between; e.g. moving from 1 to 3 in [A,B,C,D,E]
            // gives [A,C,D,B,E].
            masterTrackList.add(to, masterTrackList.removeAt(from))
            adapter.notifyItemMoved(from, to)
            if (isPlayingQueue) service?.moveTrackInQueue(from, to)
            orderChanged = true
            return true
        }
        // No swipe directions are given to SimpleCallback, so swiping is off and this has nothing
        // to do.
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            // Runs when the drag ends; the ids are copied on the main thread before the background
            // save, so later edits to the list do not reach the request.
            if (!orderChanged) return
            orderChanged = false
            val ids = masterTrackList.map { it.id }
            lifecycleScope.launch {
                try {
                    val res = withContext(Dispatchers.IO) { saveMyAudioOrderRequest(ids) }
                    Toast.makeText(this@AudioActivity, res.message, Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(this@AudioActivity, e.message ?: "Ошибка сохранения порядка", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio)
        cacheManager = AudioCacheManager(this)
        etSearchQuery = findViewById(R.id.etSearchQuery)
        pbLoading = findViewById(R.id.pbAudioLoading)
        // A row tap plays from that displayed position, the second callback goes to
        // saveOrRemoveOffline, and the trailing one adds the track to the user's library.
        adapter = AudioAdapter(masterTrackList, cacheManager, { pos -> playDisplayed(pos) }, { track -> saveOrRemoveOffline(track) }) { track ->
            lifecycleScope.launch {
                try {
                    val res = withContext(Dispatchers.IO) { addTrackToMyLibraryResponse(track) }
                    // Falls back to a default text when the reply has no message.
                    Toast.makeText(this@AudioActivity, res.message ?: "Добавлено", Toast.LENGTH_SHORT).show()
                    // The tab shown now is reloaded, in turn with the other loads.
                    switchTab(currentMode)
                } catch (e: Exception) {
                    Toast.makeText(this@AudioActivity, e.message ?: "Ошибка добавления", Toast.LENGTH_SHORT).show()
                }
            }
        }
        rvAudioList = findViewById(R.id.rvAudioList)
        rvAudioList.layoutManager = LinearLayoutManager(this)
        rvAudioList.adapter = adapter
        // Hooks in the drag handling above; isLongPressDragEnabled decides when it is active.
        ItemTouchHelper(reorderCallback).attachToRecyclerView(rvAudioList)
        rvAudioList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // When canScrollVertically(1) is false the bottom has been reached;
                // loadMoreCatalogue's own flag absorbs the many scroll events that follow.
                if (currentMode == TabMode.ALL_AUDIO && hasMoreItems && !recyclerView.canScrollVertically(1)) loadMoreCatalogue()
            }
        })
        // Each tab button reloads its tab on every press, including the tab already open.
        mapOf(R.id.tabCurrent to TabMode.CURRENT, R.id.tabMy to TabMode.MY_AUDIO, R.id.tabAll to TabMode.ALL_AUDIO,
            R.id.tabOffline to TabMode.OFFLINE).forEach { (id, mode) -> findViewById<Button>(id).setOnClickListener { switchTab(mode) } }
        etSearchQuery.doAfterTextChanged {
            // An emptied box ends the server search too.
            if (it.isNullOrBlank() && activeSearchQuery.isNotEmpty()) {
                activeSearchQuery = ""
                if (currentMode == TabMode.ALL_AUDIO) switchTab(TabMode.ALL_AUDIO)
            }
            // Every edit re-filters locally, case-insensitively, on title or artist; switchTab
            // above only queues its load, so this filters the list still shown.
            filterDisplayedList(it.toString().trim())
        }
        findViewById<Button>(R.id.btnSearchMusic).setOnClickListener {
            // The submitted text becomes the catalogue query, and the catalogue is reloaded from
            // its first 50 items.
            activeSearchQuery = etSearchQuery.text.toString().trim()
            switchTab(TabMode.ALL_AUDIO)
        }
        findViewById<Button>(R.id.btnPlayPause).setOnClickListener { playerService?.togglePlayPause() }
        findViewById<Button>(R.id.btnNext).setOnClickListener { playerService?.playNext() }
        findViewById<Button>(R.id.btnPrev).setOnClickListener { playerService?.playPrevious() }
        findViewById<Button>(R.id.btnShuffle).setOnClickListener {
            // The service is told whether the catalogue is open; the label changes only once the
            // service is bound and returns the new state.
            val on = playerService?.toggleShuffle(currentMode == TabMode.ALL_AUDIO) ?: return@setOnClickListener
            findViewById<Button>(R.id.btnShuffle).text = if (on) "🔀✔" else "🔀"
        }
        findViewById<Button>(R.id.btnRepeat).setOnClickListener {
            // toggleRepeat returns the new mode, and the label follows it: OFF, ALL or ONE.
            val mode = playerService?.toggleRepeat() ?: return@setOnClickListener
            findViewById<Button>(R.id.btnRepeat).text = when (mode) {
                AudioPlayerService.RepeatMode.OFF -> "🔁"
                AudioPlayerService.RepeatMode.ALL -> "🔁✔"
                AudioPlayerService.RepeatMode.ONE -> "🔂"
            }
        }
        findViewById<Button>(R.id.btnOpenUpload).setOnClickListener {
            DeviceAudioPickerBottomSheet.newInstance().apply {
                // A finished upload reloads my music, switching to it from any other tab.
                onUploadCompleted = { switchTab(TabMode.MY_AUDIO) }
            }.show(supportFragmentManager, DeviceAudioPickerBottomSheet.TAG)
        }
        val serviceIntent = Intent(this, AudioPlayerService::class.java)
        // Started before it is bound, so the service is a started service and is not ended by the
        // unbind in onDestroy.
        startService(serviceIntent)
        bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE)
        // My music is the first tab shown.
        switchTab(TabMode.MY_AUDIO)
    }

    override fun onDestroy() {
        // These callbacks touch this screen's views, so they are cleared before unbinding while
        // the service may keep running.
        playerService?.onTrackChanged = null
        playerService?.onPlaybackStateChanged = null
        playerService?.onQueueChanged = null
        unbindService(playerConnection)
        super.onDestroy()
    }

    private fun switchTab(mode: TabMode) {
        currentMode = mode
        // Only the catalogue resets paging: each visit asks for the first 50 items again.
        if (mode == TabMode.ALL_AUDIO) {
            currentLimit = 50
            hasMoreItems = true
        }
        pbLoading.visibility = View.VISIBLE
        // Loads run one after another, so the tab chosen last is the one shown.
        val previous = loadJob
        // previous is captured before loadJob is replaced, forming a chain; join returns even if
        // the earlier load failed or was cancelled, so the chain keeps going.
        loadJob = lifecycleScope.launch {
            previous?.join()
            loadTracksForMode(mode)
        }
    }

    private fun loadMoreCatalogue() {
        if (loadingMore) return
        loadingMore = true
        // Asks for 50 more than the last request, e.g. 100 after the first 50, and the reply
        // replaces the whole list rather than being appended.
        val nextLimit = currentLimit + 50
        val query = activeSearchQuery
        lifecycleScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { loadMoreAllAudioNewTracks(nextLimit) }
                // A page for a search that has since changed is dropped.
                if (query != activeSearchQuery) return@launch
                // currentLimit advances only for a reply that is used, so a failed or dropped page
                // is asked for again.
                currentLimit = nextLimit
                // Fewer items than asked for, e.g. 87 of 100, marks the end, and scrolling stops
                // requesting.
                hasMoreItems = list.size >= nextLimit
                masterTrackList.clear()
                masterTrackList.addAll(list)
                // Re-applies the box's text, so a local filter survives the reload.
                filterDisplayedList(etSearchQuery.text.toString().trim())
            } catch (e: Exception) {
                Toast.makeText(this@AudioActivity, e.message ?: "Ошибка загрузки", Toast.LENGTH_SHORT).show()
            } finally {
                loadingMore = false
            }
        }
    }

    /** Shows the tab's tracks whose title or artist contains the query (all of them when it is empty). */
    fun filterDisplayedList(query: String) {
        // Both sides are lower-cased, so the match ignores case; an empty query shows the master
        // list itself.
        val q = query.lowercase()
        displayedTracks = if (q.isEmpty()) masterTrackList
            else masterTrackList.filter { it.title.lowercase().contains(q) || it.artist.lowercase().contains(q) }
        adapter.setTracks(displayedTracks)
        findViewById<TextView>(R.id.tvMusicEmpty).visibility = if (displayedTracks.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Marks the playing track and scrolls to its row in the shown list; when that row is absent, a
     * tab switch jumps to the top and other calls leave the scroll alone.
     */
    fun scrollToPlayingTrack(isTabSwitch: Boolean) {
        val playing = playerService?.getCurrentTrack()
        adapter.setPlayingTrack(playing?.id)
        val index = displayedTracks.indexOfFirst { it.id == playing?.id }
        if (index >= 0) rvAudioList.scrollToPosition(index) else if (isTabSwitch) rvAudioList.scrollToPosition(0)
    }

    private fun showPlaying(track: AudioTrackDto?) {
        // With no track, a fixed title is shown instead.
        findViewById<TextView>(R.id.tvCurrentPlaying).text = track?.let { "▶ ${it.artist} — ${it.title}" } ?: "Windows Media Player"
        adapter.setPlayingTrack(track?.id)
    }

    private fun playDisplayed(position: Int) {
        val service = playerService ?: return
        // toList() hands over a copy, so later filtering or a tab change here does not alter the
        // queue; position indexes that copy.
        service.setPlaylist(displayedTracks.toList(), position, isCatalog = currentMode == TabMode.ALL_AUDIO)
    }

    /** Saving a track offline needs premium; a saved copy's button removes the copy. */
    private fun saveOrRemoveOffline(track: AudioTrackDto) {
        // Removing a saved copy needs no premium check; the offline tab is reloaded, and elsewhere
        // the rows are only redrawn.
        if (cacheManager.isTrackDownloaded(track.id)) {
            cacheManager.removeTrack(track.id)
            Toast.makeText(this, "Копия удалена", Toast.LENGTH_SHORT).show()
            if (currentMode == TabMode.OFFLINE) switchTab(TabMode.OFFLINE) else adapter.notifyDataSetChanged()
            return
        }
        // Without premium, the premium dialog opens and nothing is downloaded.
        if (!NetworkConfigManager.isPremiumUser(this)) {
            DonateDialog.showPremium(this, "audio_cache")
            return
        }
        lifecycleScope.launch {
            // The progress callback is empty; only the final result is reported, followed by a
            // redraw.
            val saved = cacheManager.downloadTrack(track) { }
            Toast.makeText(this@AudioActivity, if (saved) "💾 Сохранено для офлайна" else "Ошибка сохранения", Toast.LENGTH_SHORT).show()
            adapter.notifyDataSetChanged()
        }
    }
}
