/*
 * Carries the reply to a role assignment: a status and a message, both of which may be null.
 */
package com.elnono.popitka2

data class AssignRoleResponseDto(
    val status: String?,
    val message: String?
)
