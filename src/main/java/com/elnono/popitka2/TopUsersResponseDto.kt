/*
 * Gson-mapped response holding a nullable status and the list of top users.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class TopUsersResponseDto(
    @SerializedName("status")
    val status: String?,
    @SerializedName("top_users")
    val top_users: List<TopUserDto>
)
