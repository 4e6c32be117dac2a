/*
 * Gson model of a radio playlist response: an optional role, the can_manage and can_host flags,
 * and a list of track items.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class RadioPlaylistResponseDto(
    @SerializedName("role") val role: String?,
    @SerializedName("can_manage") val can_manage: Boolean = false,
    @SerializedName("can_host") val can_host: Boolean = false,
    @SerializedName("tracks") val tracks: List<RadioTrackItemDto> = emptyList(),
)
