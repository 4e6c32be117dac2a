// Stand-in for the backend's messenger (see StubServer.kt): it keeps only what the app sends,
// ciphertext and signatures, and relays events over the messenger WebSocket.
package com.elnono.popitka2.stub

import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

fun StubMessage.json() = mapOf("id" to id, "sender_id" to senderId, "encrypted_text" to encryptedText,
    "signature" to signature, "prekey_uuid" to prekeyUuid, "date" to createdAt, "created_at" to createdAt, "is_read" to isRead)

private fun StubState.conversation(a: Int, b: Int) =
    messages.filter { (it.senderId == a && it.recipientId == b) || (it.senderId == b && it.recipientId == a) }

/** One client's messenger socket: typing and read receipts go on to the partner named in them. */
private fun StubServer.messengerSocket(userId: Int) = object : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        synchronized(state) { state.chatSockets.getOrPut(userId) { mutableSetOf() }.add(webSocket) }
    }
    override fun onMessage(webSocket: WebSocket, text: String) {
        val event = JsonParser.parseString(text).asJsonObject
        val to = event.get("recipient_id")?.asInt ?: return
        synchronized(state) {
            when (event.get("type")?.asString) {
                "typing" -> state.pushTo(to, mapOf("type" to "typing", "sender_id" to userId))
                "message_read" -> {
                    val ids = event.getAsJsonArray("message_ids").map { it.asInt }
                    state.messages.filter { it.id in ids && it.recipientId == userId && it.senderId == to }.forEach { it.isRead = true }
                    state.pushTo(to, mapOf("type" to "message_read", "reader_id" to userId, "message_ids" to ids))
                }
            }
        }
    }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        synchronized(state) { state.chatSockets[userId]?.remove(webSocket) }
    }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onClosed(webSocket, 0, "")
}

internal val chatRoutes = listOf(
    Route("GET", "ws/chat/(\\d+)") { c, g ->
        val id = g[0].toInt()
        if (c.state.tokens[c.query("token")] != id) throw StubError(401, "Unauthorized")
        MockResponse().withWebSocketUpgrade(StubServer.messengerSocket(id))
    },
    Route("GET", "api/dialogs") { c, _ ->
        val me = c.requireUser().id
        val partners = c.state.messages.filter { it.senderId == me || it.recipientId == me }
            .map { if (it.senderId == me) it.recipientId else it.senderId }.distinct()
        StubServer.json(partners.mapNotNull { p -> c.state.users[p]?.let { u ->
            val last = c.state.conversation(me, p).last()
            mapOf("user_id" to u.id, "public_id" to u.publicId, "username" to u.username, "avatar_url" to c.state.avatars[u.id],
                "is_online" to c.state.chatSockets[u.id].orEmpty().isNotEmpty(), "encrypted_text" to last.encryptedText,
                "is_mine" to (last.senderId == me),
                "unread_count" to c.state.conversation(me, p).count { it.recipientId == me && !it.isRead })
        } }.sortedByDescending { d -> c.state.conversation(me, d["user_id"] as Int).last().id })
    },
    Route("GET", "api/get_messages/(\\d+)") { c, g ->
        val me = c.requireUser().id
        val before = c.query("before_id")?.toInt() ?: Int.MAX_VALUE
        StubServer.json(c.state.conversation(me, g[0].toInt()).filter { it.id < before }
            .takeLast(c.query("limit")?.toInt() ?: 50).map { it.json() })
    },
    Route("GET", "api/get_public_key/(\\d+)") { c, g ->
        c.requireUser()
        val u = c.state.users[g[0].toInt()] ?: throw StubError(404, "Пользователь не найден")
        StubServer.json(mapOf("public_key" to u.publicKey, "public_signing_key" to u.publicSigningKey))
    },
    // No screen uploads one-time prekeys, so none are ever held.
    Route("GET", "api/get_prekey/(\\d+)") { c, _ -> c.requireUser(); StubServer.json(mapOf("uuid" to null, "public_key" to null)) },
    Route("GET", "api/get_prekeys_multi/(\\d+)") { c, _ -> c.requireUser(); StubServer.json(emptyList<Any>()) },
    Route("POST", "api/send_message") { c, _ ->
        val me = c.requireUser().id
        val to = c.state.users.values.firstOrNull { it.publicId == c.required("recipient_public_id") } ?: throw StubError(404, "Получатель не найден")
        val message = StubMessage(c.state.nextId(), me, to.id, c.required("encrypted_text"), c.required("signature"),
            c.param("prekey_uuid")?.ifEmpty { null })
        c.state.messages.add(message)
        c.state.pushTo(to.id, mapOf("type" to "new_message", "message_id" to message.id, "message" to message.json()))
        StubServer.json(mapOf("message_id" to message.id, "created_at" to message.createdAt))
    },
    Route("POST", "api/upload_chat_media") { c, _ ->
        c.requireUser()
        val file = c.parts.firstOrNull { it.first == "file" && it.third.isNotEmpty() } ?: throw StubError(400, "Нет файла")
        val id = java.util.UUID.randomUUID().toString()
        c.state.files["chat_media/$id"] = file.third
        StubServer.json(mapOf("file_name" to id))
    },
    Route("GET", "(chat_media/[^/]+)") { c, g -> c.file(g[0]) },
)
