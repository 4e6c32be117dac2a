/*
 * One guestbook entry: its id, author name, text and an optional creation time.
 */
package com.elnono.popitka2

data class GuestbookEntryDto(
    val id: Int,
    val username: String,
    val text: String,
    val created_at: String?
)
