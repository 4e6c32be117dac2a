/*
 * Drives the music screen and the player service through Robolectric, with tracks, users and
 * invoices seeded straight into StubServer.state before the screen is opened. setUp builds the
 * same fixture for every test: a fresh stub, a signed-up user anna whose id goes into me, her hub
 * activity, and a bound AudioPlayerService that tearDown destroys. Each test opens the music
 * screen from the hub, taps views, and then waits on a condition over the list adapter, the
 * service or the stub state rather than asserting straight after a click. Results are read back as
 * titles parsed from rows, the service queue and index, notification actions and the stub's stored
 * records.
 */
package com.elnono.popitka2

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.elnono.popitka2.stub.StubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The music screen and the player service, opened from the hub, against the stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class MusicTest {
    /**
     * Hub activity returned by sign-up; every test opens the music screen from here through
     * openMusic.
     */
    private lateinit var hub: DialogsActivity
    private lateinit var service: AudioPlayerService
    /**
     * Id of the signed-in user, read after sign-up; tracks seeded with this owner are the ones the
     * "my" tab lists.
     */
    private var me = 0
    /**
     * A getter, so each use reads StubServer.state as it is at that moment instead of keeping one
     * captured object.
     */
    private val state get() = StubServer.state

    @Before
    fun setUp() {
        // Runs before sign-up so that the user and all the data seeded later end up in the same
        // stub state.
        freshServer()
        hub = signUp("anna").openedHub()
        me = NetworkConfigManager.currentUserId
        // Bound after sign-in; tests read its queue, index, repeat mode and player directly
        // instead of through the UI.
        service = boundPlayerService()
    }

    @org.junit.After
    fun tearDown() = service.onDestroy()

    private fun openMusic(): AudioActivity {
        // The nav button starts AudioActivity, and startedActivity returns that started instance.
        hub.click(R.id.btnNavMusic)
        return startedActivity(hub)
    }

    private fun AudioActivity.list() = findViewById<RecyclerView>(R.id.rvAudioList)
    /**
     * Takes the second space-separated word of each row's text as the title, so a title containing
     * a space would be cut off; the seeded titles are all single words.
     */
    private fun AudioActivity.titles() = list().rowTexts().map { it.split(" ")[1] }

    @Test
    fun tabsListCurrentMineCatalogueWithPaging() {
        val boris = stubUser("boris")
        // 58 of boris's tracks plus 2 of mine make 60 in the catalogue, which is more than one
        // page of 50 but fewer than two.
        repeat(58) { state.addTrack(boris.id, "t$it", "b", ByteArray(4)) }
        state.addTrack(me, "m1", "a", ByteArray(4))
        state.addTrack(me, "m2", "a", ByteArray(4))
        val music = openMusic()
        waitFor("my music") { music.list().adapter?.itemCount == 2 }
        // m2 was added after m1 and is listed first.
        assertEquals(listOf("m2", "m1"), music.titles())

        music.click(R.id.tabAll)
        // The first catalogue page holds 50 of the 60 tracks.
        waitFor("first catalogue page") { music.list().adapter?.itemCount == 50 }
        // Scrolling to the last loaded row, index 49, brings the next page: the limit goes from 50
        // to 100, and because 60 is below 100, hasMoreItems becomes false.
        music.list().scrollToPosition(49)
        waitFor("more") { music.list().adapter?.itemCount == 60 && music.currentLimit == 100 }
        assertFalse(music.hasMoreItems)

        // Of t0 to t57, only t57 contains "t57", so one row remains.
        music.type(R.id.etSearchQuery, "t57")
        waitFor("filtered") { music.list().adapter?.itemCount == 1 }

        music.type(R.id.etSearchQuery, "")
        music.click(R.id.tabMy)
        waitFor("mine again") { music.list().adapter?.itemCount == 2 }
        // Row 1 is m1; tapping it plays the "my" list starting from that track.
        music.list().getChildAt(1).performClick()
        music.click(R.id.tabCurrent)
        // The current tab shows the whole queue that was set by the tap, in display order.
        waitFor("current queue") { music.titles() == listOf("m2", "m1") }
        // Label format: play mark, artist, dash, title.
        assertEquals("▶ a — m1", music.findViewById<TextView>(R.id.tvCurrentPlaying).text.toString())
    }

    @Test
    fun playingSetsTheQueueAndTheNotificationMovesOn() {
        // addTrack returns the stub track, so its ids can be compared with the service queue.
        val tracks = (1..3).map { state.addTrack(me, "s$it", "a", ByteArray(4)) }
        val music = openMusic()
        waitFor("my music") { music.list().adapter?.itemCount == 3 }
        music.list().getChildAt(0).performClick()
        // The queue is the list as displayed, newest first, which reverses the seeded order to s3,
        // s2, s1; the tapped first row gives index 0.
        assertEquals(tracks.reversed().map { it.id }, service.currentPlaylist.map { it.id })
        assertEquals(0, service.currentTrackIndex)

        val manager = shadowOf(service.getSystemService(NotificationManager::class.java))
        // Looks for a notification that has an action labelled "Следующий" (next).
        waitFor("notification") { manager.allNotifications.any { n -> n.actions?.any { it.title == "Следующий" } == true } }
        // Takes the latest notification that has actions and picks its single "next" action.
        val next = manager.allNotifications.last { it.actions != null }.actions.single { it.title == "Следующий" }
        next.actionIntent.send()
        // runStartedServices sits inside the condition so the service start produced by the
        // action's intent reaches this bound service instance on every poll.
        waitFor("next track") { runStartedServices(service); service.currentTrackIndex == 1 }
        // Moving from index 0 (s3) to index 1 gives s2.
        assertEquals("s2", service.getCurrentTrack()!!.title)

        music.click(R.id.btnRepeat)
        // One press of the screen's repeat button leaves the service in ALL.
        assertEquals(AudioPlayerService.RepeatMode.ALL, service.repeatMode)
    }

    @Test
    fun offlineCopyNeedsPremiumThenPlaysFromItsFile() {
        // Three known bytes let the saved file be compared byte for byte with what the stub holds.
        val track = state.addTrack(me, "песня", "группа", byteArrayOf(7, 7, 7))
        val music = openMusic()
        waitFor("my music") { music.list().adapter?.itemCount == 1 }
        music.list().getChildAt(0).findViewById<Button>(R.id.btnSaveOffline).performClick()
        // Without premium, the save button opens the premium dialog instead of downloading, which
        // the next assertion checks.
        val premium = ShadowDialog.getLatestDialog()
        assertEquals("🌟 Вечный Премиум — Стрекоза", premium.findViewById<TextView>(R.id.tvDonateDialogTitle).text.toString())
        assertFalse(music.cacheManager.isTrackDownloaded(track.id))

        premium.findViewById<android.widget.CheckBox>(R.id.cbDonateAccept).isChecked = true
        premium.findViewById<Button>(R.id.btnSubmitDonate).performClick()
        waitFor("invoice") { state.invoices.isNotEmpty() }
        // The stub now holds exactly one invoice; crediting it is what later makes the client
        // report premium.
        state.creditInvoice(state.invoices.keys.single())
        waitFor("premium") { NetworkConfigManager.isPremiumUser(music) }

        // The same button pressed again, now with premium, saves the copy.
        music.list().getChildAt(0).findViewById<Button>(R.id.btnSaveOffline).performClick()
        waitFor("saved") { music.cacheManager.isTrackDownloaded(track.id) }
        assertTrue(music.cacheManager.getLocalFile(track.id)!!.readBytes().contentEquals(byteArrayOf(7, 7, 7)))

        music.click(R.id.tabOffline)
        waitFor("offline tab") { music.currentMode == AudioActivity.TabMode.OFFLINE && music.titles() == listOf("песня") }
        music.list().getChildAt(0).performClick()
        // Played from the offline tab, the media item points at the local copy, so its URI scheme
        // is file.
        assertEquals("file", service.exoPlayer!!.currentMediaItem!!.localConfiguration!!.uri.scheme)
        settle()

        // On the offline tab the same button deletes the local copy, and the row leaves the list.
        music.list().getChildAt(0).findViewById<Button>(R.id.btnSaveOffline).performClick()
        waitFor("copy removed") { music.list().adapter?.itemCount == 0 }
        assertFalse(music.cacheManager.isTrackDownloaded(track.id))
    }

    @Test
    fun addedTrackShowsUnderMineAndAnEmptiedSearchShowsTheWholeCatalogue() {
        val boris = stubUser("boris")
        state.addTrack(boris.id, "хит", "b", ByteArray(4))
        state.addTrack(me, "моя", "a", ByteArray(4))
        val music = openMusic()
        waitFor("my music") { music.list().adapter?.itemCount == 1 }
        // No title contains "zzz", so the search empties masterTrackList and shows the empty
        // label.
        music.type(R.id.etSearchQuery, "zzz")
        music.click(R.id.btnSearchMusic)
        waitFor("nothing found") { music.masterTrackList.isEmpty() && music.findViewById<TextView>(R.id.tvMusicEmpty).visibility == android.view.View.VISIBLE }
        // Emptying the query without changing tabs shows the whole catalogue, not only my music.
        music.type(R.id.etSearchQuery, "")
        waitFor("whole catalogue") { music.list().adapter?.itemCount == 2 }
        // моя was added after хит, so it comes first.
        assertEquals(listOf("моя", "хит"), music.titles())

        // Row 1 is хит, boris's track; its add button copies it into my music.
        music.list().getChildAt(1).findViewById<Button>(R.id.btnAddTrack).performClick()
        music.click(R.id.tabMy)
        // The added track goes to the top of my music.
        waitFor("added") { latestToast() == "Аудиозапись добавлена в вашу музыку" && music.titles() == listOf("хит", "моя") }
        // Half a second of sleeps and settles gives any pending load time to arrive; the order
        // must still hold after that.
        repeat(5) { Thread.sleep(100); settle() }
        assertEquals(listOf("хит", "моя"), music.titles())
        // хит now belongs to my music, so its row hides the add button.
        assertEquals(android.view.View.GONE, music.list().getChildAt(0).findViewById<Button>(R.id.btnAddTrack).visibility)
    }

    @Test
    fun currentTabFollowsTheShuffledQueueAndCloseStopsTheMusic() {
        val boris = stubUser("boris")
        // The query "t1" then matches t1 and t10 to t19, 11 titles in all.
        repeat(30) { state.addTrack(boris.id, "t$it", "b", ByteArray(4)) }
        val music = openMusic()
        music.type(R.id.etSearchQuery, "t1")
        music.click(R.id.btnSearchMusic)
        waitFor("found") { music.currentMode == AudioActivity.TabMode.ALL_AUDIO && music.titles().size == 11 }
        // Tapping the first found track makes those 11 results the queue.
        music.list().getChildAt(0).performClick()
        music.type(R.id.etSearchQuery, "")
        music.click(R.id.tabCurrent)
        waitFor("current queue") { music.currentMode == AudioActivity.TabMode.CURRENT && music.list().adapter?.itemCount == 11 }
        music.click(R.id.btnShuffle)
        // Shuffle grows the queue past the 11 found tracks, and the current tab must show exactly
        // as many rows as the service queue holds.
        waitFor("server batch shown") { service.currentPlaylist.size > 11 && music.list().adapter?.itemCount == service.currentPlaylist.size }

        val manager = shadowOf(service.getSystemService(NotificationManager::class.java))
        // The action labelled "Выключить" (turn off) is the one that stops playback.
        waitFor("notification") { manager.allNotifications.any { n -> n.actions?.any { it.title == "Выключить" } == true } }
        manager.allNotifications.last { it.actions != null }.actions.single { it.title == "Выключить" }.actionIntent.send()
        // Delivers the stop intent to this service instance; settle then lets the work it started
        // finish.
        runStartedServices(service)
        settle()
        // The service stops itself and leaves no notification with actions behind.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(manager.allNotifications.none { it.actions != null })
    }

    @Test
    fun reorderingMyMusicIsKeptByTheServer() {
        val tracks = (1..3).map { state.addTrack(me, "r$it", "a", ByteArray(4)) }
        val music = openMusic()
        waitFor("my music") { music.list().adapter?.itemCount == 3 }
        val rv = music.list()
        // The result is ignored; the call comes before view holders are looked up by adapter
        // position, and that lookup needs rows that are laid out.
        rv.rowTexts()
        // Rows show r3, r2, r1; moving row 0 to position 2 gives r2, r1, r3.
        music.reorderCallback.onMove(rv, rv.findViewHolderForAdapterPosition(0)!!, rv.findViewHolderForAdapterPosition(2)!!)
        // clearView, called as when a drag ends, follows onMove; the save toast is awaited after
        // it.
        music.reorderCallback.clearView(rv, rv.findViewHolderForAdapterPosition(2)!!)
        waitFor("order saved") { latestToast() == "Порядок сохранен" }
        // The server keeps the displayed order from top to bottom: r2, r1, r3, which is tracks 1,
        // 0, 2.
        assertEquals(listOf(tracks[1].id, tracks[0].id, tracks[2].id), state.myAudio[me])
    }

    @Test
    fun deviceFilesAreUploadedToMyMusic() {
        val music = openMusic()
        music.click(R.id.btnOpenUpload)
        // The upload sheet is found by its tag once it has been added.
        waitFor("sheet") { music.supportFragmentManager.findFragmentByTag(DeviceAudioPickerBottomSheet.TAG) != null }
        val sheet = music.supportFragmentManager.findFragmentByTag(DeviceAudioPickerBottomSheet.TAG) as DialogFragment
        val root = sheet.dialog!!.window!!.decorView
        root.findViewById<Button>(R.id.btnOpenSystemPicker).performClick()
        // The file is written before the picker result is delivered; 120,000 bytes, each 1, so the
        // stored size can be checked at the end.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "Мелодия.mp3").apply { writeBytes(ByteArray(120_000) { 1 }) }
        val request = shadowOf(music).nextStartedActivityForResult
        // Answers the picker request started by the sheet with this file's URI, as if it had been
        // chosen in the system picker.
        shadowOf(music).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor("picked") { root.findViewById<TextView>(R.id.tvSelectedBadgeCount).text.isNotEmpty() }
        root.findViewById<Button>(R.id.btnUploadDeviceAudios).performClick()
        // The uploaded track is listed under my music as audio_track, not under the file's name.
        waitFor("uploaded") { state.tracks.values.any { it.ownerId == me } && music.titles() == listOf("audio_track") }
        // single() holds because this test seeds no other track; the stored file keeps all 120,000
        // bytes.
        assertTrue(state.files[state.tracks.values.single().filePath]!!.size == 120_000)
    }
}
