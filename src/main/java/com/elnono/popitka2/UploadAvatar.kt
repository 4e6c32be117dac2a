/*
 * Sends an already built multipart part to the API's avatar upload call.
 */
package com.elnono.popitka2

import okhttp3.MultipartBody

internal suspend fun uploadAvatar(part: MultipartBody.Part): UploadAvatarResponse {
    return NetworkConfigManager.api.uploadAvatar(part)
}
