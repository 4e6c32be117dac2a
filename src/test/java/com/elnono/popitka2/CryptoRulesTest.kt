/*
 * Checks the crypto rules on freshly generated keys, so no result depends on fixed key material. A
 * private key wrapped with a password and salt must unwrap only with both. A multi-device payload
 * must open for the partner and for the sender, but not for a stranger. A copy sealed to a
 * one-time prekey must open through the hardware key store. Encrypted media bytes must decrypt
 * only with the key from their own encryption call.
 */
package com.elnono.popitka2

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that sign-in (wrapped private keys) and chat (envelopes, signatures) rest on. */
@RunWith(RobolectricTestRunner::class)
class CryptoRulesTest {
    /**
     * Refers to the engine object itself rather than a new instance, so all four tests call the
     * same engine.
     */
    private val engine = DragonflyCryptoEngine

    /**
     * Returns the E2EE key pair so the caller can compare the unwrapped key with the original. The
     * signing pair is not returned, so its wrapped copy can only be checked for failing to open.
     */
    private fun wrapped(password: String, salt: String): Pair<java.security.KeyPair, AuthResponse> {
        val keys = engine.generateE2EEKeys()
        val sign = engine.generateSigningKeys()
        // Both private keys are wrapped with the same password and salt. The salt is passed as the
        // response's salt field, which the third check replaces through copy.
        val auth = AuthResponse(
            "ok", "t", 1, "p1", "u", null, salt, null,
            engine.encryptPrivateKeyWithPassword(keys.private, password, salt), null,
            engine.encryptPrivateKeyWithPassword(sign.private, password, salt)
        )
        return keys to auth
    }

    @Test
    fun wrappedPrivateKeyOpensOnlyWithItsPasswordAndSalt() {
        val salt = engine.generateRandomSaltHex()
        val (keys, auth) = wrapped("secret-1", salt)
        // The right password must give back the exact Base64 export of the original key, not just
        // some valid key.
        assertEquals(engine.exportPrivateKeyToBase64(keys.private), decryptedPrivKeyB64(auth, "secret-1"))
        // A wrong password must throw rather than return wrong bytes; runCatching turns the throw
        // into isFailure.
        assertTrue(runCatching { decryptedPrivKeyB64(auth, "secret-2") }.isFailure)
        // Only the salt differs here, so the failure shows that unwrapping reads the salt from the
        // response.
        assertTrue(runCatching { decryptedSignKeyB64(auth.copy(salt = engine.generateRandomSaltHex()), "secret-1") }.isFailure)
    }

    @Test
    fun messageForPartnerDecryptsOnBothSidesAndVerifies() {
        val me = engine.generateE2EEKeys()
        val mySign = engine.generateSigningKeys()
        val partner = engine.generateE2EEKeys()
        val pub = { k: java.security.KeyPair -> engine.exportPublicKeyToBase64(k.public) }
        val priv = { k: java.security.KeyPair -> engine.exportPrivateKeyToBase64(k.private) }

        // No prekeys are passed, so the second value of the pair is not needed.
        val (payload, _) = engine.buildMultiDevicePayload("привет", pub(me), pub(partner))
        // The text is signed with a separate signing key pair, not the E2EE key.
        val signature = engine.signMessage("привет", priv(mySign))

        // isMine picks which copy in the payload to open: the partner's with the partner key, the
        // sender's with the sender key.
        assertEquals("привет", engine.decryptMessageRealPFS(payload, priv(partner), isMine = false))
        assertEquals("привет", engine.decryptMessageRealPFS(payload, priv(me), isMine = true))
        // With a stranger's key the engine returns this placeholder text instead of throwing.
        assertEquals("🔒 [Зашифрованное сообщение]", engine.decryptMessageRealPFS(payload, priv(engine.generateE2EEKeys())))
        assertTrue(engine.verifyMessage("привет", signature, pub(mySign)))
        // A signature made over one text must not verify for a different text under the same
        // public key.
        assertFalse(engine.verifyMessage("пока", signature, pub(mySign)))
    }

    @Test
    fun copySealedToAOneTimePrekeyOpensWithThatPrekey() {
        val pub = { k: java.security.KeyPair -> engine.exportPublicKeyToBase64(k.public) }
        val priv = { k: java.security.KeyPair -> engine.exportPrivateKeyToBase64(k.private) }
        val me = engine.generateE2EEKeys()
        val partner = engine.generateE2EEKeys()
        val prekey = engine.generateE2EEKeys()
        val app = RuntimeEnvironment.getApplication()
        // The partner's device keeps the prekey's private half, as prekey upload stores it.
        app.getSharedPreferences("Dragonfly_Hardware_Keys", Context.MODE_PRIVATE).edit().putString("prekey_priv_pk1", priv(prekey)).commit()

        // Prekeys are passed as (id, public key) pairs, and the engine returns the id of the
        // prekey it sealed to.
        val (payload, used) = engine.buildMultiDevicePayload("тайна", pub(me), pub(partner), listOf("pk1" to pub(prekey)))
        assertEquals("pk1", used)
        // The key store and prekey id let the engine find the prekey's private half saved above.
        assertEquals("тайна", engine.decryptMessageRealPFS(payload, priv(partner), false, HardwareKeyStore(app), "pk1"))
        // Only the prekey's copy opens without the identity key.
        assertEquals("тайна", engine.decryptMessageRealPFS(payload, priv(engine.generateE2EEKeys()), false, HardwareKeyStore(app), "pk1"))
    }

    @Test
    fun mediaBytesRoundTripWithTheirKeyOnly() {
        // toByte wraps every 256 values, so for example index 300 holds 44. The data is not all
        // one value.
        val bytes = ByteArray(1000) { it.toByte() }
        // Each call returns the ciphertext, a fresh key and an IV.
        val (cipher, key, iv) = engine.encryptMediaBytes(bytes)
        assertTrue(bytes.contentEquals(engine.decryptMediaBytes(cipher, key, iv)))
        val (_, otherKey, _) = engine.encryptMediaBytes(bytes)
        // Another call's key with the original IV must throw.
        assertTrue(runCatching { engine.decryptMediaBytes(cipher, otherKey, iv) }.isFailure)
    }
}
