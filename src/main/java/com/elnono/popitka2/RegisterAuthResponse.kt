/*
 * Registers an account in one API call, forwarding credentials, the one-time code, the package's
 * salt, both encrypted private keys and both public keys.
 */
package com.elnono.popitka2

suspend fun registerAuthResponse(
    email: String,
    username: String,
    password: String,
    otp: String,
    cryptoPackage: MainActivity.GeneratedCryptoPackage,
    pubKeyB64: String,
    pubSignKeyB64: String
): AuthResponse = NetworkConfigManager.api.register(
    email,
    username,
    password,
    otp,
    cryptoPackage.saltHex,
    pubKeyB64,
    cryptoPackage.encPrivKeyJson,
    pubSignKeyB64,
    cryptoPackage.encSignKeyJson
)
