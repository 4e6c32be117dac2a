/*
 * Wraps the members offered as role candidates, reusing the member item shape.
 */
package com.elnono.popitka2

import com.google.gson.annotations.SerializedName

data class CommunityRoleCandidatesResponseDto(
    @SerializedName("candidates")
    val candidates: List<CommunityMemberItemDto> = emptyList()
)
