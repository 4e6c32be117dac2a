/*
 * Uploads an image part through the shared chat-media upload endpoint.
 */
package com.elnono.popitka2

import okhttp3.MultipartBody

suspend fun uploadImageChatMedia(imagePart: MultipartBody.Part) =
    NetworkConfigManager.api.uploadChatMedia(imagePart)
