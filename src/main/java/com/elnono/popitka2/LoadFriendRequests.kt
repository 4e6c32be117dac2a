/*
 * Fetches incoming and sent friend requests in one call; the activity extension then puts one of
 * the two lists into its adapter and shows any failure in a toast.
 */
package com.elnono.popitka2

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadFriendRequests(): FriendRequestsResponse {
    return NetworkConfigManager.api.getFriendRequests()
}

// --- 1. Получение заявок ---
suspend fun DialogsActivity.loadFriendRequests(isIncoming: Boolean) {
    try {
        val res = withContext(Dispatchers.IO) { loadFriendRequests() }

        // isIncoming picks which half of the single response is shown.
        val list = if (isIncoming) res.incoming else res.sent
        friendRequestsAdapter.updateData(list)
    } catch (e: Exception) {
        Toast.makeText(this, "Ошибка заявок: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
