/*
 * Uploads the image behind a content URI as the avatar: the whole file is read into memory and
 * sent as one multipart part on the IO dispatcher, then loadProfileData and loadMyDrawerVisuals
 * are called.
 */
package com.elnono.popitka2

import android.net.Uri
import android.widget.Button
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

// Загружает выбранное изображение на сервер как новый аватар
internal suspend fun ProfileActivity.uploadAvatar(uri: Uri, btnUploadAvatar: Button) {
    try {
        val inputStream = contentResolver.openInputStream(uri)
        // A null stream becomes an exception, so the catch block shows its message as a toast.
        val bytes = inputStream?.use { it.readBytes() } ?: throw Exception("Не удалось прочитать файл")

        val requestFile = bytes.toRequestBody("image/*".toMediaTypeOrNull())
        // The form field is always named file, with a millisecond-stamped .jpg name whatever the
        // image's real format.
        val body = MultipartBody.Part.createFormData("file", "avatar_${System.currentTimeMillis()}.jpg", requestFile)

        val response = withContext(Dispatchers.IO) { NetworkConfigManager.api.uploadAvatar(body) }
        Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show()

        // ОБНОВЛЯЕМ ПРЕВЬЮ АВАТАРА В ИНТЕРФЕЙСЕ
        loadProfileData()
        loadMyDrawerVisuals() // Подтягиваем изменения в боковое меню
    } catch (e: Exception) {
        Toast.makeText(this, e.message ?: "Ошибка загрузки", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs after success or error alike, so the button is re-enabled and its label reset.
        btnUploadAvatar.isEnabled = true
        btnUploadAvatar.text = "Загрузить на сервер"
    }
}
