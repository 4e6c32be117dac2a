/*
 * Binds leaderboard entries to list rows: rank, name, an optional achievement badge, a star rating
 * and a 90x90 avatar loaded through Glide. The first three ranks show a medal emoji and other
 * ranks show the number. The row whose user id equals currentUserId gets a light blue background.
 * updateData swaps the whole list and redraws every row, and a tap passes that row's entry to
 * onUserClick.
 */
package com.elnono.popitka2

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.util.Locale

class LeaderboardAdapter(
    private var leaders: List<TopUserDto>,
    private val currentUserId: Int,
    private val onUserClick: (TopUserDto) -> Unit
) : RecyclerView.Adapter<LeaderboardAdapter.LeaderViewHolder>() {

    class LeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvRank: TextView = view.findViewById(R.id.tvLeaderRank)
        val ivAvatar: ImageView = view.findViewById(R.id.ivLeaderAvatar)
        val tvUsername: TextView = view.findViewById(R.id.tvLeaderUsername)
        val tvAchievementBadge: TextView = view.findViewById(R.id.tvLeaderAchievementBadge)
        val tvRating: TextView = view.findViewById(R.id.tvLeaderRating)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeaderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_leaderboard_user, parent, false)
        return LeaderViewHolder(view)
    }

    override fun onBindViewHolder(holder: LeaderViewHolder, position: Int) {
        val user = leaders[position]

        // Позиция в рейтинге
        holder.tvRank.text = when (user.rank) {
            1 -> "🥇"
            2 -> "🥈"
            3 -> "🥉"
            else -> "${user.rank}"
        }

        holder.tvUsername.text = user.username
        // The badge row is hidden for a null or blank badge, so a reused row never keeps a
        // previous user's badge.
        if (!user.achievement_badge.isNullOrBlank()) {
            holder.tvAchievementBadge.visibility = View.VISIBLE
            holder.tvAchievementBadge.text = "🏆 ${user.achievement_badge}"
        } else {
            holder.tvAchievementBadge.visibility = View.GONE
        }
        // A null rating shows as 0, and whole numbers drop the decimal part: 12.0 shows "★ 12"
        // while 12.34 shows "★ 12.3", always with a dot whatever the device locale.
        val ratingValue = user.rating ?: 0.0
        val formattedRating = if (ratingValue % 1.0 == 0.0) {
            ratingValue.toLong().toString()
        } else {
            String.format(Locale.US, "%.1f", ratingValue)
        }
        holder.tvRating.text = "★ $formattedRating"

        // Выделяем текущего пользователя (кто сейчас смотрит экран)
        if (user.id == currentUserId) {
            // Both branches set a color, because a reused row would otherwise keep the highlight
            // from another user.
            holder.itemView.setBackgroundColor(Color.parseColor("#EBF2FD"))
        } else {
            holder.itemView.setBackgroundColor(android.graphics.Color.WHITE)
        }

        // Загрузка аватарки through NetworkConfigManager
        val fullAvatarUrl = NetworkConfigManager.getSafeAvatarUrl(user.avatar_url)
        // The gradient drawable serves as both placeholder and error image, and the avatar is
        // decoded at 90x90 pixels.
        Glide.with(holder.itemView.context)
            .load(fullAvatarUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.xp_header_gradient)
            .error(R.drawable.xp_header_gradient)
            .override(90, 90)
            .into(holder.ivAvatar)

        holder.itemView.setOnClickListener {
            onUserClick(user)
        }
    }

    override fun getItemCount(): Int = leaders.size

    fun updateData(newLeaders: List<TopUserDto>) {
        leaders = newLeaders
        // Rebinds every row, since the old and new lists are not compared.
        notifyDataSetChanged()
    }
}
