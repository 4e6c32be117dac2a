/*
 * Builds the key material for a new account from a password: one random salt, one key pair from
 * generateE2EEKeys and one from generateSigningKeys. Both private keys are then encrypted with the
 * password and that salt, and everything is returned as a GeneratedCryptoPackage.
 */
package com.elnono.popitka2

import android.util.Log

fun buildCryptoPackage(
    activity: MainActivity,
    password: String
): MainActivity.GeneratedCryptoPackage {

    val startCryptoTime = System.currentTimeMillis()

    // Both encryptions below reuse this one salt, and it is returned so the private keys can be
    // decrypted later.
    val saltHex = DragonflyCryptoEngine.generateRandomSaltHex()

    Log.d(activity.TAG, "1. Сгенерирована случайная соль (16 байт): $saltHex")

    val keyPair = DragonflyCryptoEngine.generateE2EEKeys()

    Log.d(activity.TAG, "2. Сгенерирована ключевая пара ECDH (P-256)")

    val keyPairSign = DragonflyCryptoEngine.generateSigningKeys()

    Log.d(activity.TAG, "3. Сгенерирована ключевая пара ECDSA (P-256)")

    // Only the private halves are encrypted; the key pairs themselves go into the package
    // unencrypted.
    val encPrivKeyJson =
        DragonflyCryptoEngine.encryptPrivateKeyWithPassword(
            keyPair.private,
            password,
            saltHex
        )

    Log.d(
        activity.TAG,
        "4. Приватный ключ ECDH зашифрован PBKDF2/AES-GCM (длина JSON: ${encPrivKeyJson.length})"
    )

    val encSignKeyJson =
        DragonflyCryptoEngine.encryptPrivateKeyWithPassword(
            keyPairSign.private,
            password,
            saltHex
        )

    Log.d(
        activity.TAG,
        "5. Приватный ключ ECDSA зашифрован PBKDF2/AES-GCM (длина JSON: ${encSignKeyJson.length})"
    )

    // Elapsed wall-clock milliseconds, covering key generation and both encryptions.
    val totalCryptoTime = System.currentTimeMillis() - startCryptoTime

    Log.d(activity.TAG, "Крипто-пакет успешно собран за $totalCryptoTime мс")

    // The arguments are positional, so their order must match the GeneratedCryptoPackage
    // constructor.
    return MainActivity.GeneratedCryptoPackage(
        saltHex,
        keyPair,
        keyPairSign,
        encPrivKeyJson,
        encSignKeyJson
    )
}
