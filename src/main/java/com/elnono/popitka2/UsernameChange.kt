/*
 * Changes the username on the server, then copies the new name into shared preferences, the
 * activity's fields and three text views; any failure only shows a toast.
 */
package com.elnono.popitka2

import android.content.Context
import android.widget.Button
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Отправляет запрос на смену имени пользователя на сервере
internal suspend fun ProfileActivity.saveUsername(clean: String, btnSaveUsername: Button) {
    try {
        // Any exception here skips every local update below, so local state changes only after the
        // server call succeeds.
        val response = withContext(Dispatchers.IO) { changeUsernameRequest(clean) }
        Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show()

        val prefs = getSharedPreferences("ArtSet_Secure_Vault", Context.MODE_PRIVATE)
        prefs.edit().putString("username", clean).apply()

        // Локально обновляем переменные и интерфейс
        myUsername = clean
        targetUsername = clean

        tvDrawerUsernameProfile?.text = clean
        tvProfileUsername?.text = clean
        tvProfileTitleBar?.text = "C:\\Dragonfly\\Users\\$clean"

    } catch (e: Exception) {
        Toast.makeText(this, e.message ?: "Ошибка сохранения", Toast.LENGTH_SHORT).show()
    } finally {
        btnSaveUsername.isEnabled = true
        btnSaveUsername.text = "Сохранить новый логин"
    }
}

private suspend fun changeUsernameRequest(clean: String): BaseResponse {
    return NetworkConfigManager.api.changeUsername(clean)
}
