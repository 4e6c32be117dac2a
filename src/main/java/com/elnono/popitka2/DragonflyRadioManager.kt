/*
 * Keeps one WebSocket connection to a community's radio channel, turns incoming JSON frames into
 * typed events for a RadioEventListener, and sends JSON commands back. Every socket callback is
 * posted to the main looper, so parsing, listener calls, the ping timer and reconnect scheduling
 * all run on the main thread. connect() opens a socket whose onOpen starts a 15-second ping loop
 * and sends hello. A close or failure of the current socket stops pings and, unless disconnect()
 * was called, schedules a reconnect with a delay that grows linearly. The webSocket field marks
 * which socket is current, and the stale-socket checks compare against it.
 */
package com.elnono.popitka2

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class DragonflyRadioManager(
    private val communityId: Int,
    private val callback: RadioEventListener
) {
    /**
     * The socket currently in use; it is null before connect() and after disconnect(), which makes
     * every send a no-op.
     */
    private var webSocket: WebSocket? = null
    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Reset to zero in onOpen and raised by scheduleReconnect, so after a successful open the next
     * failure waits one second again.
     */
    private var reconnectAttempts = 0
    private val maxReconnectDelayMs = 15000L
    /**
     * Set by disconnect() and cleared by connect(); while set, close events and pending reconnects
     * do not open a new socket.
     */
    private var isClosedManually = false


    interface RadioEventListener {
        fun onRadioState(state: RadioStateDto)
        fun onListenersUpdated(count: Int)
        fun onChatMessage(message: RadioChatMessageDto)
        fun onPlaylistChanged()
        fun onVoiceStart(speakerName: String)
        fun onVoiceEnd()
        fun onVoiceClip(clip: RadioVoiceDto)
        fun onConnectionStatusChanged(isConnected: Boolean)
        fun onError(errorText: String)
    }

    /**
     * Builds a new socket and overwrites the field without closing the previous socket, so the
     * stale-socket checks in the callbacks are what keep an old socket from acting.
     */
    fun connect() {
        isClosedManually = false

        // Токен берётся заново при каждом подключении
        val authToken = NetworkConfigManager.authToken ?: ""
        // For example, with communityId 7 and token abc, the path after BASE_URL is
        // ws/radio/7?token=abc; a null token gives an empty token value.
        val websocketUrl = "${NetworkConfigManager.BASE_URL}ws/radio/$communityId?token=$authToken"

        val request = Request.Builder()
            .url(websocketUrl)
            .header("Origin", NetworkConfigManager.ORIGIN_HEADER_URL)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .build()

        // OkHttp calls this listener on its own thread, and each handler below hands its work to
        // mainHandler.
        webSocket = NetworkConfigManager.okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                reconnectAttempts = 0
                mainHandler.post {
                    callback.onConnectionStatusChanged(true)
                    // The ping timer starts before hello is sent, and both run only after the open
                    // is reported to the listener.
                    startPingTimer()
                    sendHello()
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                mainHandler.post {
                    handleIncomingJson(text)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close frame with the same code so the close handshake
                // finishes and onClosed fires.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                mainHandler.post {
                    // A socket that disconnect() let go, or a later connect() replaced, is done
                    // with: its close neither stops the current socket's pings nor reconnects.
                    if (webSocket !== this@DragonflyRadioManager.webSocket) return@post
                    stopPingTimer()
                    callback.onConnectionStatusChanged(false)
                    if (!isClosedManually) {
                        scheduleReconnect()
                    }
                }
            }

            // A failure is handled the same way as a clean close: pings stop, the listener is
            // told, and a reconnect is scheduled unless the close was manual.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                mainHandler.post {
                    if (webSocket !== this@DragonflyRadioManager.webSocket) return@post
                    stopPingTimer()
                    callback.onConnectionStatusChanged(false)
                    if (!isClosedManually) {
                        scheduleReconnect()
                    }
                }
            }
        })
    }

    private fun handleIncomingJson(json: String) {
        try {
            val obj = gson.fromJson(json, JsonObject::class.java)
            // A frame without a string type is ignored. JSON that is not an object throws and is
            // caught below.
            val type = obj?.get("type")?.asString ?: return

            when (type) {
                "radio_state" -> {
                    val stateDto = gson.fromJson(json, RadioStateDto::class.java)
                    callback.onRadioState(stateDto)
                }
                "chat" -> {
                    val msgDto = gson.fromJson(json, RadioChatMessageDto::class.java)
                    callback.onChatMessage(msgDto)
                }
                "playlist_changed" -> {
                    callback.onPlaylistChanged()
                }
                "voice_start" -> {
                    // If the speaker name is missing, a fixed default name is used.
                    val name = obj.get("name")?.asString ?: "Ведущий"
                    callback.onVoiceStart(name)
                }
                "voice_end" -> {
                    callback.onVoiceEnd()
                }
                "voice" -> {
                    val voiceDto = gson.fromJson(json, RadioVoiceDto::class.java)
                    callback.onVoiceClip(voiceDto)
                }
                "listeners" -> {
                    val count = obj.get("count")?.asInt ?: 0
                    callback.onListenersUpdated(count)
                }
                "system" -> {
                    val text = obj.get("text")?.asString ?: ""
                    // Server system notices reach the listener as chat messages marked with kind
                    // "system".
                    callback.onChatMessage(RadioChatMessageDto(text = text, kind = "system"))
                }
                "error" -> {
                    val errorMsg = obj.get("text")?.asString ?: "Ошибка радио"
                    callback.onError(errorMsg)
                }
                "pong" -> {
                    // Серверный понг, ничего не делаем
                }
            }
        } catch (e: Exception) {
            // Any parse or listener exception is logged and the frame is dropped, so one bad frame
            // does not end the posted task with a crash.
            Log.e("DragonflyRadioManager", "Error parsing incoming frame: ${e.message}")
        }
    }

    // --- Keep-Alive & Reconnect Scheduler ---
    private val pingRunnable = object : Runnable {
        // Sends a ping and then re-posts itself, so pings repeat every 15 seconds until
        // stopPingTimer removes it.
        override fun run() {
            sendPing()
            mainHandler.postDelayed(this, 15000)
        }
    }

    private fun startPingTimer() {
        // Removing any pending run first prevents two ping chains from running after a reconnect.
        stopPingTimer()
        mainHandler.postDelayed(pingRunnable, 15000)
    }

    private fun stopPingTimer() {
        mainHandler.removeCallbacks(pingRunnable)
    }

    private fun scheduleReconnect() {
        // The delay grows by one second per attempt: attempt 1 waits 1000 ms, attempt 5 waits 5000
        // ms, and attempt 16 or later is capped at 15000 ms.
        reconnectAttempts++
        val delay = (reconnectAttempts * 1000L).coerceAtMost(maxReconnectDelayMs)
        // The check is repeated here because disconnect() may run during the wait; without it a
        // late callback would reopen a socket after the user left, or open a second one beside a
        // socket that connect() has opened since.
        val failedSocket = webSocket
        mainHandler.postDelayed({
            if (!isClosedManually && webSocket === failedSocket) {
                connect()
            }
        }, delay)
    }

    // --- Outgoing Sends ---
    fun sendHello() {
        // Like the other sends, it is silently skipped when no socket is current.
        val obj = JsonObject().apply { addProperty("type", "hello") }
        webSocket?.send(obj.toString())
    }

    fun sendSync() {
        val obj = JsonObject().apply { addProperty("type", "sync") }
        webSocket?.send(obj.toString())
    }

    fun sendPing() {
        val obj = JsonObject().apply { addProperty("type", "ping") }
        webSocket?.send(obj.toString())
    }

    /**
     * Reports the measured length of an audio item in seconds under the keys audio_id and
     * duration.
     */
    fun sendMetaDuration(audioId: Int, durationSeconds: Double) {
        val obj = JsonObject().apply {
            addProperty("type", "meta")
            addProperty("audio_id", audioId)
            addProperty("duration", durationSeconds)
        }
        webSocket?.send(obj.toString())
    }

    /**
     * Reports the finished track's playlist index to the server.
     */
    fun sendTrackEnded(trackIndex: Int) {
        val obj = JsonObject().apply {
            addProperty("type", "track_ended")
            addProperty("index", trackIndex)
        }
        webSocket?.send(obj.toString())
    }

    fun sendChat(text: String) {
        val obj = JsonObject().apply {
            addProperty("type", "chat")
            addProperty("text", text)
        }
        webSocket?.send(obj.toString())
    }

    fun sendVoiceStart() {
        val obj = JsonObject().apply { addProperty("type", "voice_start") }
        webSocket?.send(obj.toString())
    }

    fun sendVoiceEnd() {
        val obj = JsonObject().apply { addProperty("type", "voice_end") }
        webSocket?.send(obj.toString())
    }

    /**
     * The recorded clip goes in one text frame as base64 data, with its mime type and its length
     * in seconds.
     */
    fun sendVoiceClip(mime: String, durationSec: Double, base64Data: String) {
        val obj = JsonObject().apply {
            addProperty("type", "voice")
            addProperty("mime", mime)
            addProperty("duration", durationSec)
            addProperty("data", base64Data)
        }
        webSocket?.send(obj.toString())
    }

    fun disconnect() {
        // The flag is set before the close is requested, so the pending reconnect task and a later
        // close callback both see the manual close.
        isClosedManually = true
        stopPingTimer()
        webSocket?.close(1000, "User Left Radio")
        // Clearing the reference makes later sends no-ops; the closing socket's own callbacks
        // still post onClosed, which then finds it is no longer current and does nothing.
        webSocket = null
    }
}
