/*
 * Wraps the list of posts returned for a community's wall.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class CommunityWallResponseDto(
    @SerializedName("posts") val posts: List<PostDto>
)
