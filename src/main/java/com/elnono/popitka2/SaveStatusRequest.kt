/*
 * Suspends while NetworkConfigManager.api.updateStatus sends the new status, then returns its
 * BaseResponse as is.
 */
package com.elnono.popitka2

suspend fun saveStatusRequest(newStatus: String): BaseResponse {
    return NetworkConfigManager.api.updateStatus(newStatus)
}
