// Stand-in for the backend's sign-in endpoints (see StubServer.kt): captcha, e-mail codes,
// registration and login.
package com.elnono.popitka2.stub

import kotlin.random.Random

private fun authReply(c: Call, u: StubUser, message: String) = StubServer.json(mapOf(
    "message" to message, "access_token" to StubServer.token(u.id), "user_id" to u.id,
    "public_id" to u.publicId, "username" to u.username, "avatar_url" to c.state.avatars[u.id], "salt" to u.salt,
    "public_key" to u.publicKey, "encrypted_private_key" to u.encPrivateKey,
    "public_signing_key" to u.publicSigningKey, "encrypted_private_signing_key" to u.encPrivateSigningKey,
    "is_premium" to c.state.isPremium(u.id),
))

/** Takes the code for (email, intent) if it matches; a code is used once. */
private fun Call.checkCode(email: String, intent: String) {
    val key = email.lowercase() to intent
    if (state.mailbox[key] == null || state.mailbox[key] != required("otp_code")) throw StubError(400, "Неверный код из письма")
    state.mailbox.remove(key)
}

internal val authRoutes = listOf(
    Route("GET", "api/auth/captcha") { c, _ ->
        val id = java.util.UUID.randomUUID().toString()
        val answer = (1..5).map { "ABCDEFGHJKMNPQRSTUVWXYZ23456789"[Random.nextInt(31)] }.joinToString("")
        c.state.captchas[id] = answer
        StubServer.json(mapOf("captcha_id" to id, "image" to
            """<svg xmlns="http://www.w3.org/2000/svg" width="150" height="50"><rect width="150" height="50" fill="#ffffe1"/><text x="18" y="36" font-size="28" font-family="monospace">$answer</text></svg>"""))
    },
    Route("POST", "api/auth/request_code") { c, _ ->
        val email = c.required("email").trim().lowercase()
        val intent = c.required("intent")
        val answer = c.state.captchas.remove(c.required("captcha_id"))
        if (answer == null || !answer.equals(c.required("captcha_answer").trim(), ignoreCase = true)) {
            throw StubError(400, "Неверный ответ капчи")
        }
        when (intent) {
            "register" -> {
                val name = c.param("username").orEmpty().trim()
                if (name.isEmpty()) throw StubError(400, "Укажите логин")
                if (c.state.userByEmail(email) != null) throw StubError(409, "E-mail уже занят")
                if (c.state.userByName(name) != null) throw StubError(409, "Логин уже занят")
            }
            "login" -> if (c.state.userByEmail(email) == null) throw StubError(404, "Пользователь не найден")
            else -> throw StubError(400, "Неизвестное действие")
        }
        c.state.mailbox[email to intent] = "%06d".format(Random.nextInt(1_000_000))
        StubServer.json(mapOf("message" to "Код отправлен на $email"))
    },
    Route("POST", "api/register") { c, _ ->
        val email = c.required("email").trim().lowercase()
        val name = c.required("username").trim()
        if (c.state.userByEmail(email) != null || c.state.userByName(name) != null) throw StubError(409, "Пользователь уже существует")
        c.checkCode(email, "register")
        val id = c.state.nextId()
        val user = StubUser(id, "u$id", name, email, c.required("password"), c.required("salt"),
            c.required("public_key"), c.required("encrypted_private_key"),
            c.required("public_signing_key"), c.required("encrypted_private_signing_key"))
        c.state.users[id] = user
        authReply(c, user, "Регистрация завершена")
    },
    Route("POST", "api/login") { c, _ ->
        val email = c.required("email").trim().lowercase()
        val user = c.state.userByEmail(email)
        if (user == null || user.password != c.required("password")) throw StubError(401, "Неверный e-mail или пароль")
        c.checkCode(email, "login")
        authReply(c, user, "Добро пожаловать")
    },
)
