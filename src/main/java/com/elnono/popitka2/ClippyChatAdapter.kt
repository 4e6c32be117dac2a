/*
 * Shows chat messages in a RecyclerView, with each row a single TextView whose text is styled with
 * spans according to the sender. The adapter owns its mutable message list. Callers append with
 * addMessage, drop the latest thinking placeholder with removeThinking, or empty the list with
 * clearMessages. Each change sends the matching notify call, so the RecyclerView stays in step
 * with the list.
 */
package com.elnono.popitka2

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

// ==========================================
// АДАПТЕР (отрисовка сообщений)
// ==========================================

class ClippyChatAdapter(
    private val messages: MutableList<ClippyUiMessage> = mutableListOf()
) : RecyclerView.Adapter<ClippyChatAdapter.ClippyViewHolder>() {

    /**
     * Inflates without attaching to the parent, so the RecyclerView can add the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClippyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_clippy_message, parent, false)
        return ClippyViewHolder(view)
    }

    override fun onBindViewHolder(holder: ClippyViewHolder, position: Int) {
        val message = messages[position]

        // Thinking rows return early, so their sender and text never affect the display, and the
        // whole placeholder is italic grey.
        if (message.isThinking) {
            val text = "📎 Скрепыш думает..."
            val spannable = SpannableStringBuilder(text)
            spannable.setSpan(StyleSpan(Typeface.ITALIC), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(ForegroundColorSpan(Color.parseColor("#777777")), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            holder.tvMessageText.text = spannable
            return
        }

        when (message.sender) {
            ClippyUiMessage.SenderType.USER -> {
                val text = "Вы: ${message.text}"
                val spannable = SpannableStringBuilder(text)

                // The prefix length splits the styling: for text hi the string is "Вы: hi", so
                // span 0..4 is bold blue and 4..6 is black.
                val prefixLength = "Вы: ".length
                spannable.setSpan(StyleSpan(Typeface.BOLD), 0, prefixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(ForegroundColorSpan(Color.parseColor("#003399")), 0, prefixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                spannable.setSpan(ForegroundColorSpan(Color.parseColor("#000000")), prefixLength, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.tvMessageText.text = spannable
            }

            ClippyUiMessage.SenderType.CLIPPY -> {
                val text = "📎 ${message.text}"
                val spannable = SpannableStringBuilder(text)
                spannable.setSpan(ForegroundColorSpan(Color.parseColor("#222222")), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.tvMessageText.text = spannable
            }
        }
    }

    override fun getItemCount(): Int = messages.size

    /**
     * The new item always sits at the end, so its position is size minus one after the add.
     */
    fun addMessage(message: ClippyUiMessage) {
        messages.add(message)
        notifyItemInserted(messages.size - 1)
    }

    /**
     * Searching from the end removes only the most recent thinking row; if none exists, index is
     * -1 and nothing happens.
     */
    fun removeThinking() {
        val index = messages.indexOfLast { it.isThinking }
        if (index != -1) {
            messages.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * A full data-set change is signalled because every row disappears at once, with no single
     * position to report.
     */
    fun clearMessages() {
        messages.clear()
        notifyDataSetChanged()
    }

    class ClippyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The view is looked up once per holder, so each bind only sets text.
         */
        val tvMessageText: TextView = itemView.findViewById(R.id.tvClippyMessageText)
    }
}
