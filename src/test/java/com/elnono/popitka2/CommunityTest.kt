/*
 * Robolectric tests of the community page against the stub server. Each test starts fresh, signs
 * up one user whose id is kept as me, and seeds communities directly into the stub state. Pages
 * are then reached as a user would reach them, from the hub's communities list. The tests cover
 * wall paging, posting rights and polls, the guestbook, the playlist handed to the player service,
 * admin edits of the name, status and short link, and the background choice. They check both the
 * screen and the stored state.
 */
package com.elnono.popitka2

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elnono.popitka2.stub.StubCommunity
import com.elnono.popitka2.stub.StubServer
import com.elnono.popitka2.stub.StubStoreItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** A community's page, opened from the hub's list, against the stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class CommunityTest {
    private lateinit var hub: DialogsActivity
    private var me = 0
    /**
     * Read through a getter each time rather than captured once.
     */
    private val state get() = StubServer.state

    @Before
    fun setUp() {
        freshServer()
        hub = signUp("anna").openedHub()
        // The signed-in user's id, used as the owner of the communities it should administer.
        me = NetworkConfigManager.currentUserId
    }

    /**
     * Registers the community and makes its owner the only member.
     */
    private fun community(name: String, link: String, owner: Int, onlyAdmins: Boolean = false) =
        StubCommunity(state.nextId(), name, link, owner, onlyAdmins).also {
            state.communities[it.id] = it
            state.members[it.id] = mutableSetOf(owner)
        }

    /** Opens the community from the hub's "all" list, as a user does. */
    private fun openFromHub(name: String): CommunityActivity {
        hub.click(R.id.btnNavCommunities)
        hub.click(R.id.btnCommTabAll)
        val rv = hub.findViewById<RecyclerView>(R.id.rvCommunities)
        waitFor("communities") { rv.rowTexts().any { it.startsWith(name) } }
        // Taps the first row whose text starts with the name, then waits until the opened page
        // shows that name.
        rv.getChildAt(rv.rowTexts().indexOfFirst { it.startsWith(name) }).performClick()
        val page = startedActivity<CommunityActivity>(hub)
        waitFor("page") { page.findViewById<TextView>(R.id.tvCommNameView).text.toString() == name }
        return page
    }

    private fun CommunityActivity.wall() = findViewById<RecyclerView>(R.id.rvCommWall)

    @Test
    fun openFromTheListAndPageTheWall() {
        val club = community("Клуб", "club", me)
        repeat(45) { seedPost(me, "пост $it", communityId = club.id) }
        val page = openFromHub("Клуб")
        // Only the owner is a member, so the count is 1.
        assertEquals("👥 1", page.findViewById<TextView>(R.id.tvCommSubscribersCount).text.toString())
        // 45 posts load as a first page of 30; scrolling to the last row fetches the remaining 15.
        waitFor("first posts") { page.wall().adapter?.itemCount == 30 }
        assertEquals(30, page.currentWallOffset)
        page.wall().scrollToPosition(29)
        waitFor("next page") { page.wall().adapter?.itemCount == 45 }
        assertEquals(45, page.currentWallOffset)
    }

    @Test
    fun adminPostsWithPollAndOthersAreRefused() {
        community("Мой клуб", "mine", me)
        val page = openFromHub("Мой клуб")
        page.type(R.id.etCommPostInput, "собрание")
        page.click(R.id.btnCommTogglePoll)
        page.type(R.id.etCommPollQuestion, "Когда?")
        val options = page.findViewById<LinearLayout>(R.id.layoutCommPollOptionsList)
        // Toggling the poll is expected to provide two option rows, filled here in order.
        options.getChildAt(0).findViewById<EditText>(R.id.etOptionText).setText("Утром")
        options.getChildAt(1).findViewById<EditText>(R.id.etOptionText).setText("Вечером")
        page.click(R.id.btnCommPublishPost)
        waitFor("on the wall") { page.wall().adapter?.itemCount == 1 }
        val post = state.posts.values.single()
        // Options are stored in the order they were entered.
        assertEquals(listOf("Утром", "Вечером"), post.poll!!.options.map { it.text })
        assertTrue(page.wall().postRow(0).tvPostDescription.text.toString() == "собрание")

        val boris = stubUser("boris")
        community("Закрытый", "closed", boris.id, onlyAdmins = true)
        val closed = openFromHub("Закрытый")
        // In a community where only admins may post, a non-admin does not get the post box at all.
        assertEquals(View.GONE, closed.findViewById<View>(R.id.layoutCommPostCreationBox).visibility)

        community("Открытый", "open", boris.id)
        val open = openFromHub("Открытый")
        open.type(R.id.etCommPostInput, "можно?")
        open.click(R.id.btnCommPublishPost)
        // Otherwise the box is shown but the server refuses the post, and no second post is
        // stored.
        waitFor("refusal") { latestToast()?.contains("Нет прав публиковать") == true }
        assertEquals(1, state.posts.size)
    }

    @Test
    fun guestbookShowsEntries() {
        val boris = stubUser("boris")
        val club = community("Клуб", "club", me)
        // A guestbook entry is a list of entry id, author id, text and timestamp; the row shows
        // the author's name, the timestamp and the text.
        state.guestbook[club.id] = mutableListOf(listOf(1, boris.id, "Привет всем", "2024-05-01T10:00:00"))
        val page = openFromHub("Клуб")
        page.click(R.id.btnCommTabGuestbook)
        val rv = page.findViewById<RecyclerView>(R.id.rvGuestbook)
        waitFor("guestbook") { rv.adapter?.itemCount == 1 }
        assertEquals("boris 2024-05-01T10:00:00 Привет всем", rv.rowTexts().single())
    }

    @Test
    fun playlistStartsTheServiceQueue() {
        val service = boundPlayerService()
        val club = community("Клуб", "club", me)
        val tracks = (1..3).map { state.addTrack(me, "Песня $it", "Группа", ByteArray(10)) }
        state.communityAudios[club.id] = tracks.map { it.id }.toMutableList()
        val page = openFromHub("Клуб")
        page.click(R.id.btnCommTabPlaylist)
        val rv = page.findViewById<RecyclerView>(R.id.rvCommPlaylist)
        waitFor("playlist") { rv.adapter?.itemCount == 3 }
        // Taps play on the second of three tracks.
        rv.getChildAt(1).findViewById<Button>(R.id.btnTrackPlay).performClick()
        // Started services are run on each poll until the queue arrives. The whole playlist is
        // queued in order, with the tapped track current.
        waitFor("queue") { runStartedServices(service); service.currentPlaylist.size == 3 }
        assertEquals(tracks.map { it.id }, service.currentPlaylist.map { it.id })
        assertEquals("Песня 2", service.getCurrentTrack()!!.title)
        // Destroys the service so it does not outlive the test.
        service.onDestroy()
    }

    @Test
    fun adminRenamesAndMovesTheShortLink() {
        community("Клуб", "club", me)
        val page = openFromHub("Клуб")
        page.click(R.id.btnCommSettings)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etCommAdminName).setText("Новый клуб")
        dialog.findViewById<EditText>(R.id.etCommAdminStatus).setText("Открыт набор")
        dialog.findViewById<EditText>(R.id.etCommAdminLink).setText("newclub")
        dialog.findViewById<CheckBox>(R.id.cbCommAdminOnlyAdmins).isChecked = true
        // Saves the name, status, short link and the admins-only flag together.
        dialog.findViewById<Button>(R.id.btnCommAdminSaveMain).performClick()
        waitFor("saved") { !dialog.isShowing && page.findViewById<TextView>(R.id.tvCommNameView).text.toString() == "Новый клуб" }
        // The page must switch to the new short link.
        assertEquals("newclub", page.shortLink)
        assertEquals("Открыт набор", page.findViewById<TextView>(R.id.tvCommStatusView).text.toString())

        // Opening a new page with only the new short link must find the renamed community.
        val again = org.robolectric.Robolectric.buildActivity(CommunityActivity::class.java,
            android.content.Intent(hub, CommunityActivity::class.java).putExtra("SHORT_LINK", "newclub")).setup().get()
        waitFor("reopened") { again.findViewById<TextView>(R.id.tvCommNameView).text.toString() == "Новый клуб" }
        assertTrue(state.communities.values.single().onlyAdminsPost)
    }

    @Test
    fun backgroundIsAppliedAndKept() {
        val club = community("Клуб", "club", me)
        // Two backgrounds in the store give the skin tab two rows.
        state.storeItems.add(StubStoreItem("sea", "Море", 10, "background"))
        state.storeItems.add(StubStoreItem("sky", "Небо", 10, "background"))
        val page = openFromHub("Клуб")
        page.click(R.id.btnCommSettings)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.btnCommAdminTabSkin).performClick()
        val list = dialog.findViewById<LinearLayout>(R.id.layoutCommBackgroundsList)
        waitFor("backgrounds") { list.childCount == 2 }
        list.textView("Небо")!!.performClick()
        dialog.findViewById<Button>(R.id.btnCommAdminSaveBg).performClick()
        waitFor("applied") { !dialog.isShowing && latestToast() == "Фон обновлен" }
        // The chosen background is stored by its item id, not by its title.
        assertEquals("sky", state.communityBackgrounds[club.id])

        page.click(R.id.btnCommSettings)
        val reopened = ShadowDialog.getLatestDialog()
        reopened.findViewById<Button>(R.id.btnCommAdminTabSkin).performClick()
        val again = reopened.findViewById<LinearLayout>(R.id.layoutCommBackgroundsList)
        // When the dialog is reopened, the current background is marked with a check before its
        // title.
        waitFor("current marked") { again.textView("✔ Небо") != null }
    }
}
