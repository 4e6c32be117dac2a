/*
 * Single-field data class holding a non-null integer unread count.
 */
package com.elnono.popitka2

data class UnreadCountResponse(
    val unread_count: Int
)
