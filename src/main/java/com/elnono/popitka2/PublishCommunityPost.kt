/*
 * Builds a multipart community post from text, selected audio ids, an optional poll and selected
 * photos, and uploads it on the IO dispatcher. It then clears the compose form and reloads the
 * community. A failure shows as a toast, and the publish button is re-enabled either way.
 */
package com.elnono.popitka2

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray

suspend fun CommunityActivity.publishCommunityPost(text: String, pollQ: String, options: List<String>) {
    try {
        val textBody = NetworkConfigManager.createPartFromString(text)
        val communityIdBody = NetworkConfigManager.createPartFromString(communityId.toString())
        val publishTypeBody = NetworkConfigManager.createPartFromString("")

        // Audio ids go as one comma-joined part, so [3, 7] becomes "3,7"; with nothing selected
        // the part is null.
        val attachedAudioBody = if (selectedAudioIds.isNotEmpty()) NetworkConfigManager.createPartFromString(selectedAudioIds.joinToString(",")) else null

        var pollQuestionBody: RequestBody? = null
        var pollOptionsBody: RequestBody? = null
        // A poll is sent only with a non-empty question and at least two options. Otherwise both
        // poll parts stay null.
        if (pollQ.isNotEmpty() && options.size >= 2) {
            pollQuestionBody = NetworkConfigManager.createPartFromString(pollQ)
            // Options are sent as a JSON array string, such as ["Yes","No"].
            val optionsArray = JSONArray()
            options.forEach { optionsArray.put(it) }
            pollOptionsBody = NetworkConfigManager.createPartFromString(optionsArray.toString())
        }

        val photoParts = mutableListOf<MultipartBody.Part>()
        // Each photo is read fully into memory on the calling coroutine. A URI that the resolver
        // cannot open is skipped, and the index keeps file names distinct.
        selectedPhotoUris.forEachIndexed { index, uri ->
            contentResolver.openInputStream(uri)?.use { input ->
                val bytes = input.readBytes()
                val reqFile = bytes.toRequestBody("image/*".toMediaTypeOrNull())
                photoParts.add(MultipartBody.Part.createFormData("files", "comm_photo_$index.jpg", reqFile))
            }
        }

        val response = withContext(Dispatchers.IO) {
            uploadCommunityPost(textBody, communityIdBody, photoParts, attachedAudioBody, pollQuestionBody, pollOptionsBody, publishTypeBody)
        }
        Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show()

        etCommPostInput.setText("")
        etCommPollQuestion.setText("")
        selectedPhotoUris.clear()
        selectedAudioIds.clear()
        attachedPollQuestion = null
        attachedPollOptions.clear()
        layoutCommPollContainer.visibility = View.GONE
        initPollOptions()
        updateAttachStatus()

        loadCommunityDetails()
    } catch(e: Exception) {
        Toast.makeText(this, e.message ?: "Ошибка публикации", Toast.LENGTH_SHORT).show()
    } finally {
        btnCommPublishPost.isEnabled = true
        btnCommPublishPost.text = "Опубликовать"
    }
}
