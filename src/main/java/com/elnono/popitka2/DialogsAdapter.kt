/*
 * Binds a list of dialog summaries to RecyclerView rows, one row per DialogResponse. Each bind
 * decrypts the last message preview with myPrivateKey through DragonflyCryptoEngine, fills in the
 * name, online marker and unread badge, and loads the avatar with Glide after passing its URL
 * through NetworkConfigManager. Clicking a row hands that row's DialogResponse to onChatClick.
 * updateData replaces the whole list and redraws every row.
 */
package com.elnono.popitka2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class DialogsAdapter(
    private var dialogs: List<DialogResponse>,
    private val myPrivateKey: String?,
    private val onChatClick: (DialogResponse) -> Unit
) : RecyclerView.Adapter<DialogsAdapter.DialogViewHolder>() {

    class DialogViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAvatar: ImageView = view.findViewById(R.id.ivAvatar)
        // Рамка аватара есть не во всех макетах, поэтому ищем её по имени
        val ivAvatarFrame: ImageView? = view.resources.getIdentifier(
            "ivAvatarFrame",
            "id",
            view.context.packageName
        ).takeIf { it != 0 }?.let { view.findViewById<ImageView>(it) }
        val tvUsername: TextView = view.findViewById(R.id.tvUsername)
        val tvOnlineStatus: TextView = view.findViewById(R.id.tvOnlineStatus)
        val tvLastMessage: TextView = view.findViewById(R.id.tvLastMessage)
        val tvUnreadBadge: TextView = view.findViewById(R.id.tvUnreadBadge)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialogViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dialog, parent, false)
        return DialogViewHolder(view)
    }

    override fun onBindViewHolder(holder: DialogViewHolder, position: Int) {
        // position comes from RecyclerView and stays below getItemCount, which is dialogs.size.
        val item = dialogs[position]

        // Заполняем тексты
        holder.tvUsername.text = item.username

        // Индикатор онлайна
        holder.tvOnlineStatus.visibility = if (item.is_online) View.VISIBLE else View.GONE

        // Расшифровка последнего сообщения прямо на лету
        val previewText = DragonflyCryptoEngine.decryptMessageRealPFS(
            item.encrypted_text,
            myPrivateKey,
            item.is_mine
        )
        // Own messages get a prefix, so is_mine with preview "hi" shows "Вы: hi".
        holder.tvLastMessage.text = if (item.is_mine) "Вы: $previewText" else previewText

        // Бейдж непрочитанных сообщений
        if (item.unread_count > 0) {
            holder.tvUnreadBadge.text = item.unread_count.toString()
            // Visibility is set in both branches because holders are reused, so a badge left
            // visible by an earlier row would otherwise stay on screen.
            holder.tvUnreadBadge.visibility = View.VISIBLE
        } else {
            holder.tvUnreadBadge.visibility = View.GONE
        }

        // Подгрузка аватара через Glide
        val safeAvatarUrl = NetworkConfigManager.getSafeAvatarUrl(item.avatar_url)
        // A failed load shows the same system icon as the placeholder.
        Glide.with(holder.itemView.context)
            .load(safeAvatarUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(android.R.drawable.ic_menu_myplaces)
            .error(android.R.drawable.ic_menu_myplaces)
            .into(holder.ivAvatar)

        // The frame view is null when the inflated layout has no ivAvatarFrame id.
        StoreCacheManager.applyFrameToAvatar(
            holder.itemView.context,
            holder.ivAvatarFrame,
            null
        )

        // Клик по диалогу
        holder.itemView.setOnClickListener {
            // The listener captures the item from this bind and is replaced on each rebind.
            onChatClick(item)
        }
    }

    override fun getItemCount(): Int = dialogs.size

    fun updateData(newDialogs: List<DialogResponse>) {
        dialogs = newDialogs
        // Without a per-item diff, every row is rebound after the list swap.
        notifyDataSetChanged()
    }
}
