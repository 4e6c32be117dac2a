/*
 * Fetches the first 50 dialogs, starting at offset zero.
 */
package com.elnono.popitka2

suspend fun loadDialogsList(): List<DialogResponse> {
    return NetworkConfigManager.api.getDialogs(50, 0)
}
