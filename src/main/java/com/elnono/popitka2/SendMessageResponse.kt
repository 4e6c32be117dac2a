/*
 * Reply to a sent message: the new message id and optional creation time.
 */
package com.elnono.popitka2

data class SendMessageResponse(
    val message_id: Int,
    val created_at: String?
)
