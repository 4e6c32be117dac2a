/*
 * Carries a message plus nullable access token, user identity, salt, public and encrypted private
 * keys for encryption and signing, and a premium flag defaulting to false.
 */
package com.elnono.popitka2

data class AuthResponse(
    val message: String,
    val access_token: String?,
    val user_id: Int?,
    val public_id: String?, // <--- Публичный ID пользователя
    val username: String?,
    val avatar_url: String?,
    val salt: String?,
    val public_key: String?,
    val encrypted_private_key: String?,
    val public_signing_key: String?,
    val encrypted_private_signing_key: String?,
    val is_premium: Boolean? = false
)
