/*
 * Builds multipart parts from the post text, the selected audio ids, an optional poll and the
 * selected photos, then sends them off the main thread. On success it shows the server message,
 * clears the activity's draft state and reloads the feed. On any exception it shows the error text
 * instead. Either way, the publish button is restored at the end.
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

suspend fun publishFeedPost(
    text: String,
    activity: DialogsActivity,
    pollQ: String,
    pollOpts: List<String>
) {

    try {
        val textPart = NetworkConfigManager.createPartFromString(text)
        val typePart = NetworkConfigManager.createPartFromString("")

        val audioPart = if (activity.selectedFeedAudioIds.isNotEmpty()) {
            // Audio ids go as one comma-separated string, for example ids 3 and 7 become "3,7".
            NetworkConfigManager.createPartFromString(activity.selectedFeedAudioIds.joinToString(","))
        } else null

        // A poll is sent only with a non-empty question and at least two options, so a single
        // option drops both poll parts.
        val hasPoll = pollQ.isNotEmpty() && pollOpts.size >= 2

        val pollQuestionPart = if (hasPoll) {
            NetworkConfigManager.createPartFromString(pollQ)
        } else null

        val pollOptionsPart = if (hasPoll) {
            // Options are sent as a JSON array string, for example ["Yes","No"].
            val json = JSONArray()
            pollOpts.forEach { json.put(it) }
            NetworkConfigManager.createPartFromString(json.toString())
        } else null

        val photoParts = mutableListOf<MultipartBody.Part>()
        activity.selectedFeedPhotoUris.forEachIndexed { index, uri ->
            val bytes = activity.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            if (bytes != null) {
                val requestBody = bytes.toRequestBody("image/*".toMediaTypeOrNull())
                val filePart = MultipartBody.Part.createFormData(
                    "files",
                    "feed_photo_$index.jpg",
                    requestBody
                )
                photoParts.add(filePart)
            }
        }

        // The upload runs on the IO dispatcher, and the UI updates below resume in the caller's
        // context.
        val response = withContext(Dispatchers.IO) {
            publishFeedPostResp(textPart, photoParts, audioPart, typePart, pollQuestionPart, pollOptionsPart)
        }

        Toast.makeText(activity, response.message, Toast.LENGTH_SHORT).show()

        // The composer is reset only after a successful response, so a failed post keeps the
        // draft.
        activity.etFeedPostText.setText("")
        activity.etFeedPollQuestion.setText("")
        activity.selectedFeedPhotoUris.clear()
        activity.selectedFeedAudioIds.clear()
        activity.attachedFeedPollQuestion = null
        activity.attachedFeedPollOptions.clear()

        activity.layoutFeedPollContainer.visibility = View.GONE

        activity.initFeedPollOptions()

        activity.updateFeedAttachStatus()

        activity.loadFeed(activity.currentFeedType, true, true)

    } catch (e: Exception) {
        Toast.makeText(activity, e.message ?: "Ошибка публикации", Toast.LENGTH_SHORT).show()
    } finally {
        // This runs after success and failure alike, so the button is always re-enabled.
        activity.btnFeedPublish.isEnabled = true
        activity.btnFeedPublish.text = "Опубликовать"
    }
}
