/*
 * Holds the JSON reply to a post action, and all three of its fields are nullable.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

/**
 * is_golden_ticket defaults to false only when the class is built from Kotlin code without it.
 */
data class PostActionResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("is_golden_ticket") val is_golden_ticket: Boolean? = false
)
