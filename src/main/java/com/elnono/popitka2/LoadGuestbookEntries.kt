/*
 * Requests guestbook entries for activity.communityId and returns the list as received.
 */
package com.elnono.popitka2

suspend fun loadGuestbookEntries(activity: CommunityActivity): List<GuestbookEntryDto> {
    return NetworkConfigManager.api.getGuestbookEntries(activity.communityId)
}
