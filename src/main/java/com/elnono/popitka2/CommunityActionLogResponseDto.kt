/*
 * Wraps a Gson-parsed list of log entries; the Kotlin default is an empty list.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class CommunityActionLogResponseDto(
    @SerializedName("entries")
    val entries: List<CommunityActionLogEntryDto> = emptyList()
)
