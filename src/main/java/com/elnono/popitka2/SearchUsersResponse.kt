/*
 * Response listing the user previews returned by a user search.
 */
package com.elnono.popitka2

data class SearchUsersResponse(
    val users: List<UserPreviewDto>
)
