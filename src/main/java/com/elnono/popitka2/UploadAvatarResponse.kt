/*
 * Gson-mapped avatar upload result with a non-null message and avatar URL.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class UploadAvatarResponse(
    @SerializedName("message")
    val message: String,

    @SerializedName("avatar_url")
    val avatar_url: String
)
