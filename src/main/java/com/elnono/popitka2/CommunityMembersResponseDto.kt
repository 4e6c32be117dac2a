/*
 * Gson-decoded member list of a community, carrying the total count, the caller's role and
 * permission flags alongside the members.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

/**
 * The count is read from members_count, count or total, whichever appears last, and my_role is the
 * only field without a declared default.
 */
data class CommunityMembersResponseDto(
    @SerializedName(value = "members_count", alternate = ["count", "total"])
    val members_count: Int = 0,

    @SerializedName("my_role")
    val my_role: String?,

    @SerializedName("can_assign_roles")
    val can_assign_roles: Boolean = false,

    @SerializedName("is_creator")
    val is_creator: Boolean = false,

    @SerializedName("members")
    val members: List<CommunityMemberItemDto> = emptyList()
)
