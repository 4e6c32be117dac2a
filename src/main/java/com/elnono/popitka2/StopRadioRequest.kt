package com.elnono.popitka2

/**
 * Запрос об остановке эфира голосового канала сообщества.
 * Ошибки не перехватываются — их обрабатывает вызывающий код.
 */
suspend fun requestStopRadioBroadcast(activity: CommunityActivity): RadioStateDto {
    // Exceptions from the call propagate unchanged to the caller.
    return NetworkConfigManager.api.stopRadioBroadcast(activity.communityId)
}
