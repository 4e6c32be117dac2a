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

fun now(): String = java.time.LocalDateTime.now().withNano(0).toString()

class StubCommunity(val id: Int, var name: String, var shortLink: String, val creatorId: Int,
    var onlyAdminsPost: Boolean, val admins: MutableSet<Int> = mutableSetOf(creatorId))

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
    /** community id -> member ids. */
    val members = HashMap<Int, MutableSet<Int>>()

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
