/*
 * Models one poll option; votes and percent are var and can change after parsing.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class PollOptionDto(
    @SerializedName("id") val id: Int,
    @SerializedName("text") val text: String,
    @SerializedName("votes") var votes: Int,
    @SerializedName("percent") var percent: Int
)
