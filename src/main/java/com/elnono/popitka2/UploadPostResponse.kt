package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

// DTO для ответа (Response)
data class UploadPostResponse(
    @SerializedName("message") val message: String,
    @SerializedName("post_id") val post_id: Int?
)
