/*
 * Suspends while the shared API client returns the live-now radio list.
 */
package com.elnono.popitka2

internal suspend fun loadLiveRadioList(): List<RadioLiveNowItemDto> {
    return NetworkConfigManager.api.getRadioLiveNow(20)
}
