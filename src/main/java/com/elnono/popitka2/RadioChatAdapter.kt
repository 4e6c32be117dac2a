/*
 * Builds each chat row in code as a white horizontal LinearLayout with a bold name TextView and a
 * message TextView, then fills them from the list by position. onCreateViewHolder sets default
 * styles once, and onBindViewHolder sets the name color and message typeface again on every bind.
 */
package com.elnono.popitka2

import android.graphics.Color
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Отображение ленты чата радио.
 * Цвета имен задаются TextView.setTextColor:
 * - `#006600` (темно-зеленый) — роль creator/admin/moderator
 * - `#003399` (синий) — обычный слушатель
 * - `#990000` (красный) — для `kind=="system"` имя "[Система]", текст рисуется курсивом
 * Текст сообщения рисуется черным.
 */
class RadioChatAdapter(val list: List<RadioChatMessageDto>) :
    RecyclerView.Adapter<RadioChatAdapter.VH>() {

    /**
     * Keeps direct references to both TextViews, so binding needs no view lookups.
     */
    inner class VH(val row: LinearLayout, val tvName: TextView, val tvText: TextView) :
        RecyclerView.ViewHolder(row)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val row = LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(4, 2, 4, 2)
            setBackgroundColor(Color.WHITE)
        }
        // Имя пользователя (жирный)
        val tvName = TextView(parent.context).apply {
            textSize = 10f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#003399")) // Темно-синий
        }
        // Текст сообщения
        val tvText = TextView(parent.context).apply {
            textSize = 10f
            setTextColor(Color.BLACK)
            // Only the message view gets explicit layout params. The 4 margin, like the row
            // padding, is in pixels, not dp.
            val p = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            p.marginStart = 4
            layoutParams = p
        }
        row.addView(tvName)
        row.addView(tvText)
        return VH(row, tvName, tvText)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val msg = list[position]

        // Если это системное сообщение радио-плеера
        if (msg.kind == "system") {
            holder.tvName.text = "[Система]"
            holder.tvName.setTextColor(Color.parseColor("#990000")) // Красный системный текст
            holder.tvText.text = msg.text
            holder.tvText.setTypeface(null, Typeface.ITALIC)
        } else {
            // Сообщение от живого слушателя
            val isCreator = listOf("admin", "creator", "moderator").contains(msg.role)
            // A null name shows as "Слушатель:". Only this branch appends the colon.
            holder.tvName.text = "${msg.name ?: "Слушатель"}:"
            holder.tvName.setTextColor(if (isCreator) Color.parseColor("#006600") else Color.parseColor("#003399"))
            holder.tvText.text = msg.text
            holder.tvText.setTypeface(null, Typeface.NORMAL)
        }
    }

    /**
     * The count is read from the list at call time, so any change to the list must be followed by
     * a notify call.
     */
    override fun getItemCount(): Int = list.size
}
