package com.elnono.popitka2

/**
 * История чата текущего голосового канала, последние 50 сообщений.
 */
suspend fun requestRadioChatHistory(activity: CommunityActivity): List<RadioChatMessageDto> {
    // The second argument caps the history at 50 messages.
    return NetworkConfigManager.api.getRadioChatHistory(activity.communityId, 50)
}
