/*
 * Drives the hub's feed end to end against the stub server. Each test seeds posts, polls, files or
 * tracks into StubServer.state, reopens the hub, waits for the feed's RecyclerView to reach an
 * expected size, then clicks row controls. Results are checked in both the row's texts and the
 * stub's stored state. setUp resets the stub and signs up "anna" before every test. reopen must
 * come after seeding so the hub loads the seeded data. It also sets hub and rv, which the rest of
 * each test reads.
 */
package com.elnono.popitka2

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.elnono.popitka2.stub.StubPoll
import com.elnono.popitka2.stub.StubPollOption
import com.elnono.popitka2.stub.StubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The hub's feed and every action on a post, against the stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class FeedTest {
    /**
     * Set only by reopen. Being lateinit, reading it earlier throws.
     */
    private lateinit var hub: DialogsActivity
    private lateinit var rv: RecyclerView
    /**
     * The signed-in user's id, read in setUp after sign-up so it is anna's id.
     */
    private var me = 0

    @Before
    fun setUp() {
        // The stub is reset before sign-up, so the new account is stored in the fresh state.
        freshServer()
        lastMain = signUp("anna")
        me = NetworkConfigManager.currentUserId
    }

    /**
     * The MainActivity from sign-up; reopen opens the hub from it and fails if it is null.
     */
    private var lastMain: MainActivity? = null
    /**
     * Counts the adapter's items, not only the rows on screen. This is what the paging checks rely
     * on.
     */
    private fun feedSize() = rv.adapter!!.itemCount

    @Test
    fun feedPagesAndChangesType() {
        val stranger = stubUser("boris").id
        // 25 own posts, then 3 by another user, each liked by me. That gives 28 posts, and each of
        // boris's posts carries one like.
        repeat(25) { seedPost(me, "мой пост $it") }
        repeat(3) { seedPost(stranger, "чужой пост $it").likes.add(me) }
        val hub = reopen()
        // A page holds 20 posts. The last seeded post is expected on top, and the author rating
        // reads 3.0 from boris's 3 likes.
        waitFor("first page") { feedSize() == 20 }
        assertEquals("чужой пост 2", hub.postsAdapter.posts[0].description)
        assertEquals("★ 3.0", rv.postRow(0).tvAuthorRating.text.toString())
        rv.scrollToPosition(19)
        // Scrolling to the end of the first page loads the rest: 20 + 8 = 28.
        waitFor("second page") { feedSize() == 28 }

        hub.click(R.id.btnFeedTabFriends)
        // The friends feed here has only anna's own 25 posts, newest first. Its first page is
        // again 20.
        waitFor("friends feed") { hub.currentFeedType == "friends" && feedSize() == 20 && hub.postsAdapter.posts[0].description == "мой пост 24" }
        rv.scrollToPosition(19)
        waitFor("friends second page") { feedSize() == 25 }
        assertTrue(hub.postsAdapter.posts.all { it.user_id == me })
    }

    /**
     * The two seeded posts show newest first: "gone" is row 0 and "kept" is row 1.
     */
    @Test
    fun likeIsKeptAndRolledBackWhenTheServerFails() {
        val kept = seedPost(me, "нравится")
        val gone = seedPost(me, "удалят")
        reopen()
        waitFor("feed") { feedSize() == 2 }
        rv.postRow(1).btnLike.performClick()
        waitFor("like stored") { me in kept.likes }
        assertEquals("♥ 1", rv.postRow(1).btnLike.text.toString())

        // The post is deleted only in the stub while its row stays on screen, so the next like
        // request fails on the server.
        StubServer.state.posts.remove(gone.id)
        val row = rv.postRow(0)
        row.btnLike.performClick()
        // The count changes right after the click, before the server answers.
        assertEquals("♥ 1", row.btnLike.text.toString())
        // After the failure the label returns to its no-likes text and the post's is_liked flag is
        // cleared.
        waitFor("rollback") { row.btnLike.text.toString().startsWith("Мне нравится") }
        assertFalse(hub.postsAdapter.posts[0].is_liked)
    }

    @Test
    fun commentSendReplyLikeAndDelete() {
        val post = seedPost(me, "обсуждаем")
        reopen()
        waitFor("feed") { feedSize() == 1 }
        val row = rv.postRow(0)
        row.btnCommentsToggle.performClick()
        // Opening an empty thread shows the no-comments text before anything is sent.
        waitFor("empty comments") { row.layoutCommentsList.textView("Комментариев пока нет") != null }
        row.etCommentInput.setText("первый")
        row.btnSendComment.performClick()
        waitFor("comment shown") { row.layoutCommentsList.textView("первый") != null }
        // The toggle's label shows the new comment count.
        assertEquals("💬 Комментарии (1)", row.btnCommentsToggle.text.toString())

        // Choosing reply on a comment shows its author as the reply target.
        row.layoutCommentsList.textView("Ответить")!!.performClick()
        assertEquals("Ответ для: anna", row.tvReplyToText.text.toString())
        row.etCommentInput.setText("ответ")
        row.btnSendComment.performClick()
        waitFor("reply shown") { row.layoutCommentsList.textView("↳ в ответ anna") != null }
        // Takes the first two comments in the map's iteration order and expects them to be the
        // first comment and then the reply.
        val (first, reply) = StubServer.state.comments.values.toList()
        assertEquals(first.id, reply.parentId)
        assertEquals(post.id, reply.postId)

        // Clicks the first matching like control, which belongs to the first comment, so the like
        // is expected on it.
        row.layoutCommentsList.textView("♡")!!.performClick()
        waitFor("comment like") { me in first.likes }

        row.layoutCommentsList.textView("✕")!!.performClick()
        // Deleting the first comment is expected to empty the stub's comments, so its reply goes
        // too.
        waitFor("deleted with its reply") { StubServer.state.comments.isEmpty() && row.layoutCommentsList.textView("первый") == null }
    }

    @Test
    fun repostGivesTheGoldenTicketOnce() {
        // The author is a bare id from nextId with no account behind it, so the post belongs to
        // someone other than me.
        val post = seedPost(StubServer.state.nextId(), "интересное")
        reopen()
        waitFor("feed") { feedSize() == 1 }
        rv.postRow(0).btnShare.performClick()
        // The first repost earns the special toast; the second gets the plain one.
        waitFor("golden ticket") { latestToast() == "🌟 Золотой билет! Запись отправлена в общую ленту!" }
        rv.postRow(0).btnShare.performClick()
        waitFor("plain repost") { latestToast() == "Репост на вашей стене" }
        // Both reposts are stored as separate posts by me pointing at the original.
        assertEquals(2, StubServer.state.posts.values.count { it.repostOf == post.id && it.userId == me })
    }

    @Test
    fun ownerPinsAndDeletesOthersCannot() {
        // "other" is seeded first, so it is row 1 and "mine" is row 0.
        val other = seedPost(StubServer.state.nextId(), "чужой")
        val mine = seedPost(me, "мой")
        reopen()
        waitFor("feed") { feedSize() == 2 }
        // Pin and delete controls are hidden on another user's post.
        assertEquals(View.GONE, rv.postRow(1).btnPinPost.visibility)
        assertEquals(View.GONE, rv.postRow(1).btnDeletePost.visibility)

        val row = rv.postRow(0)
        row.btnPinPost.performClick()
        // Pinning is checked in both the stub and the row's badge, and the second click undoes
        // both.
        waitFor("pinned") { mine.pinned && row.tvPinnedBadge.visibility == View.VISIBLE }
        assertEquals("📌 Открепить", row.btnPinPost.text.toString())
        row.btnPinPost.performClick()
        waitFor("unpinned") { !mine.pinned && row.tvPinnedBadge.visibility == View.GONE }

        row.btnDeletePost.performClick()
        waitFor("deleted") { feedSize() == 1 && latestToast() == "Запись удалена" }
        // Deleting removes only my post from the stub; the other user's post stays.
        assertNull(StubServer.state.posts[mine.id])
        assertNotNull(StubServer.state.posts[other.id])
    }

    @Test
    fun voteShowsPercentages() {
        val state = StubServer.state
        val stranger = state.nextId()
        val yes = StubPollOption(state.nextId(), "Да", mutableSetOf(stranger))
        val no = StubPollOption(state.nextId(), "Нет")
        seedPost(me, "опрос", poll = StubPoll(state.nextId(), "Чай?", listOf(yes, no)))
        reopen()
        waitFor("feed") { feedSize() == 1 }
        val row = rv.postRow(0)
        assertNull(row.layoutPollOptions.textView("Да —"))
        row.layoutPollOptions.textView("Нет")!!.performClick()
        waitFor("vote counted") { me in no.voters && rv.postRow(0).layoutPollOptions.textView("✔ Нет") != null }
        val options = rv.postRow(0).layoutPollOptions
        // After my vote there are two votes in all, so each option shows 1 of 2 = 50%. My choice
        // carries the check mark.
        assertEquals("✔ Нет — 1 (50%)", options.textView("✔ Нет")!!.text.toString())
        assertEquals("Да — 1 (50%)", options.textView("Да")!!.text.toString())
    }

    @Test
    fun galleryPagesAndDownloads() {
        // Three small files are stored under uploads, and their paths become the post's photos.
        val paths = (1..3).map { StubServer.state.storeFile("uploads", "p$it.png", ByteArray(10)) }
        seedPost(me, "фото", photos = paths)
        reopen()
        waitFor("feed") { feedSize() == 1 }
        val row = rv.postRow(0)
        assertEquals("Кадр 1 из 3", row.tvPhotoIndex.text.toString())
        // At the first photo the previous button is disabled; at the last, next is disabled.
        assertFalse(row.btnPhotoPrev.isEnabled)
        row.btnPhotoNext.performClick()
        waitFor("second photo") { row.tvPhotoIndex.text.toString() == "Кадр 2 из 3" }
        row.btnPhotoNext.performClick()
        waitFor("last photo") { row.tvPhotoIndex.text.toString() == "Кадр 3 из 3" && !row.btnPhotoNext.isEnabled }
        row.btnPhotoDownload.performClick()
        // Reads the download shadow's private static counter by reflection to get the id of the
        // last queued request.
        val lastId = org.robolectric.shadows.ShadowDownloadManager::class.java.getDeclaredField("queueCounter")
            .apply { isAccessible = true }.getLong(null)
        val dm = shadowOf(hub.getSystemService(DownloadManager::class.java))
        // The queued download is expected to point at the photo on screen, the third one.
        assertTrue(shadowOf(dm.getRequest(lastId)).uri.toString().endsWith(paths[2]))
    }

    @Test
    fun postTrackPlaysInlineAndIsAddedToMyMusic() {
        val owner = StubServer.state.nextId()
        val track = StubServer.state.addTrack(owner, "Песня", "Группа", ByteArray(100))
        // The track belongs to another user, so adding it copies it into my music.
        seedPost(owner, "музыка", audioIds = listOf(track.id))
        reopen()
        waitFor("feed") { feedSize() == 1 }
        val tracks = rv.postRow(0).layoutPostAudios
        tracks.findViewById<View>(R.id.btnTrackAddToMy).performClick()
        // After adding, the button's label changes to a check mark and the stub lists the track in
        // my music.
        waitFor("added") { tracks.findViewById<android.widget.Button>(R.id.btnTrackAddToMy).text.toString() == "✔" }
        assertTrue(StubServer.state.myAudio[me]!!.contains(track.id))
        tracks.findViewById<View>(R.id.btnTrackPlay).performClick()
        // Play is expected to load this track's file into the shared player and start it.
        assertTrue(FeedAudioPlayerManager.isCurrentTrack(track.id))
        assertTrue(FeedAudioPlayerManager.getPlayer(hub).playWhenReady)
        assertTrue(FeedAudioPlayerManager.getPlayer(hub).currentMediaItem!!.localConfiguration!!.uri.toString().endsWith(track.filePath))
        // Stops the shared player before the test ends.
        FeedAudioPlayerManager.stop()
    }

    @Test
    fun publishTextPollAndPhotoLandsOnTop() {
        seedPost(me, "старый")
        reopen()
        waitFor("feed") { feedSize() == 1 }
        // A small real file in the cache dir stands in for the picked image, so its upload can be
        // compared byte for byte.
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "pick.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        hub.click(R.id.btnFeedAttachPhoto)
        val request = shadowOf(hub).nextStartedActivityForResult
        // Answers the picker started by the attach button with the file's Uri.
        shadowOf(hub).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertEquals("📷 1", hub.findViewById<android.widget.TextView>(R.id.tvFeedAttachStatus).text.toString())

        hub.type(R.id.etFeedPostText, "новый пост")
        // Turning the poll on shows option rows; the first two are filled in below.
        hub.click(R.id.btnFeedTogglePoll)
        hub.type(R.id.etFeedPollQuestion, "Куда?")
        val options = hub.findViewById<android.widget.LinearLayout>(R.id.layoutFeedPollOptionsList)
        options.getChildAt(0).findViewById<android.widget.EditText>(R.id.etOptionText).setText("В лес")
        options.getChildAt(1).findViewById<android.widget.EditText>(R.id.etOptionText).setText("В поле")
        hub.click(R.id.btnFeedPublish)
        // The new post goes on top of the older one.
        waitFor("published") { feedSize() == 2 && hub.postsAdapter.posts[0].description == "новый пост" }
        val top = hub.postsAdapter.posts[0]
        assertEquals(listOf("В лес", "В поле"), top.poll!!.options!!.map { it.text })
        // The photo's URL is the key under which the stub stored the uploaded bytes.
        assertTrue(StubServer.state.files[top.photos!!.single().url]!!.contentEquals(byteArrayOf(1, 2, 3)))
        // The text field is cleared after publishing.
        assertEquals("", hub.etFeedPostText.text.toString())
    }

    /**
     * Must run after seeding. It opens a new hub and points hub and rv at it for the checks that
     * follow.
     */
    private fun reopen(): DialogsActivity {
        hub = lastMain?.openedHub() ?: error("no sign-in")
        rv = hub.findViewById(R.id.rvFeed)
        return hub
    }
}
