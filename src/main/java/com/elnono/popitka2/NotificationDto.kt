/*
 * Holds one notification parsed from JSON, with each snake_case key bound to its field by
 * SerializedName.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

/**
 * Only is_read is var, so it can be changed after parsing; every field except id, text and is_read
 * is nullable.
 */
data class NotificationDto(
    @SerializedName("id") val id: Int,
    @SerializedName("user_id") val user_id: Int?,
    @SerializedName("sender_id") val sender_id: Int?,
    @SerializedName("type") val type: String?,
    @SerializedName("target_id") val target_id: Int?,
    @SerializedName("text") val text: String,
    @SerializedName("is_read") var is_read: Boolean = false,
    @SerializedName("created_at") val created_at: String?
)
