/*
 * Bundles a store reply: balance, profile styling, owned inventory and items.
 */
package com.elnono.popitka2

data class StoreResponseDto(
    val status: String? = "ok",
    val shop_balance: Double = 0.0,
    val profile_bg: String? = "",
    val profile_frame: String? = "",
    val inventory: List<String> = emptyList(),
    val items: List<StoreItemDto> = emptyList()
)
