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

class StubState {
    private var lastId = 0
    fun nextId() = ++lastId

    val users = LinkedHashMap<Int, StubUser>()
    val tokens = ConcurrentHashMap<String, Int>()
    /** captcha id -> answer; an answer is taken once. */
    val captchas = HashMap<String, String>()
    /** (e-mail, intent) -> the last code "sent". */
    val mailbox = LinkedHashMap<Pair<String, String>, String>()

    fun userByEmail(email: String) = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }
    fun userByName(name: String) = users.values.firstOrNull { it.username.equals(name, ignoreCase = true) }
}
