/*
 * Exercises the hub's other sections against the stub server: friends and requests, notifications,
 * leaderboard, communities, the radio explorer, status, shop visuals, the assistant, donations and
 * premium. Before each test the stub is reset and "anna" signs up. Each test seeds
 * StubServer.state, opens the hub, acts through clicks, typed text or dialogs, and waits until the
 * UI or the stub shows the expected result. Some tests move the main looper forward in 5-second
 * steps to drive timed checks of payment. Others sign in again to see what a later session
 * restores.
 */
package com.elnono.popitka2

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elnono.popitka2.stub.StubBroadcast
import com.elnono.popitka2.stub.StubCommunity
import com.elnono.popitka2.stub.StubServer
import com.elnono.popitka2.stub.StubStoreItem
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The hub's sections against the stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class HubTest {
    private lateinit var main: MainActivity
    private var me = 0
    /**
     * A getter, so each use reads whatever StubServer.state holds at that moment.
     */
    private val state get() = StubServer.state

    @Before
    fun setUp() {
        freshServer()
        main = signUp("anna")
        me = NetworkConfigManager.currentUserId
    }

    /**
     * Looks up one of the hub's lists by view id.
     */
    private fun DialogsActivity.list(id: Int) = findViewById<RecyclerView>(id)

    @Test
    fun friendsListShowsFriends() {
        val boris = stubUser("boris")
        stubUser("vera")
        // Only boris is a friend, so vera must not appear in the list.
        state.friends.add(me to boris.id)
        val hub = main.openedHub()
        hub.click(R.id.btnNavFriends)
        waitFor("friends") { hub.list(R.id.rvFriends).adapter?.itemCount == 1 }
        assertEquals(listOf("boris ✉"), hub.list(R.id.rvFriends).rowTexts())
    }

    @Test
    fun requestsAreAcceptedAndCancelled() {
        val boris = stubUser("boris")
        val vera = stubUser("vera")
        // One incoming request (boris to me) and one outgoing (me to vera); pairs are (sender,
        // receiver).
        state.friendRequests.add(boris.id to me)
        state.friendRequests.add(me to vera.id)
        val hub = main.openedHub()
        hub.click(R.id.btnNavFriends)
        hub.click(R.id.btnSubTabIncoming)
        val rv = hub.list(R.id.rvFriends)
        waitFor("incoming") { rv.adapter?.itemCount == 1 }
        // A row's text joins the name with the labels of both buttons.
        assertEquals("boris Принять Отклонить", rv.rowTexts().single())
        rv.getChildAt(0).findViewById<Button>(R.id.btnAccept).performClick()
        // Accepting must create the friendship in the stub and drop the request from the incoming
        // list.
        waitFor("accepted") { state.areFriends(me, boris.id) && rv.adapter?.itemCount == 0 }

        hub.click(R.id.btnSubTabOutgoing)
        waitFor("sent") { rv.adapter?.itemCount == 1 && rv.rowTexts().single() == "vera Отменить" }
        // Outgoing rows hide accept, and the reject button cancels the request.
        assertEquals(View.GONE, rv.getChildAt(0).findViewById<Button>(R.id.btnAccept).visibility)
        rv.getChildAt(0).findViewById<Button>(R.id.btnReject).performClick()
        waitFor("cancelled") { state.friendRequests.isEmpty() && rv.adapter?.itemCount == 0 }
    }

    @Test
    fun notificationsPageAndAreMarkedRead() {
        val boris = stubUser("boris")
        // 35 notifications from boris: one more than a page of 30, plus 5.
        repeat(35) { state.notify(me, boris.id, "like", null, "лайк $it") }
        val hub = main.openedHub()
        hub.click(R.id.btnNavNotifications)
        val rv = hub.list(R.id.rvNotifications)
        // Opening the section is expected to mark every stored notification as read.
        waitFor("first page") { rv.adapter!!.itemCount >= 30 && state.notifications.all { it.isRead } }
        rv.scrollToPosition(29)
        // Pages of 30: the second one is fetched as the end of the list comes into view.
        waitFor("both pages") { rv.adapter?.itemCount == 35 }
        // The offset equals the items loaded: 30 + 5 = 35.
        assertEquals(35, hub.notifOffset)
        // The newest notification is on top.
        assertTrue(rv.rowTexts().first().startsWith("❤ лайк 34"))
        assertTrue(rv.rowTexts().first().endsWith("●"))

        // Added after opening, so it is the only unread one and mark-all reports 1.
        state.notify(me, boris.id, "comment", null, "новый")
        hub.click(R.id.btnMarkAllNotifsRead)
        waitFor("all read") { latestToast() == "Прочитано: 1" }
    }

    @Test
    fun leaderboardRanksByRating() {
        val boris = stubUser("boris")
        // boris gets 3 liked posts and anna none, so the expected ranking is boris 3 first and
        // anna 0 second.
        repeat(3) { seedPost(boris.id, "пост").likes.add(me) }
        val hub = main.openedHub()
        hub.click(R.id.btnNavLeaderboard)
        val rv = hub.list(R.id.rvLeaderboard)
        waitFor("leaders") { rv.adapter?.itemCount == 2 }
        assertEquals(listOf("🥇 boris ★ 3", "🥈 anna ★ 0"), rv.rowTexts())
    }

    @Test
    fun communitiesAreCreatedListedAndSearched() {
        val boris = stubUser("boris")
        // An existing community by boris, which the "all" tab and the search must find.
        state.communities[500] = StubCommunity(500, "Клуб рыбаков", "fish", boris.id, false)
        val hub = main.openedHub()
        hub.click(R.id.btnNavCommunities)
        hub.click(R.id.btnCommTabCreate)
        hub.type(R.id.etNewCommName, "Кошки")
        hub.type(R.id.etNewCommLink, "cats")
        hub.type(R.id.etNewCommDesc, "про кошек")
        hub.findViewById<CheckBox>(R.id.cbOnlyAdminsPost).isChecked = true
        hub.click(R.id.btnSubmitCreateComm)
        val rv = hub.list(R.id.rvCommunities)
        // After creation the list shows only the community just made.
        waitFor("created and listed") { rv.visibility == View.VISIBLE && rv.adapter?.itemCount == 1 }
        assertEquals("Кошки про кошек", rv.rowTexts().single())
        val created = state.communities.values.single { it.shortLink == "cats" }
        // The admins-only choice and the creator are checked on the stored community.
        assertTrue(created.onlyAdminsPost && created.creatorId == me)

        hub.click(R.id.btnCommTabAll)
        waitFor("all") { rv.adapter?.itemCount == 2 }
        hub.type(R.id.etCommSearch, "рыба")
        hub.click(R.id.btnDoCommSearch)
        // The search is expected to return only boris's community.
        waitFor("search") { rv.adapter?.itemCount == 1 && rv.rowTexts().single().startsWith("Клуб рыбаков") }
    }

    @Test
    fun liveRadioExplorerListsAndRefreshes() {
        val boris = stubUser("boris")
        state.communities[500] = StubCommunity(500, "Волна", "wave", boris.id, false)
        val hub = main.openedHub()
        hub.click(R.id.layoutDrawerRadioWidget)
        val dialog = ShadowDialog.getLatestDialog()
        // With no broadcasts, the explorer shows its empty folder.
        waitFor("empty explorer") { dialog.findViewById<View>(R.id.layoutEmptyRadioFolder).visibility == View.VISIBLE }

        // A broadcast is added only after the dialog opened, so it shows up only through refresh.
        state.broadcasts[500] = StubBroadcast(500, "Утреннее шоу")
        dialog.findViewById<View>(R.id.btnExplorerRefresh).performClick()
        val rv = dialog.findViewById<RecyclerView>(R.id.rvRadioStationsFolder)
        waitFor("station") { rv.adapter?.itemCount == 1 }
        assertEquals("📻 Волна Утреннее шоу · 👂 0", rv.rowTexts().single())
        assertEquals("📻 В эфире: 1", dialog.findViewById<TextView>(R.id.tvExplorerStatusCount).text.toString())
        // Refresh also updates the drawer's live badge, outside the dialog.
        assertEquals("● В ЭФИРЕ", hub.findViewById<TextView>(R.id.tvDrawerRadioLiveBadge).text.toString())
    }

    @Test
    fun statusIsSavedAndShownAtOpen() {
        val hub = main.openedHub()
        hub.type(R.id.etNewStatus, "на даче")
        hub.click(R.id.btnSaveStatus)
        // The saved status appears in the drawer and in the stub.
        waitFor("status") { hub.findViewById<TextView>(R.id.tvDrawerStatus).text.toString() == "на даче" }
        assertEquals("на даче", state.statuses[me])
        // A new sign-in must load the status and also put it in the edit field.
        val again = signIn("anna").openedHub()
        waitFor("status at open") { again.findViewById<TextView>(R.id.tvDrawerStatus).text.toString() == "на даче" }
        assertEquals("на даче", again.findViewById<EditText>(R.id.etNewStatus).text.toString())
    }

    @Test
    fun visualsComeFromTheSyncedShop() {
        state.storeItems.add(StubStoreItem("gold", "Золотая рамка", 10, "frame"))
        state.storeItems.add(StubStoreItem("sea", "Море", 10, "background"))
        state.files["store_items/gold.png"] = byteArrayOf(1, 2, 3)
        state.files["store_items/sea.jpg"] = byteArrayOf(4, 5)
        // anna has the frame and the background equipped, as a (frame, background) pair.
        state.equipped[me] = "gold" to "sea"
        // The first item list and the first copy of the background break off midway.
        state.cutOnce += listOf("api/store/items", "store_items/sea.jpg")
        val hub = main.openedHub()
        waitFor("frame shown after a second try") { hub.findViewById<ImageView>(R.id.ivDrawerAvatarFrame).visibility == View.VISIBLE }
        // A cached asset comes back as a File, and its bytes are compared with the stored ones.
        val frame = StoreCacheManager.getAssetSource(hub, "gold", "frame") as File
        assertTrue(frame.readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        // The next sign-in syncs again and must fetch the whole background the first try lost.
        val again = signIn("anna").openedHub()
        waitFor("whole background at the next sync") {
            (StoreCacheManager.getAssetSource(again, "sea", "background") as? File)?.readBytes()?.contentEquals(byteArrayOf(4, 5)) == true
        }
    }

    @Test
    fun assistantAnswersWithHistory() {
        val hub = main.openedHub()
        hub.click(R.id.btnNavClippy)
        val dialog = ShadowDialog.getLatestDialog()
        val rv = dialog.findViewById<RecyclerView>(R.id.rvClippyChat)
        // Types a question and sends it in the open dialog.
        fun ask(q: String) {
            dialog.findViewById<EditText>(R.id.etClippyInput).setText(q)
            dialog.findViewById<Button>(R.id.btnClippySend).performClick()
        }
        ask("Как дела?")
        waitFor("reply") { rv.rowTexts().any { it.contains("«Как дела?». Это ваш вопрос №1") } }
        ask("А погода?")
        // The second reply numbers the question 2, so the assistant keeps the history of the
        // conversation.
        waitFor("second reply") { rv.rowTexts().any { it.contains("«А погода?». Это ваш вопрос №2") } }
    }

    @Test
    fun donationIsCreditedOnlyWhenPaid() {
        val hub = main.openedHub()
        hub.click(R.id.btnDrawerDonate)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.btnPreset100).performClick()
        dialog.findViewById<Button>(R.id.btnSubmitDonate).performClick()
        // Without accepting the terms, submit only shows this message and creates no invoice.
        assertEquals("Подтвердите согласие с условиями оферты", dialog.findViewById<TextView>(R.id.tvDonateStatus).text.toString())
        dialog.findViewById<CheckBox>(R.id.cbDonateAccept).isChecked = true
        dialog.findViewById<Button>(R.id.btnSubmitDonate).performClick()
        waitFor("invoice") { shadowOf(hub).peekNextStartedActivity() != null }
        val invoice = state.invoices.values.single()
        assertEquals(100.0, invoice.amount, 0.0)
        // The started activity opens the payment page for this invoice's id.
        assertTrue(shadowOf(hub).nextStartedActivity.dataString!!.endsWith("pay/${invoice.id}"))

        // Three 5-second steps pass while the invoice is unpaid, and the dialog stays open.
        repeat(3) { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); Thread.sleep(200) }
        assertTrue(dialog.isShowing)
        state.creditInvoice(invoice.id)
        // Once paid, the user gets 100 rating points, the dialog closes and the thank-you text
        // appears.
        waitFor("credited") { latestToast() == "Начислено 100 очков рейтинга и ★!" }
        assertFalse(dialog.isShowing)
        assertTrue(hub.window.decorView.textView("Стрекоза — Поддержка") != null)
        assertEquals(100.0, state.rating(me), 0.0)
    }

    @Test
    fun premiumBelongsToThePayerAndComesBackAtSignIn() {
        val hub = main.openedHub()
        // For a non-premium user, inserting this token opens the premium offer instead.
        KolobokManager.insertKolobok(EditText(hub), "[kolobok:smile]")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("🌟 Вечный Премиум — Стрекоза", dialog.findViewById<TextView>(R.id.tvDonateDialogTitle).text.toString())
        dialog.findViewById<CheckBox>(R.id.cbDonateAccept).isChecked = true
        dialog.findViewById<Button>(R.id.btnSubmitDonate).performClick()
        waitFor("premium invoice") { state.invoices.size == 1 }
        // The poller gives up after 25 checks of an unpaid invoice; a payment after that counts at the next sign-in.
        repeat(27) { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); Thread.sleep(100) }
        // 27 steps is more than those 25 checks, so this payment lands after polling stopped.
        state.creditInvoice(state.invoices.keys.single())
        repeat(3) { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); Thread.sleep(100) }
        // The current session is not upgraded.
        assertFalse(NetworkConfigManager.isPremiumUser(hub))
        val again = signIn("anna").openedHub()
        // The next sign-in finds the paid invoice and turns premium on.
        assertTrue(NetworkConfigManager.isPremiumUser(again))
        val status = EditText(again)
        KolobokManager.insertKolobok(status, "[kolobok:smile]")
        // As a premium user, the token is inserted into the text.
        assertEquals("[kolobok:smile]", status.text.toString())
        // The premium payment adds no rating, unlike the donation.
        assertEquals(0.0, state.rating(me), 0.0)

        // Vera never paid: on the same phone she is not premium and meets the offer.
        val vera = signUp("vera").openedHub()
        assertFalse(NetworkConfigManager.isPremiumUser(vera))
        val veraStatus = EditText(vera)
        KolobokManager.insertKolobok(veraStatus, "[kolobok:smile]")
        // vera gets nothing inserted and sees a new, showing offer dialog.
        assertEquals("", veraStatus.text.toString())
        assertTrue(ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog().isShowing)
    }
}
