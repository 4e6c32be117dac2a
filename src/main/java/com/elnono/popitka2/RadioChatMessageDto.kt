/*
 * Gson model of one radio chat message: text and kind are the only non-nullable fields, defaulting
 * to an empty string and "chat".
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class RadioChatMessageDto(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("user_id") val user_id: Int? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("text") val text: String = "",
    @SerializedName("kind") val kind: String = "chat",
    @SerializedName("created_at") val created_at: String? = null,
)
