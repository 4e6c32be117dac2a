/*
 * Describes one store item with its price and styling fields.
 */
package com.elnono.popitka2

/**
 * When omitted in Kotlin code, is_active defaults to 1 and is_admin_only to 0.
 */
data class StoreItemDto(
    val id: Int? = null,
    val item_id: String,
    val title: String,
    val cost: Int,
    val css_class: String?,
    val css_code: String? = null,
    val item_type: String?,
    val is_active: Int? = 1,
    val is_admin_only: Int? = 0
)
