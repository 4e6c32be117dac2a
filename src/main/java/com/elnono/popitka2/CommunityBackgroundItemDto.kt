/*
 * One community background item: its required id and optional name, CSS class and CSS code.
 */
package com.elnono.popitka2

data class CommunityBackgroundItemDto(
    val item_id: String,
    val name: String?,
    val css_class: String?,
    val css_code: String?
)
