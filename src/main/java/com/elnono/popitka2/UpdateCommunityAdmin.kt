/*
 * Applies admin edits as sequential suspend calls: base fields with the optional avatar, then
 * status, then the short link only when it differs from cData.short_link. Return values are
 * ignored, and a thrown error skips the later steps.
 */
package com.elnono.popitka2

import okhttp3.MultipartBody
import okhttp3.RequestBody

suspend fun updateCommunityAdmin(
    activity: CommunityActivity,
    namePart: RequestBody,
    descPart: RequestBody,
    onlyAdminsPart: RequestBody,
    themePart: RequestBody,
    avatarPart: MultipartBody.Part?,
    newStatus: String,
    newShortLink: String,
    cData: CommunityViewDto
) {
            // 1. Базовое редактирование
            NetworkConfigManager.api.editCommunity(activity.communityId, namePart, descPart, onlyAdminsPart, themePart, avatarPart)
            
            // 2. Статус
            NetworkConfigManager.api.updateCommunityStatus(activity.communityId, newStatus)
            
            // 3. Короткая ссылка
            if (newShortLink != cData.short_link) {
                NetworkConfigManager.api.setCommunityUrl(activity.communityId, newShortLink)
                // Set only after setCommunityUrl returns, so a failed call leaves the old link for
                // loadCommunityDetailsData.
                activity.shortLink = newShortLink
            }
}
