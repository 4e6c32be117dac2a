/*
 * Carries track ids in the order given by the caller.
 */
package com.elnono.popitka2

data class AudioReorderRequest(
    val ordered_ids: List<Int>
)
