/*
 * Keeps one WebSocket, shared by every instance, that carries events to and from the chat server.
 * Each instance adds its callback to a shared listener set; connect() records the client id and
 * token, closes the socket if they changed, and opens a new one through connectInternal. Each
 * incoming text frame is parsed as JSON, given a key, dropped if that key was seen within five
 * seconds, and otherwise passed to every listener. On a close or failure that disconnect() did not
 * cause, a reconnect is posted to the main looper three seconds later, as long as listeners
 * remain. The send helpers build JSON payloads and write them to the same socket.
 */
package com.elnono.popitka2

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CopyOnWriteArraySet
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each instance is only a handle: its callback joins the shared listener set, and every connection
 * state lives in the companion.
 */
class DragonflyWebSocketManager(
    private val clientId: Int,
    private val token: String,
    private val onEventReceived: (eventType: String, data: JSONObject) -> Unit
) {

    companion object {
        private const val TAG = "DRAGONFLY_WS"
        /**
         * Assigned as soon as newWebSocket returns, before the handshake finishes, so a non-null
         * value does not mean the socket is open.
         */
        private var sharedWebSocket: WebSocket? = null
        private var isConnecting = false
        /**
         * Set only by disconnect() and forceDisconnectAll(); it stops close and failure callbacks
         * from scheduling a reconnect, and connectInternal clears it.
         */
        private var isManualDisconnect = false
        /**
         * Holds -1 and an empty token until the first connect(); connectInternal refuses to open a
         * socket with either value.
         */
        private var activeClientId = -1
        private var activeToken = ""

        // Дедупликация входящих событий от сервера:
        // карта ключ события → время обработки (не более 300 записей)
        private const val WS_DEDUP_WINDOW_MS = 5000L
        /**
         * The third argument turns on access order, so a lookup moves a key to the tail and
         * removeEldestEntry drops the least recently touched key once there are more than 300.
         */
        private val processedWsEventsMap = object : LinkedHashMap<String, Long>(256, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean {
                return size > 300
            }
        }

        /**
         * Возвращает true если событие с данным ключом уже обрабатывалось в пределах
         * WS_DEDUP_WINDOW_MS.
         */
        private fun isDuplicateWsEvent(key: String): Boolean {
            val now = System.currentTimeMillis()
            synchronized(processedWsEventsMap) {
                val prev = processedWsEventsMap[key]
                // A duplicate hit does not refresh the stored time, so the window is measured from
                // the time that was stored. Example: a key stored at 1000 ms is a duplicate at
                // 4000 (3000 < 5000), but not at 7000, where the time is stored again.
                if (prev != null && now - prev < WS_DEDUP_WINDOW_MS) {
                    return true
                }
                processedWsEventsMap[key] = now
            }
            return false
        }
        
        // Общий реестр подписчиков коннектора
        private val listeners = CopyOnWriteArraySet<(String, JSONObject) -> Unit>()
        /**
         * Reconnects are posted here, so connectInternal called from a reconnect runs on the main
         * thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        private val reconnectRunnable = Runnable { connectInternal() }

        /**
         * Отправляет JSON в общий сокет; возвращает false, если сокет неактивен.
         */
        @Synchronized
        fun sendSharedJson(json: JSONObject): Boolean {
            val ws = sharedWebSocket
            return if (ws != null) {
                // Returns OkHttp's own result, which is false when the frame could not be queued.
                ws.send(json.toString())
            } else {
                Log.w(TAG, "Попытка отправки при неактивном сокете: ${json.optString("type")}")
                false
            }
        }

        @Synchronized
        private fun connectInternal() {
            if (activeClientId <= 0 || activeToken.isEmpty()) return
            // Stops a second socket from opening while one exists or a handshake is still pending.
            if (sharedWebSocket != null || isConnecting) return

            isConnecting = true
            isManualDisconnect = false
            
            // URL содержит client_id и токен
            val baseUrl = "${NetworkConfigManager.BASE_URL}ws/chat/$activeClientId"
            // The token is passed in the query string.
            val url = "$baseUrl?token=$activeToken"
            
            val request = Request.Builder()
                .url(url)
                .build()

            Log.i(TAG, "Установка единого WebSocket-соединения для клиента $activeClientId...")

            // newWebSocket returns at once and the handshake runs in the background; isConnecting
            // stays true until onOpen or onFailure resets it.
            sharedWebSocket = NetworkConfigManager.okHttpClient.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    isConnecting = false
                    Log.i(TAG, "✅ WebSocket-туннель Стрекозы успешно установлен!")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    try {
                        val jsonEvent = JSONObject(text)
                        val eventType = jsonEvent.optString("type", "unknown")
                        
                        // Дедупликация входящих событий для коннектора
                        val eventId = when {
                            jsonEvent.has("notification_id") -> jsonEvent.optString("notification_id")
                            jsonEvent.has("message_id") -> jsonEvent.optString("message_id")
                            jsonEvent.has("msg_id") -> jsonEvent.optString("msg_id")
                            jsonEvent.has("id") -> jsonEvent.optString("id")
                            // A call session sends many events of one type (candidates, say), so
                            // its id is joined with the event's own text.
                            jsonEvent.has("session_id") -> "${jsonEvent.optString("session_id")}_${text.hashCode()}"
                            jsonEvent.optJSONObject("message")?.has("id") == true -> jsonEvent.optJSONObject("message")?.optString("id")
                            jsonEvent.optJSONObject("data")?.has("id") == true -> jsonEvent.optJSONObject("data")?.optString("id")
                            jsonEvent.optJSONObject("data")?.has("notification_id") == true -> jsonEvent.optJSONObject("data")?.optString("notification_id")
                            jsonEvent.optJSONObject("notification")?.has("id") == true -> jsonEvent.optJSONObject("notification")?.optString("id")
                            else -> null
                        }
                        
                        val eventKey = if (!eventId.isNullOrEmpty()) {
                            "${eventType}_$eventId"
                        } else {
                            // Fallback hash by exact data string if no ID is present
                            "${eventType}_${text.hashCode()}"
                        }
                        
                        if (isDuplicateWsEvent(eventKey)) {
                            Log.d(TAG, "Пропуск дубликата входящего WS пакета: $eventKey")
                            // Returns from onMessage, so a duplicate reaches no listener.
                            return
                        }
                        
                        // Рассылаем зарегистрированным слушателям
                        listeners.forEach { listenerFn ->
                            try {
                                // Listeners run on OkHttp's thread, not the main thread. Each call
                                // is wrapped separately, so one that throws does not keep the
                                // others from running.
                                listenerFn.invoke(eventType, jsonEvent)
                            } catch (e: Exception) {
                                Log.e(TAG, "Ошибка обработки события слушателем: ${e.message}")
                            }
                        }
                    } catch (e: Exception) {
                        // A frame that is not a JSON object is logged and dropped.
                        Log.e(TAG, "Ошибка парсинга WS JSON: ${e.message}")
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    Log.w(TAG, "Сокет закрывается сервером ($code): $reason")
                    // Answering the server's close frame completes the close, so onClosed runs.
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    Log.w(TAG, "Сокет закрыт ($code): $reason")
                    synchronized(DragonflyWebSocketManager::class.java) {
                        // Only the current socket is cleared, so a late close from a socket
                        // replaced on a user switch cannot null the new one.
                        if (sharedWebSocket == webSocket) {
                            sharedWebSocket = null
                            // A close by the server (a restart, say) reconnects as a failure does.
                            if (!isManualDisconnect && listeners.isNotEmpty()) {
                                // Removing the callbacks before posting keeps at most one
                                // reconnect pending.
                                mainHandler.removeCallbacks(reconnectRunnable)
                                mainHandler.postDelayed(reconnectRunnable, 3000)
                            }
                        }
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.e(TAG, "Сбой WebSocket: ${t.message}")
                    synchronized(DragonflyWebSocketManager::class.java) {
                        if (sharedWebSocket == webSocket) sharedWebSocket = null
                    }
                    // Resetting this lets the delayed connectInternal pass its isConnecting guard.
                    isConnecting = false

                    // Автоматическое переподключение через 3 секунды
                    if (!isManualDisconnect && listeners.isNotEmpty()) {
                        mainHandler.removeCallbacks(reconnectRunnable)
                        mainHandler.postDelayed(reconnectRunnable, 3000)
                    }
                }
            })
        }

        @Synchronized
        fun forceDisconnectAll() {
            // The flag is set before the close, so the callbacks the close triggers schedule no
            // reconnect.
            isManualDisconnect = true
            mainHandler.removeCallbacks(reconnectRunnable)
            sharedWebSocket?.close(1000, "App closed")
            sharedWebSocket = null
            isConnecting = false
            // Every instance's callback is dropped, so an instance must call connect() again to
            // receive events.
            listeners.clear()
        }
    }

    init {
        listeners.add(onEventReceived)
    }

    fun connect() {
        synchronized(DragonflyWebSocketManager::class.java) {
            // Adding again is harmless, because the set ignores the same callback object. It also
            // re-registers a callback that disconnect() or forceDisconnectAll() removed.
            listeners.add(onEventReceived)
            
            // Проверка смены пользователя (если другой Client_ID или Token — закрываем текущий сокет)
            if (activeClientId != clientId || activeToken != token) {
                if (sharedWebSocket != null) {
                    sharedWebSocket?.close(1000, "User switched")
                    sharedWebSocket = null
                }
                // A connect still pending for the previous user no longer blocks this user's.
                isConnecting = false
            }
            
            activeClientId = clientId
            activeToken = token
            
            // Otherwise the socket already open, or being opened, for these same credentials is
            // reused.
            if (sharedWebSocket == null && !isConnecting) {
                connectInternal()
            } else {
                Log.d(TAG, "Используется уже активный WebSocket-туннель (слушателей: ${listeners.size})")
            }
        }
    }

    /**
     * Отправка произвольного JSON в общий сокет.
     */
    fun sendJson(json: JSONObject) {
        // The send result is dropped, so callers cannot tell if the frame went out.
        sendSharedJson(json)
    }

    fun sendTypingStatus(recipientId: Int) {
        val payload = JSONObject().apply {
            // Sends {"type":"typing","recipient_id":N}.
            put("type", "typing")
            put("recipient_id", recipientId)
        }
        sendJson(payload)
    }

    /**
     * Отправка подтверждения прочтения сообщений через существующий WebSocket.
     */
    @Throws(JSONException::class)
    fun sendMessagesReadConfirm(recipientId: Int, messageIds: List<Int>) {
        val payload = JSONObject().apply {
            put("type", "message_read")
            put("recipient_id", recipientId)
            // The id list becomes a JSON array, e.g. [3,4,5].
            put("message_ids", JSONArray(messageIds))
        }
        sendJson(payload)
    }

    fun sendSignalingEvent(type: String, recipientId: Int, sessionId: String, deviceId: String, extra: Map<String, Any> = emptyMap()) {
        val payload = JSONObject().apply {
            put("type", type)
            put("recipient_id", recipientId)
            put("session_id", sessionId)
            put("device_id", deviceId)
            // Extra entries are written after the fixed fields, so a key such as "type" or
            // "session_id" in extra replaces the fixed value.
            for ((k, v) in extra) {
                put(k, v)
            }
        }
        sendJson(payload)
    }

    fun disconnect() {
        // The socket stays open while any other instance's callback is still registered.
        listeners.remove(onEventReceived)
        Log.d(TAG, "Слушатель отключен. Осталось активных слушателей: ${listeners.size}")
        
        // Если никого больше не осталось, закрываем соединение
        if (listeners.isEmpty()) {
            synchronized(DragonflyWebSocketManager::class.java) {
                // Checked again under the lock, since another instance may have called connect()
                // after the first check.
                if (listeners.isEmpty()) {
                    isManualDisconnect = true
                    mainHandler.removeCallbacks(reconnectRunnable)
                    sharedWebSocket?.close(1000, "App closed")
                    sharedWebSocket = null
                    isConnecting = false
                }
            }
        }
    }
}
