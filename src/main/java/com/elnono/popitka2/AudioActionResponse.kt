/*
 * Carries the single message returned by an audio action; it may be null.
 */
package com.elnono.popitka2

data class AudioActionResponse(
    val message: String?
)
