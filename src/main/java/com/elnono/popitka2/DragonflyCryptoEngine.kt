/*
 * Provides end-to-end encryption helpers on the P-256 curve: key generation, Base64 key import and
 * export, password wrapping of private keys, message sealing and opening, ECDSA signatures and
 * media encryption. Each sealed message uses a fresh ephemeral key pair; ECDH with the target
 * public key gives a 32-byte AES-256-GCM key, and the output JSON carries the ephemeral public
 * key, the IV and the ciphertext. buildMultiDevicePayload puts several sealed copies into one
 * envelope, and decryptMessageRealPFS picks one copy out and opens it. The object holds no state,
 * and each call creates its own SecureRandom, Cipher or KeyAgreement.
 */
package com.elnono.popitka2

import android.util.Base64
import android.util.Log
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object DragonflyCryptoEngine {

    /**
     * Both key generators and every KeyFactory here use this algorithm and curve, so exported keys
     * import back with the same factory.
     */
    private const val EC_ALGORITHM = "EC"
    private const val CURVE_NAME = "secp256r1"
    /**
     * Every AES use here pairs this with a 12-byte IV and a 128-bit tag.
     */
    private const val AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding"

    // Generador de la Llave de Identidad Estática (ECDH)
    fun generateE2EEKeys(): KeyPair {
        val keyGen = KeyPairGenerator.getInstance(EC_ALGORITHM)
        val ecSpec = ECGenParameterSpec(CURVE_NAME)
        // Each call returns a new pair; generateSigningKeys builds pairs the same way, so only the
        // caller keeps encryption and signing keys apart.
        keyGen.initialize(ecSpec)
        return keyGen.generateKeyPair()
    }

    /**
     * Генерирует отдельную пару ключей EC для цифровых подписей (SHA256withECDSA).
     * - ECDH отвечает только за шифрование (согласование общего секрета)
     * - ECDSA отвечает только за подпись (доказательство авторства сообщения)
     */
    fun generateSigningKeys(): KeyPair {
        val keyGen = KeyPairGenerator.getInstance(EC_ALGORITHM)
        val mySpec = ECGenParameterSpec(CURVE_NAME)
        keyGen.initialize(mySpec)
        return keyGen.generateKeyPair()
    }

    fun generateRandomSaltHex(): String {
        // 16 random bytes become 32 lowercase hex characters; %02x prints a negative byte such as
        // -1 as "ff".
        val saltBytes = ByteArray(16)
        SecureRandom().nextBytes(saltBytes)
        val sb = StringBuilder()
        for (b in saltBytes) sb.append(String.format("%02x", b))
        return sb.toString()
    }

    fun exportPublicKeyToBase64(publicKey: PublicKey): String {
        // The encoded form is X.509 SubjectPublicKeyInfo DER, which importPublicKeyFromBase64
        // reads back.
        return Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
    }

    fun exportPrivateKeyToBase64(privateKey: PrivateKey): String {
        // The encoded form is PKCS#8 DER, which importPrivateKeyFromBase64 reads back.
        return Base64.encodeToString(privateKey.encoded, Base64.NO_WRAP)
    }

    fun importPublicKeyFromBase64(base64Key: String): PublicKey {
        // Bad Base64 makes decode throw, and bytes that are not an EC key make generatePublic
        // throw; neither is caught here.
        val decodedKey = Base64.decode(base64Key, Base64.NO_WRAP)
        val keyFactory = KeyFactory.getInstance(EC_ALGORITHM)
        // Binario crudo a objeto java.security.PublicKey limpio!
        val x509KeySpec = X509EncodedKeySpec(decodedKey)
        return keyFactory.generatePublic(x509KeySpec)
    }

    fun importPrivateKeyFromBase64(base64Key: String): PrivateKey {
        val decodedKey = Base64.decode(base64Key, Base64.NO_WRAP)
        val keyFactory = KeyFactory.getInstance(EC_ALGORITHM)
        val pkcs8KeySpec = PKCS8EncodedKeySpec(decodedKey)
        return keyFactory.generatePrivate(pkcs8KeySpec)
    }

    // Encripta el Private Key usando PBKDF2 HMAC-SHA256 + AES-256-GCM (Zero-Knowledge con salt)
    fun encryptPrivateKeyWithPassword(privateKey: PrivateKey, password: String, saltHex: String): String {
        // The salt bytes are the characters of the hex text, not decoded hex, so a 32-character
        // salt gives 32 bytes, and decryption must pass the identical string.
        val saltBytes = saltHex.toByteArray()
        // 100000 iterations with a 256-bit output give a 32-byte AES-256 key;
        // decryptPrivateKeyWithPassword must use the same values or its tag check fails.
        val spec = PBEKeySpec(password.toCharArray(), saltBytes, 100000, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val keyBytes = factory.generateSecret(spec).encoded
        val secretKey = SecretKeySpec(keyBytes, "AES")

        // A fresh IV per call is stored beside the ciphertext so the same password can wrap again
        // safely.
        val iv = ByteArray(12)
        SecureRandom().nextBytes(iv)

        val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
        val gcmSpec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec)

        // GCM appends the 16-byte tag, so the output is the DER length plus 16.
        val ciphertext = cipher.doFinal(privateKey.encoded)
        // The result is a JSON text with "iv" and "data", the shape decryptPrivateKeyWithPassword
        // parses.
        val json = JSONObject()
        json.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
        json.put("data", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
        return json.toString()
    }

    fun decryptPrivateKeyWithPassword(encryptedJsonStr: String, password: String, saltHex: String): String {
        val json = JSONObject(encryptedJsonStr)
        // DEFAULT decoding also accepts the NO_WRAP text written by the encrypt side.
        val iv = Base64.decode(json.getString("iv"), Base64.DEFAULT)
        val ciphertext = Base64.decode(json.getString("data"), Base64.DEFAULT)

        val saltBytes = saltHex.toByteArray()
        val spec = PBEKeySpec(password.toCharArray(), saltBytes, 100000, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val keyBytes = factory.generateSecret(spec).encoded
        val secretKey = SecretKeySpec(keyBytes, "AES")

        val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
        val gcmSpec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)

        // A wrong password, a different salt string or altered data makes doFinal throw on the tag
        // check, and the exception reaches the caller.
        val rawDer = cipher.doFinal(ciphertext)
        // Returns Base64 PKCS#8 text rather than a key object, ready for
        // importPrivateKeyFromBase64 or reencryptPrivateKeys.
        return Base64.encodeToString(rawDer, Base64.NO_WRAP)
    }

    // Recifra ambas llaves privadas (ECDH y firma) en AES-256-GCM con la nueva contraseña
    fun reencryptPrivateKeys(
        ecdhPrivateKeyB64: String,
        signingPrivateKeyB64: String?,
        newPassword: String,
        newSaltHex: String
    ): Pair<String, String> {
        // Inputs are plain Base64 PKCS#8 keys; importing first rejects anything that is not an EC
        // private key before wrapping.
        val ecdhPrivKey = importPrivateKeyFromBase64(ecdhPrivateKeyB64)
        val encryptedEcdh = encryptPrivateKeyWithPassword(ecdhPrivKey, newPassword, newSaltHex)

        // For a null, empty or blank signing key the second element is the same ECDH ciphertext,
        // so both results then unwrap to the ECDH key.
        val encryptedSigning = if (!signingPrivateKeyB64.isNullOrBlank()) {
            val signingPrivKey = importPrivateKeyFromBase64(signingPrivateKeyB64)
            encryptPrivateKeyWithPassword(signingPrivKey, newPassword, newSaltHex)
        } else {
            encryptedEcdh // Respaldo por compatibilidad
        }
        return Pair(encryptedEcdh, encryptedSigning)
    }

    fun encryptMessageStatic(plainText: String, targetPubKeyB64: String): String {
        // Генерируем СТРОГО ОДНОРАЗОВЫЙ временный ключ Эфемерида (Perfect Forward Secrecy)
        val myEphemeralKeys = generateE2EEKeys()
        // The target key must be on the same curve as the ephemeral key, or doPhase throws.
        val targetPublicKey = importPublicKeyFromBase64(targetPubKeyB64)

        // Согласование общего секрета (Ephemeral x Target ECDH)
        val keyAgreement = KeyAgreement.getInstance("ECDH")
        // Only the ephemeral private key and the target public key enter the agreement, so the
        // receiver needs its own private key plus ephemeral_pub.
        keyAgreement.init(myEphemeralKeys.private)
        keyAgreement.doPhase(targetPublicKey, true)

        var sharedSecret = keyAgreement.generateSecret()
        // Защитный паддинг ровно на 32 байта перед созданием AES-256 ключа!
        if (sharedSecret.size != 32) {
            if (sharedSecret.size > 32) {
                sharedSecret = sharedSecret.copyOfRange(sharedSecret.size - 32, sharedSecret.size)
            } else {
                val padded = ByteArray(32)
                System.arraycopy(sharedSecret, 0, padded, 32 - sharedSecret.size, sharedSecret.size)
                sharedSecret = padded
            }
        }
        val secretKey = SecretKeySpec(sharedSecret, "AES")

        val iv = ByteArray(12)
        SecureRandom().nextBytes(iv)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val gcmSpec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec)

        // Kotlin encodes the text as UTF-8; the decrypt side rebuilds it with String(bytes), also
        // UTF-8.
        val ciphertext = cipher.doFinal(plainText.toByteArray())

        // prekey_uuid is always JSON null here; decryptMessageRealPFS reads only ephemeral_pub, iv
        // and ciphertext.
        val json = JSONObject()
        json.put("ephemeral_pub", exportPublicKeyToBase64(myEphemeralKeys.public))
        json.put("prekey_uuid", JSONObject.NULL)
        json.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
        json.put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
        return json.toString()
    }

    /**
     * МУЛЬТИДЕВАЙСНАЯ ОТПРАВКА: Шифрует сообщение оптом для себя и всех активных получателей!
     * @param preKeys Список цепочек из сервера: list of (uuid, pubkey_base64)
     */
    fun buildMultiDevicePayload(
        plainText: String,
        myPubKeyB64: String,
        targetStaticPubKeyB64: String,
        preKeys: List<Pair<String, String>> = emptyList()
    ): Pair<String, String?> {
        // 1. Шифруем для себя
        val encryptedForMe = encryptMessageStatic(plainText, myPubKeyB64)

        // 2. Шифруем для ВСЕХ одноразовых ключей получателя из очереди!
        val forThemDict = JSONObject()
        // Holds only the uuids whose copy sealed without error, in input order.
        val usedPrekeys = mutableListOf<String>()

        // Blank keys and the texts "undefined" and "null" are skipped; a key that fails to import
        // is logged and skipped, so one bad prekey does not stop the rest, and a duplicate uuid
        // replaces the earlier entry.
        for ((uuid, pubKey) in preKeys) {
            try {
                if (pubKey.isNotEmpty() && pubKey != "undefined" && pubKey != "null") {
                    val encryptedMsg = encryptMessageStatic(plainText, pubKey)
                    val payloadObj = JSONObject()
                    // The sealed copy is stored as JSON text, which decryptMessageRealPFS parses
                    // back with JSONObject.
                    payloadObj.put("cipher", encryptedMsg)
                    payloadObj.put("prekey_uuid", uuid)
                    forThemDict.put(uuid, payloadObj)
                    usedPrekeys.add(uuid)
                }
            } catch (e: Exception) {
                Log.w("CRYPTO", "Сбой шифрования для prekey $uuid: ${e.message}")
            }
        }

        // 3. Добавляем Статический ключ как Аварийный Фолбэк (в конце конверта!)
        val encryptedStatic = encryptMessageStatic(plainText, targetStaticPubKeyB64)
        // The static copy is stored as an object, unlike prekey entries; failures here or in the
        // own copy are not caught and abort the whole call.
        forThemDict.put("static_fallback", JSONObject(encryptedStatic))

        val finalJson = JSONObject()
        // Both parts are stored as JSON strings; decryptMessageRealPFS accepts either a string or
        // an object there.
        finalJson.put("for_me", encryptedForMe)
        finalJson.put("for_them", forThemDict.toString())

        // Two used prekeys "a" and "b" give "a,b"; with none the second element is null.
        val uuidsUsed = if (usedPrekeys.isNotEmpty()) usedPrekeys.joinToString(",") else null
        return Pair(finalJson.toString(), uuidsUsed)
    }

    fun signMessage(plainText: String, privSignKeyB64: String): String {
        // The key must be Base64 PKCS#8 EC, normally from generateSigningKeys.
        val privKey = importPrivateKeyFromBase64(privSignKeyB64)
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(privKey)
        // Signs the UTF-8 bytes of the text, so the verifier must receive exactly the same text.
        signature.update(plainText.toByteArray())
        // The signature is DER-encoded ECDSA, Base64 on one line.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    fun verifyMessage(plainText: String, signatureB64: String, pubSignKeyB64: String): Boolean {
        // Any failure, including a bad key or malformed Base64, returns false, the same result as
        // a mismatch.
        return try {
            val pubKey = importPublicKeyFromBase64(pubSignKeyB64)
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(pubKey)
            verifier.update(plainText.toByteArray())
            verifier.verify(Base64.decode(signatureB64, Base64.NO_WRAP))
        } catch (e: Exception) {
            false
        }
    }

    fun encryptMediaBytes(rawBytes: ByteArray): Triple<ByteArray, String, String> {
        // Every blob gets its own random AES-256 key and IV, which the caller must keep with the
        // ciphertext to decrypt it.
        val keyBytes = ByteArray(32)
        val iv = ByteArray(12)
        val secureRandom = SecureRandom()
        secureRandom.nextBytes(keyBytes)
        secureRandom.nextBytes(iv)

        val secretKey = SecretKeySpec(keyBytes, "AES")
        val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
        val gcmSpec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec)

        // The result includes the 16-byte GCM tag at its end.
        val ciphertext = cipher.doFinal(rawBytes)
        val keyB64 = Base64.encodeToString(keyBytes, Base64.NO_WRAP)
        val ivB64 = Base64.encodeToString(iv, Base64.NO_WRAP)

        // Order is ciphertext, Base64 key, Base64 IV, the argument order decryptMediaBytes
        // expects.
        return Triple(ciphertext, keyB64, ivB64)
    }

    fun decryptMediaBytes(encryptedBytes: ByteArray, keyB64: String, ivB64: String): ByteArray {
        // A wrong key or IV or changed bytes make doFinal throw, and that is not caught here.
        val keyBytes = Base64.decode(keyB64, Base64.DEFAULT)
        val iv = Base64.decode(ivB64, Base64.DEFAULT)

        val secretKey = SecretKeySpec(keyBytes, "AES")
        val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
        val gcmSpec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)

        return cipher.doFinal(encryptedBytes)
    }

    // Desencripta un mensaje entrante con Verdadero PFS usando tu Llave de Identidad y la Efímera del emisor
    fun decryptMessageRealPFS(
        payloadStr: String?, 
        myPrivateKeyB64: String?, 
        isMine: Boolean = false,
        hardwareKeyStore: HardwareKeyStore? = null,
        prekeyUuid: String? = null
    ): String {
        // Missing input returns a placeholder text instead of throwing, distinct from the failure
        // placeholder below.
        if (payloadStr.isNullOrEmpty() || myPrivateKeyB64.isNullOrEmpty()) return "🔒 [Пустое сообщение]"

        return try {
            // Only text starting with "{" is parsed here; other text reaches the JSONObject call
            // below, which throws and yields the failure placeholder.
            val payloadJson: JSONObject? = if (payloadStr.startsWith("{")) JSONObject(payloadStr) else null

            // МУЛЬТИДЕВАЙСНЫЙ ПАРСИНГ КОНВЕРТА: 
            // Достаем свой конверт ("for_me") или конверт получателя ("for_them"), при отсутствии — любой из них
            var activePayload = if (payloadJson != null) {
                // Priority is the caller's side, then a bare sealed message with ephemeral_pub,
                // then "for_them", then "for_me"; with isMine true and only "for_them" present,
                // "for_them" is used.
                val keyToUse = if (isMine) "for_me" else "for_them"
                if (payloadJson.has(keyToUse)) {
                    val valObj = payloadJson.get(keyToUse)
                    // The value may be an object or JSON text, since buildMultiDevicePayload
                    // stores strings.
                    if (valObj is JSONObject) valObj else JSONObject(valObj.toString())
                } else if (payloadJson.has("ephemeral_pub")) {
                    payloadJson
                } else if (payloadJson.has("for_them")) {
                    val valObj = payloadJson.get("for_them")
                    if (valObj is JSONObject) valObj else JSONObject(valObj.toString())
                } else if (payloadJson.has("for_me")) {
                    val valObj = payloadJson.get("for_me")
                    if (valObj is JSONObject) valObj else JSONObject(valObj.toString())
                } else {
                    null
                }
            } else {
                null
            }

            // With none of the known keys, the whole payload is used; without ephemeral_pub it
            // then fails below and the failure placeholder is returned.
            if (activePayload == null) {
                activePayload = JSONObject(payloadStr)
            }

            // A "for_them" envelope carries "static_fallback" as a sibling of the prekey entries.
            // The entry that prekeyUuid names is read first when this device holds that prekey's
            // private half; its sealed copy sits as a JSON string under "cipher". The static copy
            // is the fallback.
            val prekeyEntry = if (!prekeyUuid.isNullOrEmpty() && !hardwareKeyStore?.getSecureData("prekey_priv_$prekeyUuid").isNullOrEmpty()) {
                activePayload.optJSONObject(prekeyUuid)
            } else null
            // Set only when no prekey entry was taken, so an envelope naming a prekey this device
            // lacks opens the static copy with the identity key.
            val isStaticFallback = prekeyEntry == null && activePayload.has("static_fallback")
            // The last case treats the chosen payload as a bare sealed message, such as a "for_me"
            // copy.
            val cipherPayload = when {
                prekeyEntry != null -> JSONObject(prekeyEntry.getString("cipher"))
                isStaticFallback -> activePayload.getJSONObject("static_fallback")
                else -> activePayload
            }

            // Вытаскиваем Эфимерный ключ и компоненты шифра
            val peerEphemeralPubB64 = cipherPayload.getString("ephemeral_pub")
            val ivB64 = cipherPayload.getString("iv")
            val ciphertextB64 = cipherPayload.getString("ciphertext")

            val peerEphemeralPublic = importPublicKeyFromBase64(peerEphemeralPubB64)
            
            // The static copy always uses the identity key; otherwise a non-empty stored prekey
            // private key wins when a uuid and a key store are given, else the identity key.
            val actualKeyB64ToUse = if (isStaticFallback) {
                myPrivateKeyB64
            } else if (!prekeyUuid.isNullOrEmpty() && hardwareKeyStore != null) {
                val prekeyAlias = "prekey_priv_$prekeyUuid"
                val storedPrekey = hardwareKeyStore.getSecureData(prekeyAlias)
                if (storedPrekey.isNullOrEmpty()) myPrivateKeyB64 else storedPrekey
            } else {
                myPrivateKeyB64
            }

            // Whatever text is chosen must be Base64 PKCS#8, or this throws and the failure
            // placeholder is returned.
            val myStaticPrivate = importPrivateKeyFromBase64(actualKeyB64ToUse)

            // Согласуем ключ через свой приватный ключ
            val keyAgreement = KeyAgreement.getInstance("ECDH")
            keyAgreement.init(myStaticPrivate)
            keyAgreement.doPhase(peerEphemeralPublic, true)

            var sharedSecret = keyAgreement.generateSecret()
            // Защитный паддинг ровно на 32 байта перед созданием AES-256 ключа!
            if (sharedSecret.size != 32) {
                if (sharedSecret.size > 32) {
                    sharedSecret = sharedSecret.copyOfRange(sharedSecret.size - 32, sharedSecret.size)
                } else {
                    val padded = ByteArray(32)
                    System.arraycopy(sharedSecret, 0, padded, 32 - sharedSecret.size, sharedSecret.size)
                    sharedSecret = padded
                }
            }
            val secretKey = SecretKeySpec(sharedSecret, "AES")

            // Дешифруем чейн
            val iv = Base64.decode(ivB64, Base64.DEFAULT)
            val ciphertext = Base64.decode(ciphertextB64, Base64.DEFAULT)

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val gcmSpec = GCMParameterSpec(128, iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)

            // A wrong key or altered data fails the tag check here and ends in the catch below.
            val decryptedBytes = cipher.doFinal(ciphertext)
            val plainQuery = String(decryptedBytes)
            var finalPlain = plainQuery

            // Распаковка текстового JSON-конверта {"type":"text","content":...}
            if (plainQuery.startsWith("{") && plainQuery.endsWith("}")) {
                try {
                    val parsedAttr = JSONObject(plainQuery)
                    if (parsedAttr.optString("type") == "text" && parsedAttr.has("content")) {
                        finalPlain = parsedAttr.getString("content")
                    }
                } catch (ignore: Exception) {}
            }

            return finalPlain
        } catch (e: Exception) {
            // Every parse, key or tag error ends here with one generic placeholder, so callers
            // cannot tell the causes apart.
            return "🔒 [Зашифрованное сообщение]"
        }
    }
}
