package com.elnono.popitka2

import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Перезагрузка истории чата и прокрутка к последнему сообщению.
 * Любые ошибки загрузки или обновления списка игнорируются.
 */
suspend fun reloadRadioChat(
    activity: CommunityActivity,
    chatMessages: MutableList<RadioChatMessageDto>,
    chatAdapter: RadioChatAdapter,
    rvChatList: RecyclerView
) {
    try {
        val msgs = withContext(Dispatchers.IO) {
            requestRadioChatHistory(activity)
        }

        // Cleared and refilled in place because the adapter holds this same list instance.
        chatMessages.clear()
        chatMessages.addAll(msgs)
        // The whole list is replaced, so a full refresh is used rather than item-level
        // notifications.
        chatAdapter.notifyDataSetChanged()

        // Guard needed: with no messages, size - 1 would be -1.
        if (chatMessages.isNotEmpty()) {
            rvChatList.scrollToPosition(chatMessages.size - 1)
        }
    } catch (_: Exception) {
        // Ошибка чата не должна ломать остальную радио-панель.
    }
}
