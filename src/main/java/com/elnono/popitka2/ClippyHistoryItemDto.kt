/*
 * Holds one earlier chat turn, a role and its content, as serialized into the request history.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class ClippyHistoryItemDto(
    @SerializedName("role")
    val role: String,

    @SerializedName("content")
    val content: String
)
