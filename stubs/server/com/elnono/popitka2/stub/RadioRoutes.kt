// Stand-in for the backend's community radio (see StubServer.kt): the playlist, the broadcast's
// state computed from its start time, and the radio WebSocket with listeners and chat. A broadcast
// is started by a test's own call (StubState.broadcasts); no screen starts one.
package com.elnono.popitka2.stub

import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

private fun Call.radioCommunity(id: String) = state.communities[id.toInt()] ?: throw StubError(404, "Сообщество не найдено")

private fun Call.radioAdmin(id: String): StubCommunity {
    val me = requireUser().id
    return radioCommunity(id).also { if (me !in it.admins) throw StubError(403, "Только для ведущих") }
}

fun StubState.radioState(cid: Int): Map<String, Any?> {
    val b = broadcasts[cid]
    val playlist = radioPlaylists[cid].orEmpty()
    val track = b?.let { playlist.getOrNull(it.trackIndex) }?.let { tracks[it] }
    return mapOf("type" to "radio_state", "live" to (b != null && track != null), "title" to b?.title,
        "index" to (b?.trackIndex ?: 0), "paused" to (b?.paused ?: false),
        "position" to (b?.let { (System.currentTimeMillis() - it.startedAtMs) / 1000.0 } ?: 0.0),
        "track" to track?.let { mapOf("id" to it.id, "title" to it.title, "artist" to it.artist, "file_path" to it.filePath) },
        "playlist_len" to playlist.size, "listeners" to radioSockets[cid].orEmpty().size,
        "server_time" to System.currentTimeMillis() / 1000.0)
}

fun StubState.toRadio(cid: Int, event: Map<String, Any?>) {
    val text = Gson().toJson(event)
    radioSockets[cid].orEmpty().forEach { it.second.send(text) }
}

private fun StubServer.radioSocket(cid: Int, userId: Int) = object : WebSocketListener() {
    override fun onMessage(webSocket: WebSocket, text: String) {
        val event = JsonParser.parseString(text).asJsonObject
        synchronized(state) {
            when (event.get("type")?.asString) {
                "hello" -> {
                    state.radioSockets.getOrPut(cid) { mutableSetOf() }.add(userId to webSocket)
                    webSocket.send(Gson().toJson(state.radioState(cid)))
                    state.toRadio(cid, mapOf("type" to "listeners", "count" to state.radioSockets[cid]!!.size))
                }
                "sync" -> webSocket.send(Gson().toJson(state.radioState(cid)))
                "ping" -> webSocket.send("""{"type":"pong"}""")
                "chat" -> {
                    val user = state.users[userId]
                    val line = mapOf("type" to "chat", "id" to state.nextId(), "user_id" to userId, "name" to user?.username,
                        "role" to if (state.communities[cid]?.admins?.contains(userId) == true) "admin" else "listener",
                        "text" to event.get("text")?.asString.orEmpty(), "kind" to "chat", "created_at" to now())
                    state.radioChat.getOrPut(cid) { mutableListOf() }.add(line)
                    state.toRadio(cid, line)
                }
                "track_ended" -> {
                    val b = state.broadcasts[cid] ?: return
                    val size = state.radioPlaylists[cid].orEmpty().size
                    if (size > 0 && event.get("index")?.asInt == b.trackIndex) {
                        b.trackIndex = (b.trackIndex + 1) % size
                        b.startedAtMs = System.currentTimeMillis()
                        state.toRadio(cid, state.radioState(cid))
                    }
                }
            }
        }
    }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        synchronized(state) {
            state.radioSockets[cid]?.removeIf { it.second == webSocket }
            state.toRadio(cid, mapOf("type" to "listeners", "count" to state.radioSockets[cid].orEmpty().size))
        }
    }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onClosed(webSocket, 0, "")
}

internal val radioRoutes = listOf(
    Route("GET", "ws/radio/(\\d+)") { c, g ->
        val me = c.state.tokens[c.query("token")] ?: throw StubError(401, "Unauthorized")
        c.radioCommunity(g[0])
        MockResponse().withWebSocketUpgrade(StubServer.radioSocket(g[0].toInt(), me))
    },
    Route("GET", "api/communities/(\\d+)/radio/playlist") { c, g ->
        val me = c.requireUser().id
        val cm = c.radioCommunity(g[0])
        val manage = me in cm.admins
        StubServer.json(mapOf("role" to if (manage) "admin" else "listener", "can_manage" to manage, "can_host" to manage,
            "tracks" to c.state.radioPlaylists[cm.id].orEmpty().mapNotNull { c.state.tracks[it] }.mapIndexed { i, t ->
                mapOf("id" to t.id, "title" to t.title, "artist" to t.artist, "file_path" to t.filePath, "by_community" to true, "sort_order" to i)
            }))
    },
    Route("POST", "api/communities/(\\d+)/radio/upload") { c, g ->
        val cm = c.radioAdmin(g[0])
        val file = c.parts.firstOrNull { it.first == "file" && it.third.isNotEmpty() } ?: throw StubError(400, "Нет файла")
        val title = c.part("title").orEmpty().ifBlank { "Без названия" }
        val track = StubTrack(c.state.nextId(), title, c.part("artist").orEmpty().ifBlank { cm.name },
            c.state.storeFile("audio", "$title.mp3", file.third), c.requireUser().id)
        c.state.tracks[track.id] = track
        c.state.radioPlaylists.getOrPut(cm.id) { mutableListOf() }.add(track.id)
        c.state.toRadio(cm.id, mapOf("type" to "playlist_changed"))
        StubServer.json(mapOf("message" to "Трек добавлен в эфир"))
    },
    Route("DELETE", "api/communities/(\\d+)/radio/playlist/(\\d+)") { c, g ->
        val cm = c.radioAdmin(g[0])
        if (c.state.radioPlaylists[cm.id]?.remove(g[1].toInt()) != true) throw StubError(404, "Трека нет в эфире")
        c.state.toRadio(cm.id, mapOf("type" to "playlist_changed"))
        StubServer.json(mapOf("message" to "Трек убран из эфира"))
    },
    Route("GET", "api/communities/(\\d+)/radio/state") { c, g -> c.requireUser(); StubServer.json(c.state.radioState(c.radioCommunity(g[0]).id)) },
    Route("POST", "api/communities/(\\d+)/radio/stop") { c, g ->
        val cm = c.radioAdmin(g[0])
        if (c.state.broadcasts.remove(cm.id) == null) throw StubError(400, "Эфир не идёт")
        val state = c.state.radioState(cm.id)
        c.state.toRadio(cm.id, state)
        StubServer.json(state)
    },
    Route("GET", "api/communities/(\\d+)/radio/chat") { c, g ->
        c.requireUser()
        StubServer.json(c.state.radioChat[c.radioCommunity(g[0]).id].orEmpty().takeLast(c.query("limit")?.toInt() ?: 50))
    },
)
