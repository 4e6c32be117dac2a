/*
 * Holds one chat message as received, with its text still encrypted and a read flag.
 */
package com.elnono.popitka2

data class ChatMessageDto(
    val id: Int,
    val sender_id: Int,
    val encrypted_text: String,
    val signature: String?,
    val prekey_uuid: String?,
    val date: String?,
    val created_at: String?,
    val is_read: Boolean
)
