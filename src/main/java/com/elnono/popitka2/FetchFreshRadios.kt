/*
 * Asks the shared API client for live radios, passing 30.
 */
package com.elnono.popitka2

suspend fun DialogsActivity.fetchFreshRadios(): List<RadioLiveNowItemDto> {
    return NetworkConfigManager.api.getRadioLiveNow(30)
}
