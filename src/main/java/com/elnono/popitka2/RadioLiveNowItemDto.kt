/*
 * Gson model of one community radio entry: community id, name, short link, optional avatar path
 * and title, plus a listener count.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class RadioLiveNowItemDto(
    @SerializedName("community_id") val community_id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("short_link") val short_link: String,
    @SerializedName("avatar_path") val avatar_path: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("listeners") val listeners: Int = 0,
)
