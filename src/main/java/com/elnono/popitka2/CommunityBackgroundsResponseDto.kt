/*
 * Gson-decoded backgrounds response: the current selection with its class and theme ids, plus the
 * available items.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

/**
 * Only items declares a default, an empty list.
 */
data class CommunityBackgroundsResponseDto(
    @SerializedName("current")
    val current: String?,
    @SerializedName("current_class")
    val current_class: String?,
    @SerializedName("theme_id")
    val theme_id: String?,
    @SerializedName("items")
    val items: List<CommunityBackgroundItemDto> = emptyList()
)
