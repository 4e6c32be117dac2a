/*
 * Reply to a theme change, with optional status and message strings.
 */
package com.elnono.popitka2

data class SetThemeResponseDto(
    val status: String?,
    val message: String?
)
