/*
 * Tests the dialog that shows one post from the hub (DialogsActivity): text with kolobok tags,
 * photos, comments and dates; likes, reposts, votes, pinning and deleting; the photo viewer; and
 * kolobok input and the picker. Each test signs up "anna", opens the hub, puts users, posts and
 * comments straight into StubServer.state, then opens the feed's first post by clicking its date.
 * Because the app's requests run in the background, results are awaited with waitFor polling the
 * stub's state or the views. The pin and delete checks rely on anna being the first user, id 1,
 * who is the admin.
 */
package com.elnono.popitka2

import android.app.Dialog
import android.app.DownloadManager
import android.text.Spanned
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.elnono.popitka2.stub.StubComment
import com.elnono.popitka2.stub.StubPoll
import com.elnono.popitka2.stub.StubPollOption
import com.elnono.popitka2.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** One post in a dialog, the photo viewer, koloboks and dates. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class SinglePostTest {
    /**
     * The hub opened after sign-up; the community test replaces it with the second user's hub.
     */
    private lateinit var hub: DialogsActivity
    /**
     * anna's user id, taken from NetworkConfigManager once sign-up has finished.
     */
    private var me = 0
    /**
     * Read from StubServer each time it is used, never captured once.
     */
    private val state get() = StubServer.state

    @Before
    fun setUp() {
        freshServer()
        hub = signUp("anna").openedHub()
        me = NetworkConfigManager.currentUserId
    }

    /** Opens the feed's first post in the dialog by its date, as a user does. */
    private fun openFirstPost(): Dialog {
        val rv = hub.findViewById<RecyclerView>(R.id.rvFeed)
        // Tests seed posts after the hub has opened, so the feed must load again before row 0 is
        // read.
        hub.click(R.id.btnFeedTabAll)
        waitFor("feed again") { rv.adapter!!.itemCount > 0 }
        rv.postRow(0).tvPostDate.performClick()
        // The post dialog is expected to be the most recently shown dialog.
        val dialog = ShadowDialog.getLatestDialog()
        // The content view turns visible only after the post has loaded.
        waitFor("post shown") { dialog.findViewById<View>(R.id.scrollDialogPostContent).visibility == View.VISIBLE }
        return dialog
    }

    private fun comments(dialog: Dialog) = dialog.findViewById<LinearLayout>(R.id.layoutCommentsList)

    @Test
    fun postOpensWithTextPhotosCommentsAndDate() {
        val boris = stubUser("boris")
        val post = seedPost(boris.id, "Смотрите [kolobok:smile]", photos = listOf(state.storeFile("uploads", "a.png", ByteArray(3))),
            createdAt = "2024-05-01T18:30:00")
        // A top-level comment (null parent) with a hand-picked id of 500.
        state.comments[500] = StubComment(500, post.id, boris.id, null, "первый", "2024-05-01T18:30:00")
        val dialog = openFirstPost()
        assertEquals("Стрекоза — Запись #${post.id}", dialog.findViewById<TextView>(R.id.tvDialogPostTitle).text.toString())
        val text = dialog.findViewById<TextView>(R.id.tvPostDescription).text as Spanned
        assertEquals("Смотрите [kolobok:smile]", text.toString())
        // The text is kept as written, and the tag carries exactly one KolobokSpan named "smile".
        assertEquals("smile", text.getSpans(0, text.length, KolobokSpan::class.java).single().smileName)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.layoutPostGalleryContainer).visibility)
        // With a single photo, the Next button stays hidden.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnPhotoNext).visibility)
        waitFor("comments") { comments(dialog).textView("первый") != null }
        // A comment's date is shown with two leading spaces.
        assertTrue(comments(dialog).textView("  01.05.2024 18:30") != null)
        assertEquals("01.05.2024 18:30", dialog.findViewById<TextView>(R.id.tvPostDate).text.toString())
    }

    @Test
    fun notificationAboutAPostOpensIt() {
        val boris = stubUser("boris")
        val post = seedPost(me, "мой пост")
        state.notify(me, boris.id, "comment", post.id, "boris прокомментировал(а) вашу запись")
        hub.click(R.id.btnNavNotifications)
        val rv = hub.findViewById<RecyclerView>(R.id.rvNotifications)
        waitFor("notification") { rv.adapter?.itemCount == 1 }
        // rowTexts measures and lays out the list, so its rows exist as children before
        // getChildAt(0) is used.
        rv.rowTexts()
        rv.getChildAt(0).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The safe call covers the moment before the dialog's description view exists.
        waitFor("post shown") { dialog.findViewById<TextView>(R.id.tvPostDescription)?.text.toString() == "мой пост" }
    }

    @Test
    fun likeRepostVotePinAndDeleteInTheDialog() {
        // Option ids come from nextId, so they cannot clash with post ids.
        val yes = StubPollOption(state.nextId(), "Да")
        val post = seedPost(me, "мой пост", poll = StubPoll(state.nextId(), "Ок?", listOf(yes, StubPollOption(state.nextId(), "Нет"))))
        val dialog = openFirstPost()
        dialog.findViewById<Button>(R.id.btnLike).performClick()
        waitFor("liked") { me in post.likes }
        // After one like, the button shows "♥ 1".
        assertEquals("♥ 1", dialog.findViewById<Button>(R.id.btnLike).text.toString())
        dialog.findViewById<Button>(R.id.btnShare).performClick()
        // A repost is a new post whose repostOf holds the original's id.
        waitFor("reposted") { state.posts.values.any { it.repostOf == post.id } }
        dialog.findViewById<LinearLayout>(R.id.layoutPollOptions).textView("Да")!!.performClick()
        waitFor("voted") { me in yes.voters && latestToast() == "Голос учтен!" }
        // The first user is the admin (user id 1), who may pin.
        assertEquals(1, me)
        dialog.findViewById<TextView>(R.id.btnPinPost).performClick()
        // Both the stored flag and the badge must change.
        waitFor("pinned") { post.pinned && dialog.findViewById<View>(R.id.tvPinnedBadge).visibility == View.VISIBLE }
        dialog.findViewById<TextView>(R.id.btnDeletePost).performClick()
        // Deleting removes the post from state.posts.
        waitFor("deleted") { state.posts[post.id] == null && latestToast() == "Запись удалена" }
    }

    @Test
    fun onlyTheCommunitysAdminMayPinItsPost() {
        val club = com.elnono.popitka2.stub.StubCommunity(state.nextId(), "Клуб", "club", me, false)
        state.communities[club.id] = club
        seedPost(me, "пост клуба", communityId = club.id)
        // A second user signs up, so the hub and NetworkConfigManager now belong to vera, while me
        // still holds anna's id.
        hub = signUp("vera").openedHub()
        val vera = NetworkConfigManager.currentUserId
        state.members[club.id] = mutableSetOf(me, vera)
        var dialog = openFirstPost()
        // An absent button cannot be waited for, so the looper runs about ten times to let the
        // loads finish before the GONE check.
        repeat(10) { settle(); Thread.sleep(20) }
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnPinPost).visibility)
        dialog.dismiss()

        // club is the same object that is stored in state.communities, so this change alone alters
        // what the stub reports.
        club.admins.add(vera)
        // Reopening makes the dialog fetch the post and its rights again.
        dialog = openFirstPost()
        waitFor("pin for the admin") { dialog.findViewById<View>(R.id.btnPinPost).visibility == View.VISIBLE }
    }

    @Test
    fun leavingTheHubWhileAPostLoadsShowsNoError() {
        seedPost(me, "пост")
        // The controller is kept so that the hub can be paused, stopped and destroyed mid-load.
        val screen = org.robolectric.Robolectric.buildActivity(DialogsActivity::class.java, shadowOf(signIn("anna")).nextStartedActivity).setup()
        val rv = screen.get().findViewById<RecyclerView>(R.id.rvFeed)
        screen.get().click(R.id.btnFeedTabAll)
        waitFor("feed") { rv.adapter!!.itemCount > 0 }
        val date = rv.postRow(0).tvPostDate
        repeat(20) { settle(); Thread.sleep(20) } // the hub's own loads are done
        // The toast count taken before the click; an error toast would raise it.
        val toasts = org.robolectric.shadows.ShadowToast.shownToastCount()
        synchronized(state) { // the server answers only once the hub is gone
            date.performClick()
            screen.pause().stop().destroy()
        }
        repeat(10) { settle(); Thread.sleep(20) }
        // The latest toast's text serves as the failure message, so an unexpected toast is shown.
        assertEquals(latestToast(), toasts, org.robolectric.shadows.ShadowToast.shownToastCount())
    }

    @Test
    fun commentRepliesLikesAndDeletes() {
        val boris = stubUser("boris")
        val post = seedPost(boris.id, "обсудим")
        state.comments[500] = StubComment(500, post.id, boris.id, null, "вопрос")
        val dialog = openFirstPost()
        waitFor("comments") { comments(dialog).textView("вопрос") != null }
        // "Ответить" is the reply mark on comment 500, the only comment at this point.
        comments(dialog).textView("Ответить")!!.performClick()
        assertEquals("Ответ для: boris", dialog.findViewById<TextView>(R.id.tvReplyToText).text.toString())
        dialog.findViewById<EditText>(R.id.etCommentInput).setText("ответ")
        dialog.findViewById<Button>(R.id.btnSendComment).performClick()
        waitFor("reply stored") { state.comments.values.any { it.text == "ответ" } }
        // The reply is stored under comment 500.
        assertEquals(500, state.comments.values.single { it.text == "ответ" }.parentId)
        waitFor("reply shown") { comments(dialog).textView("↳ в ответ boris:") != null }

        // The first "♡" in the tree belongs to comment 500, which the wait below checks.
        comments(dialog).textView("♡")!!.performClick()
        waitFor("liked") { me in state.comments[500]!!.likes }
        // The reply's own delete mark (the admin sees one on every comment).
        val replyBox = comments(dialog).textView("↳ в ответ boris:")!!.parent as View
        replyBox.textView("✕")!!.performClick()
        waitFor("deleted") { state.comments.values.none { it.text == "ответ" } && comments(dialog).textView("ответ") == null }
        // Deleting the reply leaves its parent in place.
        assertTrue(comments(dialog).textView("вопрос") != null)
    }

    @Test
    fun photoViewerZoomsAndTheGalleryDownloads() {
        seedPost(me, "фото", photos = listOf(state.storeFile("uploads", "a.png", ByteArray(3)), state.storeFile("uploads", "b.png", ByteArray(3))))
        val dialog = openFirstPost()
        dialog.findViewById<Button>(R.id.btnPhotoDownload).performClick()
        // Robolectric's private static queueCounter holds the id of the last enqueued download,
        // read here by reflection.
        val lastId = org.robolectric.shadows.ShadowDownloadManager::class.java.getDeclaredField("queueCounter")
            .apply { isAccessible = true }.getLong(null)
        val dm = shadowOf(hub.getSystemService(DownloadManager::class.java))
        // The download button saves the photo shown now, which is the first, a.png.
        assertTrue(shadowOf(dm.getRequest(lastId)).uri.toString().endsWith("a.png"))

        val pager = dialog.findViewById<ViewPager2>(R.id.vpPostPhotos)
        // ViewPager2's first child is its internal RecyclerView, which holds the pages.
        val pages = pager.getChildAt(0) as RecyclerView
        waitFor("page") { pages.childCount > 0 }
        pages.getChildAt(0).findViewById<View>(R.id.ivGalleryPhotoSlide).performClick()
        // The viewer is started from the hub, so the intent is taken from the hub's started
        // activities.
        val viewer = startedActivity<ImageViewerActivity>(hub)
        // The seeded post is the only one, so its id is the only key.
        assertEquals("Фото 1 из 2 (Запись #${state.posts.keys.single()})", viewer.findViewById<TextView>(R.id.tvWindowTitle).text.toString())
        val zoom = viewer.findViewById<TextView>(R.id.tvZoomLevel)
        viewer.click(R.id.btnZoomIn)
        // Each step is 25 points: 100% goes to 125% and back to 100%.
        waitFor("zoomed in") { zoom.text.toString() == "125%" }
        viewer.click(R.id.btnZoomOut)
        waitFor("zoomed out") { zoom.text.toString() == "100%" }
        viewer.click(R.id.btnZoomIn)
        viewer.click(R.id.btnResetZoom)
        // Reset returns to 100% from 125%.
        waitFor("reset") { zoom.text.toString() == "100%" }
    }

    @Test
    fun kolobokTagsRenderDeleteWholeAndNeedPremium() {
        seedPost(me, "пост")
        val dialog = openFirstPost()
        val input = dialog.findViewById<EditText>(R.id.etCommentInput)
        input.setText("")
        input.append("привет [kolobok:wink]")
        // Appended tag text turns into a span at once.
        assertEquals("wink", input.text.getSpans(0, input.length(), KolobokSpan::class.java).single().smileName)
        input.setSelection(input.length())
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        // One DEL with the caret after "]" removes the whole 14-character tag "[kolobok:wink]",
        // not a single character.
        assertEquals("привет ", input.text.toString())
        // Only the tag whose bracket was erased goes; the next tag stays.
        input.append("[kolobok:wink] [kolobok:sad]")
        input.setSelection("привет [kolobok:wink]".length)
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        // The caret sits after the first tag, which goes, leaving both spaces: "привет " plus "
        // [kolobok:sad]".
        assertEquals("привет  [kolobok:sad]", input.text.toString())
        input.setText("привет ")
        input.setSelection(input.length())

        // The kolobok button has no id; it is found by its tag among the send button's siblings.
        val kolobokButton = (dialog.findViewById<Button>(R.id.btnSendComment).parent as View).findViewWithTag<Button>("BTN_KOLOBOK_COMMENT")
        kolobokButton.performClick()
        waitFor("picker") { hub.supportFragmentManager.findFragmentByTag("KolobokPickerBottomSheet") != null }
        val picker = hub.supportFragmentManager.findFragmentByTag("KolobokPickerBottomSheet") as DialogFragment
        val grid = picker.dialog!!.findViewById<RecyclerView>(R.id.rvKoloboks)
        // The picker shows one cell for each name in KOLOBOK_NAMES.
        waitFor("koloboks") { grid.childCount == KolobokManager.KOLOBOK_NAMES.size }
        grid.getChildAt(0).performClick()
        val offer = ShadowDialog.getLatestDialog()
        assertEquals("🌟 Вечный Премиум — Стрекоза", offer.findViewById<TextView>(R.id.tvDonateDialogTitle).text.toString())
        // For a user without premium, choosing a kolobok opens the premium offer and leaves the
        // input unchanged.
        assertEquals("привет ", input.text.toString())
        assertFalse(NetworkConfigManager.isPremiumUser(hub))

        NetworkConfigManager.setPremiumUser(hub, true) // as a paid premium invoice sets it
        // Inserted directly at the caret, which sits at the end of the text.
        KolobokManager.insertKolobok(input, "[kolobok:smile]")
        assertEquals("привет [kolobok:smile]", input.text.toString())
        assertNull(input.text.getSpans(0, input.length(), KolobokSpan::class.java).singleOrNull { it.smileName != "smile" })
    }
}
