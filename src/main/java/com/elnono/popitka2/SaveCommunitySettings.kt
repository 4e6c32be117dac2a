/*
 * Builds multipart text parts from the dialog's settings, plus an optional avatar file, and sends
 * them through updateCommunityAdmin on the IO dispatcher. On success it confirms with a toast,
 * closes the dialog and reloads the details. Failures surface as a toast, and the save button is
 * restored either way.
 */
package com.elnono.popitka2

import android.app.Dialog
import android.net.Uri
import android.widget.Button
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun CommunityActivity.saveCommunitySettings(
    newName: String,
    newDescription: String,
    onlyAdmins: Boolean,
    selectedTheme: String,
    chosenCommAvatarUri: Uri?,
    dialog: Dialog,
    btnSaveMain: Button,
    newStatus: String,
    newShortLink: String,
    cData: CommunityViewDto
) {
    try {
        val namePart = NetworkConfigManager.createPartFromString(newName)
        val descPart = NetworkConfigManager.createPartFromString(newDescription)
        val onlyAdminsPart = NetworkConfigManager.createPartFromString(onlyAdmins.toString())
        val themePart = NetworkConfigManager.createPartFromString(selectedTheme)
        
        // Stays null when no avatar was picked or the stream could not be opened, so the update is
        // sent without a file.
        var avatarBody: MultipartBody.Part? = null
        if (chosenCommAvatarUri != null) {
            // The whole image is read into memory here, before the switch to the IO dispatcher.
            val bytes = contentResolver.openInputStream(chosenCommAvatarUri)?.use { it.readBytes() }
            if (bytes != null) {
                val reqBody = bytes.toRequestBody("image/*".toMediaTypeOrNull())
                // The form field is named file, and the filename gets a millisecond timestamp and
                // a .jpg suffix whatever the picked image's type.
                avatarBody = MultipartBody.Part.createFormData("file", "comm_${System.currentTimeMillis()}.jpg", reqBody)
            }
        }
        
        withContext(Dispatchers.IO) { 
            updateCommunityAdmin(this@saveCommunitySettings, namePart, descPart, onlyAdminsPart, themePart, avatarBody, newStatus, newShortLink, cData) 
        }
        Toast.makeText(this, "Настройки сохранены", Toast.LENGTH_SHORT).show()
        dialog.dismiss()
        loadCommunityDetails()
    } catch (e: Exception) { 
        Toast.makeText(this, e.message ?: "Ошибка", Toast.LENGTH_SHORT).show() 
    } finally { 
        btnSaveMain.isEnabled = true
        btnSaveMain.text = "💾 Сохранить настройки" 
    }
}
