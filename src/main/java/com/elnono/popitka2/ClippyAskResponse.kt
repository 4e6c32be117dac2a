/*
 * Holds the reply, status and mood that Gson reads from the JSON keys; status defaults to ok and
 * mood to neutral.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class ClippyAskResponse(
    @SerializedName("reply")
    val reply: String,

    @SerializedName("status")
    val status: String = "ok",

    @SerializedName("mood")
    val mood: String? = "neutral"
)
