/*
 * Changes the password by rewrapping both private keys under a fresh salt, sending them with the
 * old and new passwords, and then saving the salt locally and clearing the fields.
 */
package com.elnono.popitka2

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProfileActivity.submitPasswordChange(
    etOldPass: EditText,
    etNewPass: EditText,
    etConfirmPass: EditText,
    btnSavePass: Button,
    ecdhPriv: String,
    ecdsaPriv: String,
    newP: String,
    oldP: String
) {
    try {
        val newSalt = DragonflyCryptoEngine.generateRandomSaltHex()

        val rewrappedKeys = withContext(Dispatchers.Default) {
            reencryptKeys(ecdhPriv, ecdsaPriv, newP, newSalt)
        }

        val data = withContext(Dispatchers.IO) {
            changePasswordRequest(oldP, newP, newSalt, rewrappedKeys.first, rewrappedKeys.second)
        }

        // The salt is saved only after the server call succeeds, so a failed request leaves the
        // stored salt unchanged.
        getSharedPreferences("ArtSet_Secure_Vault", Context.MODE_PRIVATE).edit().putString("salt", newSalt).apply()
        Toast.makeText(this@submitPasswordChange, data.message, Toast.LENGTH_LONG).show()
        etOldPass.setText(""); etNewPass.setText(""); etConfirmPass.setText("")
    } catch (e: Exception) {
        Toast.makeText(this@submitPasswordChange, e.message ?: "Ошибка смены пароля", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on success and on failure alike, so the button never stays disabled after an
        // attempt.
        btnSavePass.isEnabled = true
        btnSavePass.text = "Обновить пароль и ключи"
    }
}
