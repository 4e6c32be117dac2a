/*
 * Describes one community member as Gson decodes it: account ids, username, avatar, role code with
 * its display title, and rating.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

/**
 * Only public_id, avatar_url and rating are nullable, and although rating declares 0.0 as its
 * default, an explicit JSON null still yields null.
 */
data class CommunityMemberItemDto(
    @SerializedName("user_id")
    val user_id: Int,

    @SerializedName("public_id")
    val public_id: String?,

    @SerializedName("username")
    val username: String,

    @SerializedName("avatar_url")
    val avatar_url: String?,

    @SerializedName("role")
    val role: String,

    @SerializedName("role_title")
    val role_title: String,

    @SerializedName("rating")
    val rating: Double? = 0.0
)
