package com.elnono.popitka2

/**
 * The plain reply of most actions: callers show message as it comes.
 */
data class BaseResponse(
    val message: String
)
