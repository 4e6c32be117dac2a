// Stand-in for the backend's storage: the stub server's state, in memory (see StubServer.kt).
package com.elnono.popitka2.stub

import java.util.concurrent.ConcurrentHashMap

class StubUser(
    val id: Int,
    val publicId: String,
    var username: String,
    val email: String,
    var password: String,
    var salt: String,
    val publicKey: String,
    var encPrivateKey: String,
    val publicSigningKey: String,
    var encPrivateSigningKey: String,
)

class StubPollOption(val id: Int, val text: String, val voters: MutableSet<Int> = mutableSetOf())
class StubPoll(val id: Int, val question: String, val options: List<StubPollOption>)

class StubPost(
    val id: Int, val userId: Int, val communityId: Int?, val description: String,
    val photos: List<String>, val audioIds: List<Int>, val poll: StubPoll?, val repostOf: Int?,
    val createdAt: String = now(), var pinned: Boolean = false, val likes: MutableSet<Int> = mutableSetOf(),
)

class StubComment(
    val id: Int, val postId: Int, val userId: Int, val parentId: Int?, val text: String,
    val createdAt: String = now(), val likes: MutableSet<Int> = mutableSetOf(),
)

class StubTrack(val id: Int, val title: String, val artist: String, val filePath: String, val ownerId: Int, val createdAt: String = now())

fun now(): String = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))

class StubCommunity(val id: Int, var name: String, var shortLink: String, val creatorId: Int,
    var onlyAdminsPost: Boolean, val admins: MutableSet<Int> = mutableSetOf(creatorId))

class StubNotification(val id: Int, val userId: Int, val senderId: Int, val type: String, val targetId: Int?,
    val text: String, var isRead: Boolean = false, val createdAt: String = now())

class StubInvoice(val id: Int, val userId: Int, val amount: Double, val type: String, var credited: Boolean = false)

class StubStoreItem(val itemId: String, val title: String, val cost: Int, val type: String)

/** A live broadcast of a community's radio, started by a test's own call (no screen starts one). */
class StubBroadcast(val communityId: Int, var title: String, var trackIndex: Int = 0,
    var startedAtMs: Long = System.currentTimeMillis(), var paused: Boolean = false)

class StubMessage(val id: Int, val senderId: Int, val recipientId: Int, val encryptedText: String,
    val signature: String, val prekeyUuid: String?, var createdAt: String = now(), var isRead: Boolean = false)

class StubState {
    private var lastId = 0
    fun nextId() = ++lastId

    val users = LinkedHashMap<Int, StubUser>()
    val tokens = ConcurrentHashMap<String, Int>()
    /** captcha id -> answer; an answer is taken once. */
    val captchas = HashMap<String, String>()
    /** (e-mail, intent) -> the last code "sent". */
    val mailbox = LinkedHashMap<Pair<String, String>, String>()

    val posts = LinkedHashMap<Int, StubPost>()
    val comments = LinkedHashMap<Int, StubComment>()
    val tracks = LinkedHashMap<Int, StubTrack>()
    /** user id -> the ids of "my music", in the user's order. */
    val myAudio = HashMap<Int, MutableList<Int>>()
    /** Uploaded files by their path under the server's root. */
    val files = HashMap<String, ByteArray>()
    /** Friendships, each as the pair (smaller id, larger id). */
    val friends = HashSet<Pair<Int, Int>>()
    val communities = LinkedHashMap<Int, StubCommunity>()
    val communityDescriptions = HashMap<Int, String>()
    val communityStatuses = HashMap<Int, String>()
    val communityAvatars = HashMap<Int, String>()
    /** community id -> the shop background it shows. */
    val communityBackgrounds = HashMap<Int, String>()
    /** community id -> guestbook entries (id, author, text, time); only a test's own call writes them. */
    val guestbook = HashMap<Int, MutableList<List<Any>>>()
    /** community id -> the ids of its playlist's tracks. */
    val communityAudios = HashMap<Int, MutableList<Int>>()
    val communityThemes = HashMap<Int, String>()
    /** community id -> member ids. */
    val members = HashMap<Int, MutableSet<Int>>()

    /** (from, to) friend requests not yet answered. */
    val friendRequests = LinkedHashSet<Pair<Int, Int>>()
    val notifications = ArrayList<StubNotification>()
    val statuses = HashMap<Int, String>()
    /** user id -> (music, friends, communities) privacy: "all", "friends" or "nobody". */
    val privacy = HashMap<Int, Triple<String, String, String>>()
    val avatars = HashMap<Int, String>()
    val invoices = LinkedHashMap<Int, StubInvoice>()
    /** Rating points credited by paid donations. */
    val donationPoints = HashMap<Int, Double>()
    val storeItems = ArrayList<StubStoreItem>()
    /** user id -> (frame item id, background item id) in use. */
    val equipped = HashMap<Int, Pair<String, String>>()
    val broadcasts = LinkedHashMap<Int, StubBroadcast>()
    val messages = ArrayList<StubMessage>()
    /** community id -> its radio playlist (track ids) and chat (RadioChatMessageDto fields). */
    val radioPlaylists = HashMap<Int, MutableList<Int>>()
    val radioChat = HashMap<Int, MutableList<Map<String, Any?>>>()
    /** community id -> (user id, socket) of its radio listeners. */
    val radioSockets = HashMap<Int, MutableSet<Pair<Int, okhttp3.WebSocket>>>()
    /** user id -> the messenger sockets open for it. */
    val chatSockets = HashMap<Int, MutableSet<okhttp3.WebSocket>>()
    /** Paths whose next answer breaks off midway, as a dropped connection does (a test's own call). */
    val cutOnce = HashSet<String>()

    fun pushTo(userId: Int, event: Map<String, Any?>) =
        chatSockets[userId].orEmpty().forEach { it.send(com.google.gson.Gson().toJson(event)) }

    fun notify(userId: Int, senderId: Int, type: String, targetId: Int?, text: String) {
        if (userId != senderId) notifications.add(StubNotification(nextId(), userId, senderId, type, targetId, text))
    }

    /** A paid invoice: only a test's own call does this (the payment service is not rebuilt). */
    fun creditInvoice(id: Int) {
        val invoice = invoices.getValue(id)
        if (!invoice.credited && invoice.type == "donate") donationPoints.merge(invoice.userId, invoice.amount, Double::plus)
        invoice.credited = true
    }

    /** Premium comes only from a credited invoice of type "premium". */
    fun isPremium(userId: Int) = invoices.values.any { it.userId == userId && it.type == "premium" && it.credited }

    fun rating(userId: Int): Double =
        posts.values.filter { it.userId == userId }.sumOf { it.likes.size }.toDouble() + (donationPoints[userId] ?: 0.0)

    fun userPreview(id: Int) = users[id]?.let { u -> mapOf("user_id" to u.id, "public_id" to u.publicId,
        "username" to u.username, "avatar_url" to avatars[u.id], "author_frame" to (equipped[u.id]?.first ?: ""),
        "is_online" to isOnline(u.id), "rating" to rating(u.id)) }

    fun isOnline(userId: Int) = chatSockets[userId].orEmpty().isNotEmpty()

    fun areFriends(a: Int, b: Int) = friends.contains(minOf(a, b) to maxOf(a, b))

    /** Stores a file as uploaded and returns its path. */
    fun storeFile(folder: String, name: String, bytes: ByteArray): String {
        val path = "$folder/${nextId()}_${name.replace(Regex("[^A-Za-z0-9._-]"), "_")}"
        files[path] = bytes
        return path
    }

    /** A track in the catalogue, owned (and in "my music") of ownerId; a test's own call or an upload. */
    fun addTrack(ownerId: Int, title: String, artist: String, bytes: ByteArray): StubTrack {
        val track = StubTrack(nextId(), title, artist, storeFile("audio", "$title.mp3", bytes), ownerId)
        tracks[track.id] = track
        myAudio.getOrPut(ownerId) { mutableListOf() }.add(0, track.id)
        return track
    }

    fun userByEmail(email: String) = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }
    fun userByName(name: String) = users.values.firstOrNull { it.username.equals(name, ignoreCase = true) }
}
