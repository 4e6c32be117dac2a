/*
 * Sends a vote in the background, then records the chosen option on the post's poll and confirms
 * with a toast. Other failures show an error toast and leave the poll unchanged.
 */
package com.elnono.popitka2

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun votePollUpdate(
    post: PostDto,
    opt: PollOptionDto,
    context: Context
) {
    try {
        withContext(Dispatchers.IO) {
            votePollCall(post, opt)
        }

        // These fields are set only after the server call returns without throwing.
        post.poll?.has_voted = true
        post.poll?.user_voted_choice_id = opt.id

        Toast.makeText(context, "Голос учтен!", Toast.LENGTH_SHORT).show()

    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not reported to the user as a voting error.
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "Ошибка голосования", Toast.LENGTH_SHORT).show()
    }
}
