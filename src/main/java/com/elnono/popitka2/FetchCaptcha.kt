/*
 * Fetches a captcha from the configured API; it suspends, so call it from a coroutine.
 */
package com.elnono.popitka2

suspend fun fetchCaptcha(): CaptchaResponse = NetworkConfigManager.api.getCaptcha()
