/*
 * Carries one snapshot of the radio broadcast as JSON, binding each property to its snake_case key
 * through @SerializedName; every parameter has a default, so it can be built with no arguments.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

/**
 * Only listeners is a var, so that count can change on an existing instance.
 */
data class RadioStateDto(
    @SerializedName("type")            val type: String? = "radio_state",
    @SerializedName("live")            val live: Boolean = false,
    @SerializedName("session_id")      val session_id: Int? = null,
    @SerializedName("title")           val title: String? = null,
    @SerializedName("host")            val host: RadioHostDto? = null,
    @SerializedName("index")           val index: Int = 0,
    @SerializedName("track")           val track: RadioTrackItemDto? = null,
    @SerializedName("position")        val position: Double = 0.0,
    @SerializedName("paused")          val paused: Boolean = false,
    @SerializedName("duration")        val duration: Double = 0.0,
    @SerializedName("playlist_len")    val playlist_len: Int = 0,
    @SerializedName("server_time")     val server_time: Double = 0.0,
    @SerializedName("listeners")       var listeners: Int = 0,
    @SerializedName("started_at")      val started_at: Double? = null
)
