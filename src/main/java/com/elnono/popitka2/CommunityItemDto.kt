/*
 * Describes one community as Gson decodes it: numeric id, name, short link, optional description
 * and avatar.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

/**
 * The avatar field accepts the avatar_url, avatar_path or avatar key, and if several appear the
 * last one read wins.
 */
data class CommunityItemDto(
    @SerializedName("id")
    val id: Int,

    @SerializedName("name")
    val name: String,

    @SerializedName("short_link")
    val short_link: String,

    @SerializedName("description")
    val description: String?,

    @SerializedName(value = "avatar_url", alternate = ["avatar_path", "avatar"])
    val avatar_url: String?
)
