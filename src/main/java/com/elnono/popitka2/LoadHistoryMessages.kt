/*
 * Fetches at most 50 stored messages exchanged with the current partner.
 */
package com.elnono.popitka2

suspend fun ChatActivity.loadHistoryMessages(): List<ChatMessageDto> {
    return NetworkConfigManager.api.getMessages(partnerId, limit = 50)
}
