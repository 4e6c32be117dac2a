/*
 * Models one user entry in a ranked list.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

/**
 * SerializedName pins each Gson key, so renaming a property keeps its JSON key; rating, avatar and
 * badge may be null.
 */
data class TopUserDto(
    @SerializedName("rank") val rank: Int,
    @SerializedName("id") val id: Int,
    @SerializedName("username") val username: String,
    @SerializedName("avatar_url") val avatar_url: String?,
    @SerializedName("rating") val rating: Double?,
    @SerializedName("achievement_badge") val achievement_badge: String?
)
