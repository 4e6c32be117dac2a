/*
 * Requests live radios with 20, unlike fetchFreshRadios, which passes 30.
 */
package com.elnono.popitka2

suspend fun fetchLiveRadios(): List<RadioLiveNowItemDto> {
    return NetworkConfigManager.api.getRadioLiveNow(20)
}
