// Stand-in for the backend's friends, notifications, leaderboard, communities list, live radios,
// status, shop, assistant and payments (see StubServer.kt). The assistant and the payment
// service are not rebuilt: the assistant's reply is computed from the prompt and history it gets,
// and an invoice stays unpaid until a test's own call credits it (StubState.creditInvoice).
package com.elnono.popitka2.stub

import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse

private fun Call.friendId(): Int = required("friend_id").toInt().also { if (state.users[it] == null) throw StubError(404, "Пользователь не найден") }

fun StubState.communityJson(c: StubCommunity) = mapOf("id" to c.id, "name" to c.name, "short_link" to c.shortLink,
    "description" to communityDescriptions[c.id], "avatar_url" to null)

internal val hubRoutes = listOf(
    Route("GET", "api/friends/list/(\\d+)") { c, g ->
        c.requireUser()
        val id = g[0].toInt()
        StubServer.json(c.state.users.keys.filter { it != id && c.state.areFriends(it, id) }.mapNotNull { c.state.userPreview(it) })
    },
    Route("GET", "api/friends/requests") { c, _ ->
        val me = c.requireUser().id
        StubServer.json(mapOf(
            "incoming" to c.state.friendRequests.filter { it.second == me }.mapNotNull { c.state.userPreview(it.first) },
            "sent" to c.state.friendRequests.filter { it.first == me }.mapNotNull { c.state.userPreview(it.second) }))
    },
    Route("POST", "api/friends/request") { c, _ ->
        val me = c.requireUser()
        val other = c.friendId()
        if (other == me.id || c.state.areFriends(me.id, other) || (me.id to other) in c.state.friendRequests) throw StubError(400, "Заявка невозможна")
        if ((other to me.id) in c.state.friendRequests) throw StubError(400, "Вам уже отправили заявку")
        c.state.friendRequests.add(me.id to other)
        c.state.notify(other, me.id, "friend_request", me.id, "${me.username} хочет добавить вас в друзья")
        StubServer.json(mapOf("message" to "Заявка отправлена"))
    },
    Route("POST", "api/friends/accept") { c, _ ->
        val me = c.requireUser()
        val other = c.friendId()
        if (!c.state.friendRequests.remove(other to me.id)) throw StubError(404, "Заявка не найдена")
        c.state.friends.add(minOf(me.id, other) to maxOf(me.id, other))
        c.state.notify(other, me.id, "friend_accept", me.id, "${me.username} принял(а) вашу заявку")
        StubServer.json(mapOf("message" to "Заявка принята"))
    },
    Route("POST", "api/friends/remove") { c, _ ->
        val me = c.requireUser().id
        val other = c.friendId()
        val removed = c.state.friends.remove(minOf(me, other) to maxOf(me, other)) or
            c.state.friendRequests.remove(me to other) or c.state.friendRequests.remove(other to me)
        if (!removed) throw StubError(404, "Нечего удалять")
        StubServer.json(mapOf("message" to "Удалено"))
    },
    Route("GET", "api/notifications") { c, _ ->
        val me = c.requireUser().id
        val offset = c.query("offset")?.toInt() ?: 0
        val limit = c.query("limit")?.toInt() ?: 30
        StubServer.json(c.state.notifications.filter { it.userId == me }.reversed().drop(offset).take(limit).map {
            mapOf("id" to it.id, "user_id" to it.userId, "sender_id" to it.senderId, "type" to it.type,
                "target_id" to it.targetId, "text" to it.text, "is_read" to it.isRead, "created_at" to it.createdAt)
        })
    },
    Route("POST", "api/notifications/read") { c, _ ->
        val me = c.requireUser().id
        val unread = c.state.notifications.filter { it.userId == me && !it.isRead }
        unread.forEach { it.isRead = true }
        StubServer.json(mapOf("message" to "Прочитано: ${unread.size}"))
    },
    Route("GET", "api/users/top") { c, _ ->
        c.requireUser()
        val limit = c.query("limit")?.toInt() ?: 50
        val top = c.state.users.values.sortedByDescending { c.state.rating(it.id) }.take(limit)
        StubServer.json(mapOf("status" to "ok", "top_users" to top.mapIndexed { i, u ->
            mapOf("rank" to i + 1, "id" to u.id, "username" to u.username, "avatar_url" to c.state.avatars[u.id],
                "rating" to c.state.rating(u.id), "achievement_badge" to null)
        }))
    },
    Route("GET", "api/communities/my") { c, _ ->
        val me = c.requireUser().id
        StubServer.json(c.state.communities.values.filter { c.state.members[it.id]?.contains(me) == true }.map { c.state.communityJson(it) })
    },
    Route("GET", "api/communities/all") { c, _ ->
        c.requireUser()
        val q = c.query("q").orEmpty().trim().lowercase()
        val found = c.state.communities.values.reversed().filter { q.isEmpty() || it.name.lowercase().contains(q) || it.shortLink.contains(q) }
        StubServer.json(found.drop(c.query("offset")?.toInt() ?: 0).take(c.query("limit")?.toInt() ?: 50).map { c.state.communityJson(it) })
    },
    Route("POST", "api/communities") { c, _ ->
        val me = c.requireUser().id
        val name = c.part("name").orEmpty().trim()
        val link = c.part("short_link").orEmpty().trim().lowercase()
        if (name.isEmpty() || !link.matches(Regex("[a-z0-9_]{3,32}"))) throw StubError(400, "Укажите название и ссылку (a-z, 0-9, _)")
        if (c.state.communities.values.any { it.shortLink == link }) throw StubError(409, "Ссылка уже занята")
        val community = StubCommunity(c.state.nextId(), name, link, me, c.part("only_admins_post") == "true")
        c.state.communities[community.id] = community
        c.state.communityDescriptions[community.id] = c.part("description").orEmpty()
        c.state.communityThemes[community.id] = c.part("theme_id") ?: "luna_blue"
        c.state.members[community.id] = mutableSetOf(me)
        StubServer.json(mapOf("message" to "Сообщество создано", "community_id" to community.id, "short_link" to link))
    },
    Route("GET", "api/radio/live") { c, _ ->
        c.requireUser()
        StubServer.json(c.state.broadcasts.values.mapNotNull { b -> c.state.communities[b.communityId]?.let { cm ->
            mapOf("community_id" to cm.id, "name" to cm.name, "short_link" to cm.shortLink, "avatar_path" to null,
                "title" to b.title, "listeners" to c.state.radioSockets[cm.id].orEmpty().size)
        } }.take(c.query("limit")?.toInt() ?: 20))
    },
    Route("POST", "api/settings/status") { c, _ ->
        val me = c.requireUser().id
        val status = c.required("new_status").trim()
        if (status.length > 140) throw StubError(400, "Статус длиннее 140 символов")
        c.state.statuses[me] = status
        StubServer.json(mapOf("message" to "Статус обновлен"))
    },
    Route("GET", "api/store/items") { c, _ ->
        val me = c.requireUser().id
        val (frame, bg) = c.state.equipped[me] ?: ("" to "")
        StubServer.json(mapOf("status" to "ok", "shop_balance" to c.state.rating(me), "profile_bg" to bg,
            "profile_frame" to frame, "inventory" to listOf(frame, bg).filter { it.isNotEmpty() },
            "items" to c.state.storeItems.map { mapOf("item_id" to it.itemId, "title" to it.title, "cost" to it.cost,
                "css_class" to null, "css_code" to null, "item_type" to it.type) }))
    },
    Route("GET", "api/dynamic_store.css") { c, _ ->
        MockResponse().setHeader("Content-Type", "text/css").setBody(c.state.storeItems.joinToString("\n") {
            ".store-${it.itemId} { background-image: url('/store_items/${it.itemId}.${if (it.type == "frame") "png" else "jpg"}'); }"
        })
    },
    Route("GET", "(store_items/.+)") { c, g -> c.file(g[0]) },
    Route("POST", "api/clippy/ask") { c, _ ->
        c.requireUser()
        val body = JsonParser.parseString(String(c.bytes)).asJsonObject
        val prompt = body.get("prompt")?.asString.orEmpty().trim()
        val history = body.getAsJsonArray("history")?.map { it.asJsonObject } ?: emptyList()
        val asked = history.count { it.get("role")?.asString == "user" }
        if (prompt.isEmpty()) throw StubError(400, "Пустой вопрос")
        StubServer.json(mapOf("reply" to "Похоже, вы спрашиваете: «$prompt». Это ваш вопрос №${asked + 1} в этой беседе.",
            "status" to "ok", "mood" to if (prompt.endsWith("?")) "thinking" else "neutral"))
    },
    Route("GET", "api/donate/robokassa/status") { c, _ ->
        c.requireUser()
        StubServer.json(mapOf("enabled" to true, "is_test" to true, "min_amount" to 10, "max_amount" to 15000,
            "currency" to "RUB", "premium_cost" to 299.0))
    },
    Route("GET", "api/donate/robokassa/link") { c, _ -> c.invoice(c.query("amount")?.toDouble() ?: 0.0, "donate") },
    Route("GET", "api/premium/robokassa/link") { c, _ -> c.invoice(299.0, "premium") },
    Route("GET", "api/donate/robokassa/invoice/(\\d+)") { c, g ->
        val me = c.requireUser().id
        val invoice = c.state.invoices[g[0].toInt()]?.takeIf { it.userId == me } ?: throw StubError(404, "Счёт не найден")
        StubServer.json(mapOf("invoice_id" to invoice.id, "status" to if (invoice.credited) "paid" else "pending",
            "credited" to invoice.credited, "amount" to invoice.amount,
            "points_awarded" to if (invoice.credited && invoice.type == "donate") invoice.amount else 0.0,
            "payment_type" to invoice.type))
    },
)

private fun Call.invoice(amount: Double, type: String): MockResponse {
    val me = requireUser().id
    if (amount < 10 || amount > 15000) throw StubError(400, "Сумма должна быть от 10 до 15000 ₽")
    val invoice = StubInvoice(state.nextId(), me, amount, type)
    state.invoices[invoice.id] = invoice
    return StubServer.json(mapOf("status" to "ok", "payment_url" to "${StubServer.start()}pay/${invoice.id}",
        "invoice_id" to invoice.id, "amount" to amount, "currency" to "RUB", "payment_type" to type))
}
