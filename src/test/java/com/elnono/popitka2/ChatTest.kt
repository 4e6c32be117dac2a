/*
 * Robolectric tests of encrypted chat between two users registered on a stub server. Each test
 * starts a fresh server, signs up boris and then anna, keeps boris's token for raw requests, and
 * stores the pair as friends. anna then opens the chat from her friends list. The tests check what
 * the server stores against the crypto engine (ciphertext, signatures, media files and read flags)
 * as well as the texts shown in the message list. Sockets are closed after each test.
 */
package com.elnono.popitka2

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.elnono.popitka2.stub.StubServer
import java.io.File
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowMediaPlayer

/** End-to-end encrypted messages between two users registered through the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class ChatTest {
    /**
     * Read through a getter each time rather than captured once.
     */
    private val state get() = StubServer.state
    private var anna = 0
    private var boris = 0
    private lateinit var borisToken: String

    @Before
    fun setUp() {
        freshServer()
        signUp("boris")
        // Taken right after boris signs up, before the second sign-up, so raw requests can later
        // be sent as him.
        borisToken = NetworkConfigManager.authToken!!
        signUp("anna")
        anna = state.userByName("anna")!!.id
        boris = state.userByName("boris")!!.id
        // Friendships are stored as an ordered pair with the smaller id first, so the order here
        // matters.
        state.friends.add(minOf(anna, boris) to maxOf(anna, boris))
    }

    /**
     * Closes every socket so none carries over into the next test.
     */
    @org.junit.After
    fun tearDown() = DragonflyWebSocketManager.forceDisconnectAll()

    /** Anna's chat with Boris, opened from her friends list. */
    private fun openChatWithBoris(hub: DialogsActivity): ChatActivity {
        hub.click(R.id.btnNavFriends)
        val rv = hub.findViewById<RecyclerView>(R.id.rvFriends)
        waitFor("friends") { rv.adapter?.itemCount == 1 }
        rv.rowTexts()
        rv.getChildAt(0).findViewById<Button>(R.id.btnChat).performClick()
        return startedActivity(hub)
    }

    private fun ChatActivity.texts() = findViewById<RecyclerView>(R.id.rvMessages).rowTexts()

    @Test
    fun textIsSealedForBothAndTheDialogListShowsItDecrypted() {
        val chat = openChatWithBoris(signIn("anna").openedHub())
        chat.type(R.id.etMessageInput, "привет, Борис")
        chat.click(R.id.btnSendMessage)
        waitFor("sent") { chat.texts().any { it.startsWith("привет, Борис") } }
        val stored = state.messages.single()
        // The stored ciphertext must not contain the plain text.
        assertFalse(stored.encryptedText.contains("Борис"))
        // The signature must verify over the plain text with the sender's public signing key.
        assertTrue(DragonflyCryptoEngine.verifyMessage("привет, Борис", stored.signature, state.users[anna]!!.publicSigningKey))
        // Pins the stored timestamp so that the time shown in the recipient's row is fixed.
        stored.createdAt = "2024-05-01T09:05:00"

        val hub = signIn("boris").openedHub()
        hub.click(R.id.btnNavMessages)
        val dialogs = hub.findViewById<RecyclerView>(R.id.rvDialogs)
        waitFor("dialog list") { dialogs.adapter?.itemCount == 1 }
        // The recipient's dialog row must show the decrypted preview, not ciphertext.
        assertEquals("anna ● привет, Борис 1", dialogs.rowTexts().single())
        dialogs.getChildAt(0).performClick()
        val borisChat = startedActivity<ChatActivity>(hub)
        waitFor("history") { borisChat.texts().any { it.startsWith("привет, Борис") } }
        assertEquals("привет, Борис 09:05 ✔", borisChat.texts().single())
        // Opening the chat must mark the message read on the server.
        waitFor("read receipt") { stored.isRead }
    }

    @Test
    fun imageRoundTripsEncrypted() {
        val chat = openChatWithBoris(signIn("anna").openedHub())
        val png = File(RuntimeEnvironment.getApplication().cacheDir, "pic.png").apply {
            // The image is copied from a test resource into the app cache so the app can read it
            // through a file URI.
            writeBytes(ChatTest::class.java.getResourceAsStream("pixel.png")!!.readBytes())
        }
        assertTrue(png.length() > 0)
        chat.click(R.id.btnAttachImage)
        val request = shadowOf(chat).nextStartedActivityForResult
        // Answers the attach button's picker request with the file, as a gallery would.
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        waitFor("image message") { state.messages.isNotEmpty() }
        val myKey = chat.getSharedPreferences("ArtSet_Secure_Vault", Context.MODE_PRIVATE).getString("private_key", null)
        // The sender can decrypt its own message (isMine = true) into a JSON description of the
        // media.
        val media = JSONObject(DragonflyCryptoEngine.decryptMessageRealPFS(state.messages.single().encryptedText, myKey, isMine = true))
        assertEquals("image", media.getString("type"))
        val onServer = state.files["chat_media/${media.getString("file_id")}"]!!
        // The uploaded file must differ from the image bytes, while decrypting it with the
        // message's key and IV restores them exactly.
        assertFalse(onServer.contentEquals(png.readBytes()))
        assertTrue(png.readBytes().contentEquals(DragonflyCryptoEngine.decryptMediaBytes(onServer, media.getString("aes_key"), media.getString("aes_iv"))))
        // Passes once the decrypted image has been put into the memory cache under its file id.
        waitFor("shown decrypted") { MediaCacheManager.memoryCache.get(media.getString("file_id")) != null }
    }

    @Test
    fun voiceIsRecordedSentAndPlayed() {
        val chat = openChatWithBoris(signIn("anna").openedHub())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every clip reports a 4000 ms duration to the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
        for (n in 1..2) {
            chat.click(R.id.btnRecordVoice)
            // Each clip gets a distinct byte pattern (byte i = i % 7 + n), so the played file can
            // be matched to its recording.
            chat.voiceFile.writeBytes(ByteArray(3000) { (it % 7 + n).toByte() }) // what the microphone recorded
            chat.click(R.id.btnRecordVoice)
            waitFor("voice message $n") { chat.texts().count { it.startsWith("▶") } == n }
        }
        val rv = chat.findViewById<RecyclerView>(R.id.rvMessages)
        val buttons = (0..1).map { rv.getChildAt(it).findViewById<Button>(R.id.btnPlayVoice) }
        // The second tap comes while the first clip still downloads: only the second one plays.
        buttons[0].performClick()
        buttons[1].performClick()
        waitFor("playing") { VoicePlayerManager.currentlyPlayingFileId != null }
        val played = File(chat.cacheDir, "voice_${VoicePlayerManager.currentlyPlayingFileId}.m4a")
        // The played file must hold the second clip's pattern, n = 2.
        assertTrue(played.readBytes().contentEquals(ByteArray(3000) { (it % 7 + 2).toByte() }))
        // The first button stays at play and only the second shows pause.
        assertEquals(listOf("▶", "⏸"), buttons.map { it.text.toString() })
        VoicePlayerManager.stopVoice()
    }

    @Test
    fun partnersMessageArrivesThroughTheSocket() {
        val chat = openChatWithBoris(signIn("anna").openedHub())
        // Waits until the chat has opened a socket on the stub server.
        waitFor("socket") { state.chatSockets[anna].orEmpty().isNotEmpty() }
        // The server restarts: it closes the socket, and the app connects again.
        val first = state.chatSockets[anna]!!.single()
        // 1001 is the standard WebSocket "going away" close code.
        first.close(1001, "restart")
        waitFor("socket again") { state.chatSockets[anna].orEmpty().let { it.isNotEmpty() && first !in it } }
        val annaUser = state.users[anna]!!
        val borisUser = state.users[boris]!!
        // The payload is sealed for both public keys, as the app would send it, and is then posted
        // as boris over plain HTTP.
        val (payload, _) = DragonflyCryptoEngine.buildMultiDevicePayload("Боря на связи", borisUser.publicKey, annaUser.publicKey)
        val body = FormBody.Builder().add("recipient_public_id", annaUser.publicId).add("encrypted_text", payload)
            .add("signature", "sig").add("prekey_uuid", "").build()
        OkHttpClient().newCall(Request.Builder().url(StubServer.start() + "api/send_message")
            .header("Authorization", "Bearer $borisToken").post(body).build()).execute().close()
        waitFor("pushed message") { chat.texts().any { it.startsWith("Боря на связи") } }
        // Receiving the message over the socket must also mark it read on the server.
        waitFor("confirmed read") { state.messages.single().isRead }
    }
}
