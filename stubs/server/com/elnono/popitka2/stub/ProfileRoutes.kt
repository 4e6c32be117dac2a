// Stand-in for the backend's profiles and account settings (see StubServer.kt).
package com.elnono.popitka2.stub

private fun StubState.privacyOf(id: Int) = privacy[id] ?: Triple("all", "all", "all")

/** What a privacy level lets [viewer] see of [owner]'s section. */
private fun StubState.allowed(level: String, owner: Int, viewer: Int) =
    owner == viewer || level == "all" || (level == "friends" && areFriends(owner, viewer))

private fun StubState.userWall(id: Int) = posts.values.filter { it.userId == id && it.communityId == null }.reversed().sortedByDescending { it.pinned }

internal val profileRoutes = listOf(
    Route("GET", "api/get_profile") { c, _ ->
        val me = c.requireUser().id
        val u = c.state.userByName(c.required("username")) ?: throw StubError(404, "Пользователь не найден")
        val (music, friends, comms) = c.state.privacyOf(u.id)
        val friendIds = c.state.users.keys.filter { it != u.id && c.state.areFriends(it, u.id) }
        val status = when {
            u.id == me -> "self"
            c.state.areFriends(u.id, me) -> "friends"
            (me to u.id) in c.state.friendRequests -> "request_sent"
            (u.id to me) in c.state.friendRequests -> "request_received"
            else -> "none"
        }
        val seeFriends = c.state.allowed(friends, u.id, me)
        val seeMusic = c.state.allowed(music, u.id, me)
        val seeComms = c.state.allowed(comms, u.id, me)
        val myComms = c.state.communities.values.filter { c.state.members[it.id]?.contains(u.id) == true }
        val offset = c.query("offset")?.toInt() ?: 0
        StubServer.json(mapOf("user_id" to u.id, "public_id" to u.publicId, "username" to u.username,
            "status" to c.state.statuses[u.id], "avatar_url" to c.state.avatars[u.id], "is_friend" to (status == "friends"),
            "friendship_status" to status, "is_online" to c.state.isOnline(u.id),
            "rating" to c.state.rating(u.id), "profile_frame_class" to c.state.equipped[u.id]?.first,
            "profile_bg" to c.state.equipped[u.id]?.second, "is_premium" to c.state.isPremium(u.id),
            "posts" to c.state.userWall(u.id).drop(offset).take(c.query("limit")?.toInt() ?: 20).map { c.state.postJson(it, me) },
            "music_access" to seeMusic, "music_count" to if (seeMusic) c.state.myAudio[u.id].orEmpty().size else 0,
            "friends_access" to seeFriends, "friends_count" to if (seeFriends) friendIds.size else 0,
            "friends_preview" to if (seeFriends) friendIds.mapNotNull { c.state.users[it] }.map { mapOf("user_id" to it.id, "username" to it.username) } else emptyList(),
            "communities_access" to seeComms, "communities_count" to if (seeComms) myComms.size else 0,
            "privacy_music" to music, "privacy_friends" to friends, "privacy_communities" to comms))
    },
    Route("GET", "api/posts/user/(\\d+)") { c, g ->
        val me = c.requireUser().id
        val offset = c.query("offset")?.toInt() ?: 0
        StubServer.json(mapOf("posts" to c.state.userWall(g[0].toInt()).drop(offset).take(c.query("limit")?.toInt() ?: 20).map { c.state.postJson(it, me) }))
    },
    Route("GET", "api/settings/privacy") { c, _ ->
        val (music, friends, comms) = c.state.privacyOf(c.requireUser().id)
        StubServer.json(mapOf("privacy_music" to music, "privacy_friends" to friends, "privacy_communities" to comms))
    },
    Route("PUT", "api/users/privacy") { c, _ ->
        val me = c.requireUser().id
        val values = listOf("privacy_music", "privacy_friends", "privacy_communities").map { c.required(it) }
        if (values.any { it !in listOf("all", "friends", "nobody") }) throw StubError(400, "Неизвестный уровень приватности")
        c.state.privacy[me] = Triple(values[0], values[1], values[2])
        StubServer.json(mapOf("message" to "Приватность сохранена"))
    },
    Route("POST", "api/settings/username") { c, _ ->
        val me = c.requireUser()
        val name = c.required("new_username").trim()
        if (!name.matches(Regex("[\\p{L}0-9_]{3,32}"))) throw StubError(400, "Логин: 3–32 буквы, цифры или _")
        if (c.state.userByName(name)?.let { it.id != me.id } == true) throw StubError(409, "Логин уже занят")
        me.username = name
        StubServer.json(mapOf("message" to "Логин изменён"))
    },
    Route("POST", "api/settings/password") { c, _ ->
        val me = c.requireUser()
        if (me.password != c.required("old_password")) throw StubError(403, "Старый пароль неверен")
        me.password = c.required("new_password")
        me.salt = c.required("new_salt")
        me.encPrivateKey = c.required("encrypted_private_key")
        me.encPrivateSigningKey = c.required("encrypted_private_signing_key")
        StubServer.json(mapOf("message" to "Пароль и ключи обновлены"))
    },
    Route("POST", "api/upload_avatar") { c, _ ->
        val me = c.requireUser().id
        val file = c.parts.firstOrNull { it.first == "file" && it.third.isNotEmpty() } ?: throw StubError(400, "Нет файла")
        val path = c.state.storeFile("uploads", file.second ?: "avatar.jpg", file.third)
        c.state.avatars[me] = path
        StubServer.json(mapOf("message" to "Аватар обновлен", "avatar_url" to path))
    },
)
