package com.elnono.popitka2

/**
 * public_signing_key is nullable, so a response may carry only the encryption key.
 */
data class PublicKeyResponse(
    val public_key: String,  // Публичный ключ шифрования
    val public_signing_key: String?  // Публичный ключ подписи
)
