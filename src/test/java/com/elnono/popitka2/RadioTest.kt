/*
 * Covers community radio: a manager editing a station's playlist and ending its broadcast, a
 * listener following the broadcast through AudioPlayerService, and the radio chat. setUp matches
 * the music tests, with a fresh stub, a signed-up anna whose id goes into me, her hub, and a bound
 * player service that tearDown destroys. station() creates the community that openRadioTab later
 * expects to be the only one, liveBroadcast seeds a one-track playlist with a back-dated start,
 * and listen taps the live badge and returns the player dialog. Other listeners are simulated with
 * radioSocket connections opened as another user, which can send messages and collect the ones
 * they receive.
 */
package com.elnono.popitka2

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import com.elnono.popitka2.stub.StubBroadcast
import com.elnono.popitka2.stub.StubCommunity
import com.elnono.popitka2.stub.StubServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The radio studio, listening live through the player service, and the radio chat. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class RadioTest {
    private lateinit var hub: DialogsActivity
    private lateinit var service: AudioPlayerService
    private var me = 0
    private val state get() = StubServer.state

    @Before
    fun setUp() {
        freshServer()
        hub = signUp("anna").openedHub()
        me = NetworkConfigManager.currentUserId
        service = boundPlayerService()
    }

    @After
    fun tearDown() = service.onDestroy()

    /**
     * Both the owner and me are made members, so the station appears in anna's community list.
     */
    private fun station(owner: Int): StubCommunity = StubCommunity(state.nextId(), "Волна", "wave", owner, false).also {
        state.communities[it.id] = it
        state.members[it.id] = mutableSetOf(owner, me)
    }

    private fun openRadioTab(): CommunityActivity {
        hub.click(R.id.btnNavCommunities)
        val rv = hub.findViewById<RecyclerView>(R.id.rvCommunities)
        // Exactly one community is expected, so each test creates only one station.
        waitFor("my communities") { rv.adapter?.itemCount == 1 }
        // The result is ignored; it is called before the first child row is clicked.
        rv.rowTexts()
        rv.getChildAt(0).performClick()
        val page = startedActivity<CommunityActivity>(hub)
        waitFor("page") { page.findViewById<TextView>(R.id.tvCommNameView).text.toString() == "Волна" }
        page.click(R.id.btnCommTabRadio)
        return page
    }

    private fun liveBroadcast(cid: Int, secondsAgo: Long) {
        // The single track "Утро" by "Диджей" becomes the broadcast's whole playlist.
        val track = state.addTrack(me, "Утро", "Диджей", ByteArray(10))
        state.radioPlaylists[cid] = mutableListOf(track.id)
        // startedAtMs is moved back by secondsAgo, so a listener joining now should start that far
        // into the track.
        state.broadcasts[cid] = StubBroadcast(cid, "Утреннее шоу", startedAtMs = System.currentTimeMillis() - secondsAgo * 1000)
    }

    private fun listen(page: CommunityActivity): Dialog {
        // The badge becomes visible only once the page knows about the live broadcast.
        waitFor("live badge") { page.findViewById<View>(R.id.btnCommLiveBadge).visibility == View.VISIBLE }
        page.click(R.id.btnCommLiveBadge)
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun managerUploadsRemovesAndStopsTheBroadcast() {
        val club = station(me)
        val page = openRadioTab()
        val playlist = page.findViewById<RecyclerView>(R.id.rvCommRadioPlaylist)
        // The upload section is visible only to a manager; station(me) makes anna the owner.
        waitFor("studio") { page.findViewById<View>(R.id.layoutRadioUploadTrackSection).visibility == View.VISIBLE }
        listOf("Первый", "Второй").forEach { title ->
            page.type(R.id.etRadioUploadTitle, title)
            page.type(R.id.etRadioUploadArtist, "Группа")
            page.click(R.id.btnRadioPickAndUploadFile)
            // The file is written after the pick click but before the result arrives, which is
            // when the upload reads it.
            val file = File(RuntimeEnvironment.getApplication().cacheDir, "$title.mp3").apply { writeBytes(ByteArray(64)) }
            val request = shadowOf(page).nextStartedActivityForResult
            shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            // Each upload has to appear before the next title is typed.
            waitFor("uploaded $title") { playlist.rowTexts().any { it.startsWith(title) } }
        }
        assertEquals(2, state.radioPlaylists[club.id]!!.size)
        // In the studio playlist this row button removes the track: row 0, Первый, goes and Второй
        // remains.
        playlist.getChildAt(0).findViewById<Button>(R.id.btnTrackAddToMy).performClick()
        waitFor("removed") { playlist.adapter?.itemCount == 1 }
        assertEquals("Второй", state.tracks[state.radioPlaylists[club.id]!!.single()]!!.title)

        state.broadcasts[club.id] = StubBroadcast(club.id, "Вечерний эфир")
        // Tapping the radio tab again reloads it, so the broadcast seeded after the page opened is
        // picked up.
        page.click(R.id.btnCommTabRadio)
        val dialog = listen(page)
        assertEquals("● В ЭФИРЕ: Вечерний эфир", page.findViewById<TextView>(R.id.tvRadioLiveBadge).text.toString())
        dialog.findViewById<Button>(R.id.btnRadioHostStop).performClick()
        // The host's stop button closes the dialog and deletes the broadcast in the stub.
        waitFor("stopped") { !dialog.isShowing }
        assertNull(state.broadcasts[club.id])
    }

    @Test
    fun listenerFollowsTheBroadcastTrackAndPosition() {
        val club = station(stubUser("boris").id)
        liveBroadcast(club.id, secondsAgo = 30)
        val dialog = listen(openRadioTab())
        // Anna is not the owner here, so the host stop button is hidden.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnRadioHostStop).visibility)
        dialog.findViewById<Button>(R.id.btnRadioConnectAudio).performClick()
        waitFor("following") { service.isRadioBroadcastMode && service.getCurrentTrack()?.title == "Утро" }
        // A start back-dated by 30 s gives about 30,000 ms; 29,000 leaves a second of slack.
        assertTrue(service.exoPlayer!!.currentPosition >= 29_000)
        waitFor("listener counted") { dialog.findViewById<TextView>(R.id.tvRadioListenersCount).text.toString() == "👂 1" }
        // One socket: anna's own connection.
        assertEquals(1, state.radioSockets[club.id]!!.size)
        dialog.findViewById<Button>(R.id.btnRadioDisconnect).performClick()
        waitFor("left") { state.radioSockets[club.id]!!.isEmpty() }
    }

    @Test
    fun stationFromTheExplorerOpensItsPlayerWhichFollowsTheBroadcastWhenReopened() {
        val club = station(me)
        liveBroadcast(club.id, secondsAgo = 5)
        hub.click(R.id.layoutDrawerRadioWidget)
        val stations = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvRadioStationsFolder)
        waitFor("station") { stations.adapter?.itemCount == 1 }
        stations.rowTexts()
        // Tapping the station opens its community page together with its player dialog.
        stations.getChildAt(0).performClick()
        val page = startedActivity<CommunityActivity>(hub)
        waitFor("player") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvRadioTitleBar)?.text.toString() == "📻 Волна" }
        val dialog = ShadowDialog.getLatestDialog()
        // The station is anna's own, so the host stop button is shown.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.btnRadioHostStop).visibility)
        dialog.findViewById<Button>(R.id.btnRadioConnectAudio).performClick()
        waitFor("listening") { dialog.findViewById<TextView>(R.id.tvRadioListenersCount).text.toString() == "👂 1" }
        assertEquals("Волна", service.radioStationName)
        // Closing the dialog does not stop listening, as the reopened dialog below shows.
        dialog.findViewById<Button>(R.id.btnRadioClose).performClick()

        page.click(R.id.btnCommLiveBadge)
        val reopened = ShadowDialog.getLatestDialog()
        // A new dialog object, not the closed one shown again.
        assertTrue(reopened !== dialog)
        // Filled in at once, without waiting: artist, dash, title.
        assertEquals("Диджей — Утро", reopened.findViewById<TextView>(R.id.tvRadioTrackTitle).text.toString())
        assertEquals("👂 1", reopened.findViewById<TextView>(R.id.tvRadioListenersCount).text.toString())
        reopened.findViewById<Button>(R.id.btnRadioDisconnect).performClick()
        waitFor("left") { state.radioSockets[club.id]!!.isEmpty() }
    }

    @Test
    fun ownQueueLeavesTheRadioAndKeepsItsRepeat() {
        val boris = stubUser("boris")
        val club = station(boris.id)
        liveBroadcast(club.id, secondsAgo = 1)
        state.communityAudios[club.id] = mutableListOf(state.addTrack(me, "Своя", "Я", ByteArray(10)).id)
        // A thread-safe list, since socket messages can be added while the test reads it.
        val heard = CopyOnWriteArrayList<String>()
        val borisSocket = radioSocket(club.id, boris.id, heard)
        service.toggleRepeat() // the music screen's repeat button: the whole queue
        val page = openRadioTab()
        val dialog = listen(page)
        dialog.findViewById<Button>(R.id.btnRadioConnectAudio).performClick()
        waitFor("following") { service.isRadioBroadcastMode && service.getCurrentTrack()?.title == "Утро" }
        // The radio track has to end for the server to hear of it.
        assertEquals(Player.REPEAT_MODE_OFF, service.exoPlayer!!.repeatMode)
        dialog.findViewById<Button>(R.id.btnRadioClose).performClick()

        page.click(R.id.btnCommTabPlaylist)
        val rv = page.findViewById<RecyclerView>(R.id.rvCommPlaylist)
        waitFor("playlist") { rv.adapter?.itemCount == 1 }
        rv.getChildAt(0).findViewById<Button>(R.id.btnTrackPlay).performClick()
        waitFor("own queue") { runStartedServices(service); service.getCurrentTrack()?.title == "Своя" }
        // Socket entries are pairs whose first value is the user id; only boris is left.
        waitFor("left the radio") { state.radioSockets[club.id]!!.map { it.first } == listOf(boris.id) }
        // The whole-queue repeat chosen before the radio comes back once anna's own queue plays.
        assertEquals(Player.REPEAT_MODE_ALL, service.exoPlayer!!.repeatMode)

        heard.clear()
        // Boris reports that track 0 ended, which leads the stub to send a new radio_state to
        // listeners.
        borisSocket.send("""{"type":"track_ended","index":0}""")
        waitFor("next radio state") { heard.any { it.contains("radio_state") } }
        // Gives anna's client time to react if it were still following the radio; the current
        // track must stay Своя.
        repeat(5) { settle(); Thread.sleep(20) }
        assertEquals("Своя", service.getCurrentTrack()?.title)
        borisSocket.close(1000, null)
    }

    @Test
    fun chatLinesReachTheOtherListeners() {
        val boris = stubUser("boris")
        val club = station(boris.id)
        liveBroadcast(club.id, secondsAgo = 1)
        val heard = CopyOnWriteArrayList<String>()
        val borisSocket = radioSocket(club.id, boris.id, heard)
        val dialog = listen(openRadioTab())
        dialog.findViewById<Button>(R.id.btnRadioConnectAudio).performClick()
        // Anna's connection plus boris's socket.
        waitFor("two listeners") { state.radioSockets[club.id]?.size == 2 }
        borisSocket.send("""{"type":"chat","text":"всем привет"}""")
        val chat = dialog.findViewById<RecyclerView>(R.id.rvRadioChatList)
        // Chat rows show the sender's name, a colon and the text.
        waitFor("boris's line") { chat.rowTexts().contains("boris: всем привет") }

        dialog.findViewById<EditText>(R.id.etRadioChatInput).setText("и тебе")
        dialog.findViewById<Button>(R.id.btnRadioSendChat).performClick()
        // Boris's socket must receive a message carrying both anna's text and her name.
        waitFor("anna's line reached boris") { heard.any { it.contains("и тебе") && it.contains("anna") } }
        // The stub keeps the chat lines in the order they arrived.
        assertEquals(listOf("всем привет", "и тебе"), state.radioChat[club.id]!!.map { it["text"] })
        borisSocket.close(1000, null)
    }
}
