/*
 * Compact community reference with id, name, short link and avatar, the same fields as the full
 * community item minus description.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class CommunityPreviewDto(
    @SerializedName("id")
    val id: Int,

    @SerializedName("name")
    val name: String,

    @SerializedName("short_link")
    val short_link: String,

    @SerializedName(value = "avatar_url", alternate = ["avatar_path", "avatar"])
    val avatar_url: String?
)
