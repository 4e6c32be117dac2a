// Stand-in for the backend's posts, comments, likes, polls and files (see StubServer.kt).
package com.elnono.popitka2.stub

import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

fun StubState.trackJson(t: StubTrack) = mapOf("id" to t.id, "title" to t.title, "artist" to t.artist,
    "file_path" to t.filePath, "created_at" to t.createdAt, "owner_id" to t.ownerId,
    "owner_name" to users[t.ownerId]?.username)

fun StubState.postJson(p: StubPost, viewer: Int): Map<String, Any?> {
    val author = users[p.userId]
    val poll = p.poll?.let { poll ->
        val total = poll.options.sumOf { it.voters.size }
        mapOf("id" to poll.id, "question" to poll.question, "total_votes" to total,
            "has_voted" to poll.options.any { viewer in it.voters },
            "user_voted_choice_id" to poll.options.firstOrNull { viewer in it.voters }?.id,
            "options" to poll.options.map { o ->
                mapOf("id" to o.id, "text" to o.text, "votes" to o.voters.size,
                    "percent" to if (total == 0) 0 else o.voters.size * 100 / total)
            })
    }
    return mapOf("post_id" to p.id, "user_id" to p.userId, "community_id" to p.communityId,
        "author_name" to author?.username, "author_avatar" to avatars[p.userId], "author_frame" to (equipped[p.userId]?.first ?: ""),
        "author_rating" to rating(p.userId), "is_community_post" to (p.communityId != null), "is_online" to isOnline(p.userId),
        "description" to p.description, "photos" to p.photos.map { mapOf("url" to it) },
        "photo_url" to p.photos.firstOrNull(),
        "audios" to p.audioIds.mapNotNull { tracks[it] }.map { trackJson(it) },
        "poll" to poll, "created_at" to p.createdAt, "likes_count" to p.likes.size,
        "comments_count" to comments.values.count { it.postId == p.id }, "is_liked" to (viewer in p.likes),
        "is_repost" to (p.repostOf != null), "is_pinned" to p.pinned,
        "parent_post" to p.repostOf?.let { posts[it] }?.let { postJson(it, viewer) })
}

private fun Call.post(id: String): StubPost = state.posts[id.toInt()] ?: throw StubError(404, "Запись не найдена")

/** Only the author (or an admin of the post's community) may pin or delete a post. */
private fun StubState.mayManage(p: StubPost, userId: Int) =
    p.userId == userId || communities[p.communityId]?.admins?.contains(userId) == true

private fun Call.togglePin(id: String): MockResponse {
    val user = requireUser()
    val p = post(id)
    if (!state.mayManage(p, user.id)) throw StubError(403, "Нет прав на закрепление")
    p.pinned = !p.pinned
    return StubServer.json(mapOf("status" to "ok", "is_pinned" to p.pinned,
        "message" to if (p.pinned) "Запись закреплена" else "Запись откреплена"))
}

internal val feedRoutes = listOf(
    Route("GET", "api/feed") { c, _ ->
        val user = c.requireUser()
        val type = c.query("type") ?: "friends"
        val all = c.state.posts.values.reversed().filter { p ->
            when (type) {
                "all" -> true
                "communities" -> p.communityId != null && c.state.members[p.communityId]?.contains(user.id) == true
                else -> p.communityId == null && (p.userId == user.id || c.state.areFriends(p.userId, user.id))
            }
        }
        val offset = c.query("offset")?.toInt() ?: 0
        val limit = c.query("limit")?.toInt() ?: 20
        StubServer.json(mapOf("feed" to all.drop(offset).take(limit).map { c.state.postJson(it, user.id) }))
    },
    Route("GET", "api/post/(\\d+)") { c, g -> StubServer.json(c.state.postJson(c.post(g[0]), c.requireUser().id)) },
    Route("POST", "api/upload_post_modernized") { c, _ ->
        val user = c.requireUser()
        val communityId = c.part("community_id")?.toIntOrNull()
        communityPostCheck(c.state, communityId, user.id)
        val photos = c.parts.filter { it.first == "files" && it.third.isNotEmpty() }
            .map { c.state.storeFile("uploads", it.second ?: "photo.jpg", it.third) }
        val audioIds = c.part("audio_ids").orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }
            .filter { c.state.tracks.containsKey(it) }
        val question = c.part("poll_question").orEmpty()
        val choices = c.part("poll_choices")?.let { JsonParser.parseString(it).asJsonArray.map { e -> e.asString } }.orEmpty()
        val poll = if (question.isNotBlank() && choices.size >= 2)
            StubPoll(c.state.nextId(), question, choices.map { StubPollOption(c.state.nextId(), it) }) else null
        val text = c.part("description").orEmpty()
        if (text.isBlank() && photos.isEmpty() && audioIds.isEmpty() && poll == null) throw StubError(400, "Пустая запись")
        val post = StubPost(c.state.nextId(), user.id, communityId, text, photos, audioIds, poll, null)
        c.state.posts[post.id] = post
        StubServer.json(mapOf("message" to "Запись опубликована", "post_id" to post.id))
    },
    Route("POST", "api/like") { c, _ ->
        val user = c.requireUser()
        val p = c.post(c.required("post_id"))
        val liked = if (p.likes.remove(user.id)) false else p.likes.add(user.id)
        if (liked) c.state.notify(p.userId, user.id, "like", p.id, "${user.username} оценил(а) вашу запись")
        StubServer.json(mapOf("status" to if (liked) "liked" else "unliked", "message" to null))
    },
    Route("POST", "api/posts/(\\d+)/repost") { c, g ->
        val user = c.requireUser()
        val original = c.post(g[0])
        val first = c.state.posts.values.none { it.repostOf == original.id }
        val repost = StubPost(c.state.nextId(), user.id, null, "", emptyList(), emptyList(), null, original.id)
        c.state.posts[repost.id] = repost
        // The first repost of a post is the "golden ticket": it goes to the common feed.
        StubServer.json(mapOf("status" to "ok", "message" to "Репост на вашей стене", "is_golden_ticket" to first))
    },
    Route("POST", "api/post/(\\d+)/pin") { c, g -> c.togglePin(g[0]) },
    Route("POST", "api/posts/(\\d+)/pin") { c, g -> c.togglePin(g[0]) },
    Route("DELETE", "api/post/(\\d+)") { c, g ->
        val user = c.requireUser()
        val p = c.post(g[0])
        if (!c.state.mayManage(p, user.id)) throw StubError(403, "Нет прав на удаление")
        c.state.posts.remove(p.id)
        c.state.comments.values.removeIf { it.postId == p.id }
        StubServer.json(mapOf("message" to "Запись удалена"))
    },
    Route("POST", "api/polls/(\\d+)/vote") { c, g ->
        val user = c.requireUser()
        val poll = c.state.posts.values.mapNotNull { it.poll }.firstOrNull { it.id == g[0].toInt() }
            ?: throw StubError(404, "Опрос не найден")
        if (poll.options.any { user.id in it.voters }) throw StubError(400, "Вы уже голосовали")
        val option = poll.options.firstOrNull { it.id == c.required("choice_id").toInt() } ?: throw StubError(400, "Нет такого варианта")
        option.voters.add(user.id)
        StubServer.json(mapOf("status" to "ok", "message" to "Голос учтен"))
    },
    Route("POST", "api/add_comment") { c, _ ->
        val user = c.requireUser()
        val p = c.post(c.required("post_id"))
        val text = c.required("text").trim()
        if (text.isEmpty()) throw StubError(400, "Пустой комментарий")
        val parent = c.param("parent_id")?.toIntOrNull()
        if (parent != null && c.state.comments[parent]?.postId != p.id) throw StubError(400, "Нет такого комментария")
        val comment = StubComment(c.state.nextId(), p.id, user.id, parent, text)
        c.state.comments[comment.id] = comment
        c.state.notify(p.userId, user.id, "comment", p.id, "${user.username} прокомментировал(а) вашу запись")
        StubServer.json(mapOf("message" to "Комментарий добавлен"))
    },
    Route("GET", "api/get_comments/(\\d+)") { c, g ->
        c.requireUser()
        val viewer = c.query("user_id")?.toIntOrNull() ?: 0
        StubServer.json(c.state.comments.values.filter { it.postId == g[0].toInt() }.map { cm ->
            mapOf("id" to cm.id, "user_id" to cm.userId, "parent_id" to cm.parentId,
                "username" to c.state.users[cm.userId]?.username, "avatar_url" to c.state.avatars[cm.userId],
                "author_frame" to (c.state.equipped[cm.userId]?.first ?: ""), "is_online" to c.state.isOnline(cm.userId), "text" to cm.text, "created_at" to cm.createdAt,
                "likes_count" to cm.likes.size, "is_liked" to (viewer in cm.likes))
        })
    },
    Route("POST", "api/comment/like") { c, _ ->
        val user = c.requireUser()
        val cm = c.state.comments[c.required("comment_id").toInt()] ?: throw StubError(404, "Комментарий не найден")
        val liked = if (cm.likes.remove(user.id)) false else cm.likes.add(user.id)
        StubServer.json(mapOf("message" to if (liked) "Нравится" else "Отметка снята"))
    },
    Route("DELETE", "api/comment/(\\d+)") { c, g ->
        val user = c.requireUser()
        val cm = c.state.comments[g[0].toInt()] ?: throw StubError(404, "Комментарий не найден")
        if (cm.userId != user.id && c.state.posts[cm.postId]?.userId != user.id) throw StubError(403, "Нет прав на удаление")
        // Replies go with the comment they answer.
        val gone = mutableSetOf(cm.id)
        while (gone.addAll(c.state.comments.values.filter { it.parentId in gone }.map { it.id })) Unit
        c.state.comments.keys.removeAll(gone)
        StubServer.json(mapOf("message" to "Комментарий удален"))
    },
    Route("GET", "api/audio/my") { c, _ ->
        val user = c.requireUser()
        StubServer.json(c.state.myAudio[user.id].orEmpty().mapNotNull { c.state.tracks[it] }
            .mapIndexed { i, t -> c.state.trackJson(t) + mapOf("sort_order" to i, "is_added" to true) })
    },
    Route("POST", "api/audio/add") { c, _ ->
        val user = c.requireUser()
        val track = c.state.tracks[c.required("audio_id").toInt()] ?: throw StubError(404, "Трек не найден")
        val mine = c.state.myAudio.getOrPut(user.id) { mutableListOf() }
        if (track.id in mine) throw StubError(400, "Уже в вашей музыке")
        mine.add(0, track.id)
        StubServer.json(mapOf("message" to "Аудиозапись добавлена в вашу музыку"))
    },
    Route("GET", "api/audio/stream/(.+)") { c, g -> c.file(g[0]) },
    Route("GET", "(uploads/.+)") { c, g -> c.file(g[0]) },
    // The koloboks the app ships, served from the same placeholder files.
    Route("GET", "static/smiles/kolobok/([A-Za-z0-9_]+\\.gif)") { _, g ->
        val gif = java.io.File("src/main/assets/smiles/kolobok/${g[0]}")
        if (!gif.isFile) throw StubError(404, "Нет такого колобка")
        MockResponse().setHeader("Content-Type", "image/gif").setBody(Buffer().write(gif.readBytes()))
    },
)

/** Anyone posts on their own wall; in a community its members, or only its admins if it says so. */
private fun communityPostCheck(state: StubState, communityId: Int?, userId: Int) {
    if (communityId == null) return
    val community = state.communities[communityId] ?: throw StubError(404, "Сообщество не найдено")
    val allowed = if (community.onlyAdminsPost) userId in community.admins else state.members[communityId]?.contains(userId) == true
    if (!allowed) throw StubError(403, "Нет прав публиковать в сообществе")
}

fun Call.file(path: String): MockResponse {
    val bytes = state.files[path] ?: throw StubError(404, "Файл не найден")
    return MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(bytes))
}
