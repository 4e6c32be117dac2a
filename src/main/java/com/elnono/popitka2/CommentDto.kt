/*
 * Maps a comment record from JSON through Gson, with snake_case properties mirroring the keys;
 * parent_id, avatar_url, author_frame and is_online may be null.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class CommentDto(
    @SerializedName("id") val id: Int,
    @SerializedName("user_id") val user_id: Int,
    @SerializedName("parent_id") val parent_id: Int?,
    @SerializedName("username") val username: String,
    @SerializedName("avatar_url") val avatar_url: String?,
    @SerializedName("author_frame") val author_frame: String?,
    @SerializedName("is_online") val is_online: Boolean?,
    @SerializedName("text") val text: String,
    @SerializedName("created_at") val created_at: String,
    @SerializedName("likes_count") var likes_count: Int,
    @SerializedName("is_liked") var is_liked: Boolean
)
