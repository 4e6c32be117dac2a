/*
 * One post photo from JSON: a required url and an optional thumbnail.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class PostPhotoDto(
    @SerializedName("url") val url: String,
    @SerializedName("thumbnail_url") val thumbnail_url: String?
)
