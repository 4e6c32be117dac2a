/*
 * Requests a security code through the API, passing the captcha answer and an empty final
 * argument.
 */
package com.elnono.popitka2

internal suspend fun requestSecurityCodeResponse(email: String, intent: String, captchaId: String, captchaAnswer: String, password: String, username: String): BaseResponse = NetworkConfigManager.api.requestCode(email, intent, captchaId, captchaAnswer, password, username, "")
