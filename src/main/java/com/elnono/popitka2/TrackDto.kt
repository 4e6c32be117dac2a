package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

// Модель трека
data class TrackDto(
    @SerializedName("id")
    val id: Int,
    @SerializedName("title")
    val title: String,
    @SerializedName("artist")
    val artist: String,
    @SerializedName("file_path")
    val file_path: String
)
