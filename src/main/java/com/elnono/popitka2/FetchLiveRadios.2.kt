package com.elnono.popitka2

/**
 * Asks for live radios with the limit argument 30.
 */
internal suspend fun fetchLiveRadios(): List<RadioLiveNowItemDto> = NetworkConfigManager.api.getRadioLiveNow(30)
