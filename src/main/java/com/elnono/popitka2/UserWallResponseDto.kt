/*
 * Gson-mapped wall response whose posts key becomes a list of PostDto.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class UserWallResponseDto(
    @SerializedName("posts")
    val posts: List<PostDto>
)
