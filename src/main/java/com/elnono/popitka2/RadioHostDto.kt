/*
 * Gson model of a radio host, holding a nullable id, name and avatar.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class RadioHostDto(
    @SerializedName("id") val id: Int?,
    @SerializedName("name") val name: String?,
    @SerializedName("avatar") val avatar: String?,
)
