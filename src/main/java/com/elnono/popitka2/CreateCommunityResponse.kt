package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

// Ответ от сервера
data class CreateCommunityResponse(
    @SerializedName("message") val message: String,
    @SerializedName("community_id") val community_id: Int,
    @SerializedName("short_link") val short_link: String
)
