// Stand-in for the backend's community pages and their admin settings (see StubServer.kt).
package com.elnono.popitka2.stub

private fun Call.community(idOrLink: String): StubCommunity =
    state.communities.values.firstOrNull { it.shortLink == idOrLink || it.id.toString() == idOrLink }
        ?: throw StubError(404, "Сообщество не найдено")

private fun Call.adminOf(id: String): StubCommunity {
    val me = requireUser().id
    return community(id).also { if (me !in it.admins) throw StubError(403, "Только для администраторов") }
}

/** Pinned posts first, then the newest. */
private fun StubState.wall(id: Int) = posts.values.filter { it.communityId == id }.reversed().sortedByDescending { it.pinned }

internal val communityRoutes = listOf(
    Route("GET", "api/communities/view/([^/]+)") { c, g ->
        val me = c.requireUser().id
        val cm = c.community(g[0])
        val role = when { me == cm.creatorId -> "creator"; me in cm.admins -> "admin"; c.state.members[cm.id]?.contains(me) == true -> "member"; else -> null }
        val offset = c.query("offset")?.toInt() ?: 0
        StubServer.json(mapOf("id" to cm.id, "name" to cm.name, "description" to c.state.communityDescriptions[cm.id],
            "short_link" to cm.shortLink, "avatar_path" to c.state.communityAvatars[cm.id],
            "theme_id" to (c.state.communityThemes[cm.id] ?: "luna_blue"), "only_admins_post" to cm.onlyAdminsPost,
            "subscribers_count" to (c.state.members[cm.id]?.size ?: 0), "is_member" to (role != null), "user_role" to role,
            "posts" to c.state.wall(cm.id).drop(offset).take(c.query("limit")?.toInt() ?: 30).map { c.state.postJson(it, me) },
            "is_guest" to (role == null), "status" to c.state.communityStatuses[cm.id],
            "custom_bg" to c.state.communityBackgrounds[cm.id], "custom_bg_class" to null,
            "is_creator" to (me == cm.creatorId), "can_manage" to (me in cm.admins), "can_moderate" to (me in cm.admins)))
    },
    Route("GET", "api/posts/community/(\\d+)") { c, g ->
        val me = c.requireUser().id
        val cm = c.community(g[0])
        val offset = c.query("offset")?.toInt() ?: 0
        StubServer.json(mapOf("posts" to c.state.wall(cm.id).drop(offset).take(c.query("limit")?.toInt() ?: 20).map { c.state.postJson(it, me) }))
    },
    Route("GET", "api/communities/(\\d+)/guestbook") { c, g ->
        c.requireUser()
        val cm = c.community(g[0])
        StubServer.json(c.state.guestbook[cm.id].orEmpty().reversed().map { (id, author, text, time) ->
            mapOf("id" to id, "username" to c.state.users[author as Int]?.username, "text" to text, "created_at" to time)
        })
    },
    Route("GET", "api/communities/(\\d+)/audios") { c, g ->
        c.requireUser()
        StubServer.json(c.state.communityAudios[c.community(g[0]).id].orEmpty().mapNotNull { c.state.tracks[it] }.map { c.state.trackJson(it) })
    },
    Route("POST", "api/communities/(\\d+)/edit") { c, g ->
        val cm = c.adminOf(g[0])
        val name = c.part("name").orEmpty().trim()
        if (name.isEmpty()) throw StubError(400, "Название не может быть пустым")
        cm.name = name
        cm.onlyAdminsPost = c.part("only_admins_post") == "true"
        c.state.communityDescriptions[cm.id] = c.part("description").orEmpty()
        c.part("theme_id")?.let { c.state.communityThemes[cm.id] = it }
        c.parts.firstOrNull { it.first == "file" }?.let { c.state.communityAvatars[cm.id] = c.state.storeFile("uploads", it.second ?: "avatar.jpg", it.third) }
        StubServer.json(mapOf("message" to "Сохранено"))
    },
    Route("PUT", "api/communities/(\\d+)/status") { c, g ->
        val cm = c.adminOf(g[0])
        c.state.communityStatuses[cm.id] = c.required("status").trim()
        StubServer.json(mapOf("status" to "ok", "message" to "Статус обновлен"))
    },
    Route("POST", "api/community/set_url") { c, _ ->
        val cm = c.adminOf(c.required("community_id"))
        val link = c.required("short_url").trim().lowercase()
        if (!link.matches(Regex("[a-z0-9_]{3,32}"))) throw StubError(400, "Ссылка: a-z, 0-9, _")
        if (c.state.communities.values.any { it.shortLink == link && it.id != cm.id }) throw StubError(409, "Ссылка уже занята")
        cm.shortLink = link
        StubServer.json(mapOf("message" to "Ссылка изменена"))
    },
    Route("GET", "api/communities/(\\d+)/backgrounds") { c, g ->
        c.requireUser()
        val cm = c.community(g[0])
        StubServer.json(mapOf("current" to c.state.communityBackgrounds[cm.id], "current_class" to null,
            "theme_id" to c.state.communityThemes[cm.id],
            "items" to c.state.storeItems.filter { it.type == "background" }.map { mapOf("item_id" to it.itemId, "name" to it.title) }))
    },
    Route("PUT", "api/communities/(\\d+)/theme") { c, g ->
        val cm = c.adminOf(g[0])
        val item = c.param("item_id").orEmpty()
        if (item.isNotEmpty() && c.state.storeItems.none { it.itemId == item && it.type == "background" }) throw StubError(404, "Фон не найден")
        if (item.isNotEmpty()) c.state.communityBackgrounds[cm.id] = item else c.state.communityBackgrounds.remove(cm.id)
        c.param("theme_id")?.takeIf { it.isNotEmpty() }?.let { c.state.communityThemes[cm.id] = it }
        StubServer.json(mapOf("status" to "ok", "message" to "Фон обновлен"))
    },
)
