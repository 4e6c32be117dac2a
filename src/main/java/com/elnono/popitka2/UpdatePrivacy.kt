/*
 * Forwards pMusic, pFriends and pComms unchanged, in that order, to the API's privacy update.
 */
package com.elnono.popitka2

internal suspend fun updatePrivacy(
    pMusic: String,
    pFriends: String,
    pComms: String
): UpdatePrivacyResponse {
    return NetworkConfigManager.api.updatePrivacySettings(pMusic, pFriends, pComms)
}
