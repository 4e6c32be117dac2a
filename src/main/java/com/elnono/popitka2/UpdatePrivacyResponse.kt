package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

// DTO для ответа (Response)
data class UpdatePrivacyResponse(
    @SerializedName("message") val message: String?,
    @SerializedName("privacy_music") val privacy_music: String?,
    @SerializedName("privacy_friends") val privacy_friends: String?,
    @SerializedName("privacy_communities") val privacy_communities: String?
)
