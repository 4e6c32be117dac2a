/*
 * Holds the request body that Gson serializes; history and websiteUrl have defaults, so callers
 * can pass only the prompt.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class ClippyAskRequest(
    @SerializedName("prompt")
    val prompt: String,

    @SerializedName("history")
    val history: List<ClippyHistoryItemDto>? = null,

    @SerializedName("website_url")
    val websiteUrl: String? = ""
)
