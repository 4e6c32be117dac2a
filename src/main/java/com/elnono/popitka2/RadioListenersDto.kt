/*
 * Gson model of a listeners payload: a count, zero by default, plus an optional list of community
 * members.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class RadioListenersDto(
    @SerializedName("type") val type: String? = "listeners",
    @SerializedName("count") val count: Int = 0,
    @SerializedName("list") val list: List<CommunityMemberItemDto>? = null,
)
