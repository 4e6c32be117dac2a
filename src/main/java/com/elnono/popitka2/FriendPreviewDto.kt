/*
 * Holds a friend preview parsed by Gson from snake_case JSON keys; the avatar, frame, public id
 * and online fields may be absent, so they are nullable.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class FriendPreviewDto(

    @SerializedName("user_id")
    val user_id: Int,
    @SerializedName("public_id")
    val public_id: String?,
    @SerializedName("username")
    val username: String,
    @SerializedName("avatar_url")
    val avatar_url: String?,
    @SerializedName("author_frame")
    val author_frame: String?,
    @SerializedName("is_online")
    val is_online: Boolean?
)
