/*
 * Fetches a captcha and shows it in the activity's web view, retrying up to maxRetries times. Each
 * attempt waits briefly for the proxy, requests the captcha on the IO dispatcher, stores its ID in
 * currentCaptchaId, renders the image inside a centred HTML page and clears the answer field. The
 * progress bar is hidden once the loop ends, whether or not an attempt succeeded.
 */
package com.elnono.popitka2

import android.util.Log
import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * A maxRetries of zero or less skips the loop entirely, so no request is made and only the
 * progress bar is hidden.
 */
internal suspend fun MainActivity.loadNewCaptchaWithRetry(maxRetries: Int) {
    var attempt = 0
    var success = false

    while (attempt < maxRetries && !success) {
        attempt++
        try {
            var waitCount = 0
            // Polls at most 10 times at 300 ms, so after about 3 seconds it sends the request
            // anyway, even if the proxy never became ready.
            while (!XrayVpnService.isProxyReady() && waitCount < 10) {
                delay(300)
                waitCount++
            }

            val response = withContext(Dispatchers.IO) { NetworkConfigManager.api.getCaptcha() }

            currentCaptchaId = response.captcha_id
            Log.d(TAG, "[КАПЧА] Успешно получена капча ID: $currentCaptchaId")

            val rawImage = response.image.trim()
            // The embedded when picks the markup: inline SVG goes into a div, data and http(s)
            // URLs become an img source, and anything else is placed into an SVG data URL.
            val htmlContent = """
                        <!DOCTYPE html>
                        <html>
                        <head>
                            <meta charset="UTF-8">
                            <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
                            <style>
                                * { box-sizing: border-box; }
                                html, body { 
                                    margin: 0; 
                                    padding: 0; 
                                    width: 100%; 
                                    height: 100%; 
                                    display: flex; 
                                    align-items: center; 
                                    justify-content: center; 
                                    background-color: #ffffe1; 
                                    overflow: hidden; 
                                }
                                .svg-box, img, svg { 
                                    width: 100% !important; 
                                    height: 100% !important; 
                                    max-width: 100%; 
                                    max-height: 100%; 
                                    object-fit: contain; 
                                    display: flex;
                                    align-items: center;
                                    justify-content: center;
                                }
                            </style>
                        </head>
                        <body>
                            ${when {
                rawImage.startsWith("<svg", ignoreCase = true) -> "<div class=\"svg-box\">$rawImage</div>"
                rawImage.startsWith("data:image", ignoreCase = true) || rawImage.startsWith("http://") || rawImage.startsWith("https://") -> "<img src=\"$rawImage\" />"
                else -> "<img src=\"data:image/svg+xml;utf8,$rawImage\" />"
            }}
                        </body>
                        </html>
                    """.trimIndent()

            wvCaptcha.loadDataWithBaseURL(NetworkConfigManager.BASE_URL, htmlContent, "text/html", "UTF-8", null)
            etCaptchaAnswer.setText("")
            success = true

        } catch (e: Exception) {
            Log.e(TAG, "Попытка $attempt: Ошибка загрузки капчи: ${e.message}")
            // With maxRetries 3, failures on attempts 1 and 2 each wait one second, while a
            // failure on attempt 3 shows the toast instead.
            if (attempt < maxRetries) delay(1000) else Toast.makeText(this@loadNewCaptchaWithRetry, "Ошибка соединения с сервером. Повторите попытку.", Toast.LENGTH_SHORT).show()
        }
    }
    pbCaptcha.visibility = View.GONE
}
