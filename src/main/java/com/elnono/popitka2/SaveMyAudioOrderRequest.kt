/*
 * Wraps the given track ids, in order, in a reorder request and returns the API's response.
 */
package com.elnono.popitka2

suspend fun saveMyAudioOrderRequest(orderedIds: List<Int>): BaseResponse {
    val request = AudioReorderRequest(ordered_ids = orderedIds)
    return NetworkConfigManager.api.reorderAudio(request)
}
