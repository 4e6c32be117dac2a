/*
 * Describes one voice clip by url and duration, with optional sender name and user_id, each bound
 * to a JSON key.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class RadioVoiceDto(
    @SerializedName("type")        val type: String? = "voice",
    @SerializedName("url")         val url: String = "",
    @SerializedName("duration")    val duration: Double = 0.0,
    @SerializedName("name")        val name: String? = null,
    @SerializedName("user_id")     val user_id: Int? = null
)
