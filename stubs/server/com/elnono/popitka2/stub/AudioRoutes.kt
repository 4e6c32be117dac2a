// Stand-in for the backend's music catalogue, "my music" and uploads (see StubServer.kt).
package com.elnono.popitka2.stub

import com.google.gson.JsonParser

internal val audioRoutes = listOf(
    Route("GET", "api/audio/all") { c, _ ->
        val me = c.requireUser().id
        val q = c.query("q").orEmpty().trim().lowercase()
        val mine = c.state.myAudio[me].orEmpty()
        StubServer.json(c.state.tracks.values.reversed()
            .filter { q.isEmpty() || it.title.lowercase().contains(q) || it.artist.lowercase().contains(q) }
            .take(c.query("limit")?.toInt() ?: 100)
            .map { c.state.trackJson(it) + mapOf("is_added" to (it.id in mine)) })
    },
    Route("GET", "api/audio/random_batch") { c, _ ->
        c.requireUser()
        StubServer.json(c.state.tracks.values.shuffled().take(c.query("count")?.toInt() ?: 30).map { c.state.trackJson(it) })
    },
    Route("PUT", "api/audio/reorder") { c, _ ->
        val me = c.requireUser().id
        val ids = JsonParser.parseString(String(c.bytes)).asJsonObject.getAsJsonArray("ordered_ids").map { it.asInt }
        val mine = c.state.myAudio.getOrPut(me) { mutableListOf() }
        if (ids.sorted() != mine.sorted()) throw StubError(400, "Порядок должен содержать все ваши треки")
        mine.clear()
        mine.addAll(ids)
        StubServer.json(mapOf("message" to "Порядок сохранен"))
    },
    Route("POST", "api/audio/upload") { c, _ ->
        val me = c.requireUser().id
        val file = c.parts.firstOrNull { it.first == "file" && it.third.isNotEmpty() } ?: throw StubError(400, "Нет файла")
        val title = c.part("title").orEmpty().trim().ifEmpty { file.second?.substringBeforeLast('.') ?: "Аудиозапись" }
        c.state.addTrack(me, title, c.part("artist").orEmpty().trim().ifEmpty { "Неизвестный исполнитель" }, file.third)
        StubServer.json(mapOf("message" to "Загружено: $title"))
    },
    Route("GET", "api/audio/cover/(\\d+)") { c, g ->
        if (c.state.tracks[g[0].toInt()] == null) throw StubError(404, "Трек не найден")
        throw StubError(404, "У трека нет обложки")
    },
)
