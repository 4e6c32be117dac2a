/*
 * Wraps two steps of a password change: re-encrypting both private keys under the new password and
 * salt, and sending old and new passwords with the re-encrypted keys to the server.
 */
package com.elnono.popitka2

// Перешифровывает приватные ключи новым мастер-паролем
internal fun reencryptKeys(
    ecdhPriv: String,
    ecdsaPriv: String,
    newP: String,
    newSaltHex: String
): Pair<String, String> {
    return DragonflyCryptoEngine.reencryptPrivateKeys(ecdhPriv, ecdsaPriv, newP, newSaltHex)
}

internal suspend fun changePasswordRequest(
    oldP: String,
    newP: String,
    newSaltHex: String,
    encEcdh: String,
    encEcdsa: String
): BaseResponse {
    return NetworkConfigManager.api.changePassword(oldP, newP, newSaltHex, encEcdh, encEcdsa)
}
