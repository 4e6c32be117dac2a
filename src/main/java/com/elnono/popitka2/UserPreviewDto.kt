/*
 * Compact user summary, where constructor defaults let callers omit frame, online flag and rating.
 */
package com.elnono.popitka2

data class UserPreviewDto(
    val user_id: Int,
    val public_id: String?,
    val username: String,
    val avatar_url: String?,
    val author_frame: String? = "",
    val is_online: Boolean = false,
    val rating: Double? = 0.0
)
