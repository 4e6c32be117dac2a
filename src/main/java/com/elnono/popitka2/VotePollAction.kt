/*
 * Records a poll vote on the server, then updates the poll locally and redraws its row.
 */
package com.elnono.popitka2

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun votePollAction(
    poll: PollDto,
    choiceId: Int,
    adapter: PostsAdapter,
    holder: PostsAdapter.PostViewHolder
) {
    try {
        // The call runs off the main thread; if it throws, the poll stays unchanged and the catch
        // shows the error.
        withContext(Dispatchers.IO) {
            NetworkConfigManager.api.votePoll(poll.id, choiceId)
        }
        poll.has_voted = true
        poll.user_voted_choice_id = choiceId
        // The reply carries no counts, so this vote is added to them here.
        poll.total_votes += 1
        // Percent is recomputed for every option with integer division, so 1 of 3 votes gives 33.
        poll.options?.forEach { if (it.id == choiceId) it.votes += 1; it.percent = it.votes * 100 / poll.total_votes }
        adapter.notifyItemChanged(holder.bindingAdapterPosition)
        Toast.makeText(holder.itemView.context, "Голос учтен!", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(holder.itemView.context, e.message ?: "Ошибка голосования", Toast.LENGTH_SHORT).show()
    }
}
