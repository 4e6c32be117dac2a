/*
 * Reply to a status change, with optional status and message strings.
 */
package com.elnono.popitka2

data class SetStatusResponseDto(
    val status: String?,
    val message: String?
)
