package com.elnono.popitka2

/**
 * Throws NullPointerException when encrypted_private_signing_key is absent; the salt is shared
 * with the other key.
 */
fun decryptedSignKeyB64(
    authResponse: AuthResponse,
    password: String
): String {
    // Fall back to the legacy salt when the server sends none
    return DragonflyCryptoEngine.decryptPrivateKeyWithPassword(
        authResponse.encrypted_private_signing_key!!,
        password,
        authResponse.salt ?: "legacy_salt"
    )
}
