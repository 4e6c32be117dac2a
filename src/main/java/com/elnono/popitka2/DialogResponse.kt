package com.elnono.popitka2

/**
 * One conversation of the dialog list; encrypted_text is the last message, still encrypted.
 */
data class DialogResponse(
    val user_id: Int,
    val public_id: String?,
    val username: String,
    val avatar_url: String?,
    val is_online: Boolean,
    val encrypted_text: String?,
    val is_mine: Boolean,
    val unread_count: Int
)
