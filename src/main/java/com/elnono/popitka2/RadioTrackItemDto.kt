/*
 * Describes one playlist track, nested in RadioStateDto as its track field.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

/**
 * id, title, artist and file_path have no defaults and must be given on construction.
 */
data class RadioTrackItemDto(
    @SerializedName("id")            val id: Int,
    @SerializedName("title")         val title: String,
    @SerializedName("artist")        val artist: String,
    @SerializedName("file_path")     val file_path: String,
    @SerializedName("duration")      val duration: Double = 0.0,
    @SerializedName("by_community")  val by_community: Boolean = false,
    @SerializedName("sort_order")    val sort_order: Int = 0
)
