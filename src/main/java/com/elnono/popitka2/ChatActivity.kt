/*
 * Runs a one-to-one encrypted chat. onCreate reads the partner from the intent and the user's id
 * and keys from private preferences, then connects the socket and loads history. Shown messages
 * are kept in shownMessages, keyed by id, so a read receipt from the socket can find a message and
 * show it again as read. Text goes out through sendSealed; images and voice are encrypted with a
 * fresh key and uploaded, and that key then travels inside a sealed text message. Socket events
 * are moved onto the main thread before they touch any view.
 */
package com.elnono.popitka2

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * An end-to-end encrypted chat with one partner (PARTNER_ID, PARTNER_PUBLIC_ID, PARTNER_NAME):
 * history, text, images and voice, each sealed for the partner and for the user's own copy, and
 * live events through the messenger socket.
 */
class ChatActivity : AppCompatActivity() {

    /**
     * -1 when the intent lacks PARTNER_ID; incoming messages and socket events are matched against
     * it.
     */
    var partnerId = -1
    var partnerPublicId = ""
    /**
     * -1 when not stored; it is the sender id of the user's own shown copies and is also given to
     * the socket and the adapter.
     */
    private var currentUserId = -1
    /**
     * Stays null when not stored and is only handed to the adapter; the other keys default to
     * empty strings.
     */
    private var myPrivateKey: String? = null
    private var mySigningKey = ""
    private var myPublicKey = ""
    /**
     * Keyed by message id in insertion order; showing the same id again replaces the entry but
     * keeps its place.
     */
    private val shownMessages = LinkedHashMap<Int, ChatMessageDto>()
    private lateinit var adapter: ChatAdapter
    private lateinit var rvMessages: RecyclerView
    private lateinit var tvTypingStatus: TextView
    private var socket: DragonflyWebSocketManager? = null
    /**
     * Time of the last typing signal sent, used to throttle the signals.
     */
    private var lastTypingSentAt = 0L
    private var recorder: MediaRecorder? = null
    /**
     * Set when recording really starts; the voice message's duration is measured from it.
     */
    private var recordingStartedAt = 0L
    /** Where a voice message is recorded before it is encrypted and sent. */
    val voiceFile: File get() = File(cacheDir, "voice_record.m4a")

    /**
     * Recording starts on a grant; a denial does nothing.
     */
    private val requestMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording()
    }
    /**
     * A cancelled picker yields null, and nothing is sent.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) lifecycleScope.launch { sendImage(uri) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        partnerId = intent.getIntExtra("PARTNER_ID", -1)
        partnerPublicId = intent.getStringExtra("PARTNER_PUBLIC_ID") ?: ""
        findViewById<TextView>(R.id.tvChatPartnerName).text = intent.getStringExtra("PARTNER_NAME") ?: ""
        // The user's id and keys come from this private preferences file.
        val prefs = getSharedPreferences("ArtSet_Secure_Vault", Context.MODE_PRIVATE)
        currentUserId = prefs.getInt("user_id", -1)
        myPrivateKey = prefs.getString("private_key", null)
        mySigningKey = prefs.getString("signing_key", "") ?: ""
        myPublicKey = prefs.getString("public_key", "") ?: ""
        tvTypingStatus = findViewById(R.id.tvTypingStatus)

        adapter = ChatAdapter(mutableListOf(), currentUserId, myPrivateKey, HardwareKeyStore(this), lifecycleScope)
        rvMessages = findViewById(R.id.rvMessages)
        // The list fills from the bottom, so a short history sits next to the input.
        rvMessages.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        rvMessages.adapter = adapter

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
        val etMessageInput = findViewById<EditText>(R.id.etMessageInput)
        etMessageInput.doAfterTextChanged {
            val now = System.currentTimeMillis()
            // At most one typing signal per 2 s: typing at 0.0, 1.5 and 2.1 s sends at 0.0 and 2.1
            // only; emptying the box sends nothing.
            if (!it.isNullOrEmpty() && now - lastTypingSentAt > 2000) {
                lastTypingSentAt = now
                socket?.sendTypingStatus(partnerId)
            }
        }
        findViewById<Button>(R.id.btnSendMessage).setOnClickListener {
            val text = etMessageInput.text.toString().trim()
            if (text.isNotEmpty()) {
                // The box is cleared at once, and the send runs in a coroutine.
                etMessageInput.setText("")
                lifecycleScope.launch { sendSealed(text) }
            }
        }
        findViewById<Button>(R.id.btnAttachImage).setOnClickListener { pickImage.launch("image/*") }
        // One button both starts and stops: while a recorder exists, a press stops the recording
        // and sends it.
        findViewById<Button>(R.id.btnRecordVoice).setOnClickListener { if (recorder == null) startRecording() else stopRecordingAndSend() }
        // Cancelling stops the recorder and discards the recorded file.
        findViewById<Button>(R.id.btnCancelVoice).setOnClickListener { stopRecorder(); voiceFile.delete() }

        // An empty token is used when none is set; events are posted to the main thread, since
        // onSocketEvent changes views.
        socket = DragonflyWebSocketManager(currentUserId, NetworkConfigManager.authToken ?: "") { type, data ->
            runOnUiThread { onSocketEvent(type, data) }
        }.also { it.connect() }
        loadHistory()
    }

    override fun onDestroy() {
        // Closes the socket and releases any recorder still running.
        socket?.disconnect()
        stopRecorder()
        super.onDestroy()
    }

    private fun show(message: ChatMessageDto) {
        // Stored before the adapter is told, so a later read receipt can find the message by id.
        shownMessages[message.id] = message
        adapter.addOrUpdateMessage(message)
        rvMessages.scrollToPosition(adapter.itemCount - 1)
    }

    /** Confirms to the partner that their shown messages were read. */
    private fun confirmRead(messages: Collection<ChatMessageDto>) {
        // Only the partner's messages not yet read count; e.g. 5 (mine), 6 and 7 (theirs, unread)
        // send 6 and 7; nothing is sent when none remain.
        val unread = messages.filter { it.sender_id == partnerId && !it.is_read }.map { it.id }
        if (unread.isNotEmpty()) socket?.sendMessagesReadConfirm(partnerId, unread)
    }

    private fun loadHistory() {
        lifecycleScope.launch {
            try {
                val history = withContext(Dispatchers.IO) { loadHistoryMessages() }
                // Rebuilt from scratch, so the map matches the list given to the adapter.
                shownMessages.clear()
                history.forEach { shownMessages[it.id] = it }
                adapter.setMessages(history)
                rvMessages.scrollToPosition(history.size - 1)
                confirmRead(history)
            } catch (e: Exception) {
                Toast.makeText(this@ChatActivity, e.message ?: "Ошибка загрузки истории", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun onSocketEvent(type: String, data: JSONObject) {
        when (type) {
            "new_message" -> {
                // Gson maps the nested message object; a message from anyone but this partner is
                // dropped.
                val message = Gson().fromJson(data.getJSONObject("message").toString(), ChatMessageDto::class.java)
                if (message.sender_id != partnerId) return
                show(message)
                confirmRead(listOf(message))
            }
            "typing" -> if (data.optInt("sender_id") == partnerId) {
                // Shown on each typing event from the partner and cleared 3 s later.
                tvTypingStatus.text = "печатает..."
                tvTypingStatus.postDelayed({ tvTypingStatus.text = "" }, 3000)
            }
            "message_read" -> if (data.optInt("reader_id") == partnerId) {
                val ids = data.getJSONArray("message_ids")
                // Only ids already shown are touched; each is shown again as a copy with is_read
                // true, which replaces the entry under the same id.
                for (i in 0 until ids.length()) shownMessages[ids.getInt(i)]?.let { show(it.copy(is_read = true)) }
            }
        }
    }

    /** Seals [plainText] for the partner and for the user's own copy, signs it and sends it. */
    private suspend fun sendSealed(plainText: String) {
        try {
            // One call returns the partner's key and prekeys; a missing or empty key ends the send
            // with an error toast.
            val (partnerKey, prekeys) = withContext(Dispatchers.IO) { fetchPrekeysForSend() }
            if (partnerKey.isNullOrEmpty()) throw IllegalStateException("Нет ключа собеседника")
            // Built on Default, a CPU-bound dispatcher, from the message and both public keys; the
            // prekeys it used come back and may be null.
            val (payload, usedPrekeys) = withContext(Dispatchers.Default) {
                DragonflyCryptoEngine.buildMultiDevicePayload(plainText, myPublicKey, partnerKey, prekeys)
            }
            // The plain text is signed, not the payload, with the signing key from preferences.
            val signature = DragonflyCryptoEngine.signMessage(plainText, mySigningKey)
            // No used prekeys are sent as an empty string.
            val sent = withContext(Dispatchers.IO) { sendEncryptedMessage(payload, signature, usedPrekeys ?: "") }
            // Shows the own message at once from the server's id and time, with that time in both
            // time arguments and is_read false.
            show(ChatMessageDto(sent.message_id, currentUserId, payload, signature, usedPrekeys, sent.created_at, sent.created_at, false))
        } catch (e: Exception) {
            Toast.makeText(this, e.message ?: "Ошибка отправки", Toast.LENGTH_SHORT).show()
        }
    }

    /** Encrypts media bytes with a fresh key, uploads them and sends the key in a sealed message. */
    private suspend fun sendMedia(bytes: ByteArray, type: String, extra: Map<String, Any> = emptyMap()) {
        try {
            // Encrypted on Default; the key and IV come back as base64 next to the cipher bytes.
            val (cipher, keyB64, ivB64) = withContext(Dispatchers.Default) { DragonflyCryptoEngine.encryptMediaBytes(bytes) }
            // Uploaded as opaque bytes named after the type, e.g. image.bin.
            val part = MultipartBody.Part.createFormData("file", "$type.bin", cipher.toRequestBody("application/octet-stream".toMediaTypeOrNull()))
            val uploaded = withContext(Dispatchers.IO) {
                // Every type other than image goes to the voice upload.
                if (type == "image") uploadImageChatMedia(part) else uploadVoiceChatMedia(part)
            }
            // The JSON carries type, uploaded file name, key and IV, then any extras such as
            // duration; the whole text is then sealed like a typed message.
            val media = JSONObject().put("type", type).put("file_id", uploaded.file_name).put("aes_key", keyB64).put("aes_iv", ivB64)
            extra.forEach { (k, v) -> media.put(k, v) }
            sendSealed(media.toString())
        } catch (e: Exception) {
            Toast.makeText(this, e.message ?: "Ошибка отправки файла", Toast.LENGTH_SHORT).show()
        }
    }

    private suspend fun sendImage(uri: Uri) {
        // An image that cannot be read ends here without a message.
        val bytes = withContext(Dispatchers.IO) { readImageBytes(uri) } ?: return
        sendMedia(bytes, "image")
    }

    private fun startRecording() {
        // Without the microphone permission, it is requested, and the grant callback calls this
        // again.
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestMic.launch(android.Manifest.permission.RECORD_AUDIO)
            return
        }
        try {
            // MediaRecorder needs this order: source, format, encoder and output file, then
            // prepare and start.
            recorder = MediaRecorder(this).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(voiceFile.absolutePath)
                prepare()
                start()
            }
            recordingStartedAt = System.currentTimeMillis()
            findViewById<TextView>(R.id.tvVoiceRecordingTimer).text = "● Запись..."
            findViewById<View>(R.id.layoutVoiceRecordingIndicator).visibility = View.VISIBLE
        } catch (e: Exception) {
            // A failed start resets the recorder and hides the indicator before the error toast.
            stopRecorder()
            Toast.makeText(this, e.message ?: "Микрофон недоступен", Toast.LENGTH_SHORT).show()
        }
    }

    private fun stopRecorder() {
        // stop throws when too little was captured; that is ignored so release still runs.
        try { recorder?.stop() } catch (_: Exception) { }
        recorder?.release()
        recorder = null
        findViewById<View>(R.id.layoutVoiceRecordingIndicator).visibility = View.GONE
    }

    private fun stopRecordingAndSend() {
        // Whole seconds rounded down, e.g. 4.9 s gives 4, taken before the recorder stops.
        val seconds = ((System.currentTimeMillis() - recordingStartedAt) / 1000).toInt()
        stopRecorder()
        lifecycleScope.launch {
            try {
                // Read after stopRecorder, since stopping completes the file.
                val bytes = withContext(Dispatchers.IO) { readVoiceBytes(voiceFile) }
                sendMedia(bytes, "audio", mapOf("duration" to seconds))
            } catch (e: Exception) {
                Toast.makeText(this@ChatActivity, e.message ?: "Запись не удалась", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
