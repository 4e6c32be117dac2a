package com.elnono.popitka2

/**
 * image is SVG markup, a data URI or a link; captcha_id is sent back with the answer.
 */
data class CaptchaResponse(
    val captcha_id: String,
    val image: String
)
