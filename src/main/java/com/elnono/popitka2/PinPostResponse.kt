/*
 * Holds the JSON reply to a pin request, and any of its fields may be null.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class PinPostResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("is_pinned") val is_pinned: Boolean?,
    @SerializedName("message") val message: String?
)
