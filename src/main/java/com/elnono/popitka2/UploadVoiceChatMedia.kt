/*
 * Uploads a voice part through the same chat-media endpoint used for images.
 */
package com.elnono.popitka2

import okhttp3.MultipartBody

suspend fun uploadVoiceChatMedia(voicePart: MultipartBody.Part) =
    NetworkConfigManager.api.uploadChatMedia(voicePart)
