/*
 * Holds one community action log entry parsed by Gson, with each property bound to its snake_case
 * JSON key through @SerializedName.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

/**
 * Actor, target, details and timestamp are nullable, so entries without a user, post or details
 * still map; created_at stays raw text.
 */
data class CommunityActionLogEntryDto(
    @SerializedName("id")
    val id: Int,
    @SerializedName("action")
    val action: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("level")
    val level: String,
    @SerializedName("actor_id")
    val actor_id: Int?,
    @SerializedName("actor_name")
    val actor_name: String?,
    @SerializedName("target_user_id")
    val target_user_id: Int?,
    @SerializedName("target_name")
    val target_name: String?,
    @SerializedName("target_post_id")
    val target_post_id: Int?,
    @SerializedName("details")
    val details: String?,
    @SerializedName("created_at")
    val created_at: String?
)
