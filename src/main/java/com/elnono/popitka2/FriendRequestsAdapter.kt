/*
 * Shows friend requests as rows with an avatar, an optional frame and a username, and passes the
 * row's user to the caller's callbacks. isIncoming picks the mode. Incoming rows show accept and
 * reject buttons. Outgoing rows hide accept and use the second button to cancel. updateData swaps
 * the whole list and redraws every row.
 */
package com.elnono.popitka2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class FriendRequestsAdapter(
    private var requests: List<UserPreviewDto>,
    private val isIncoming: Boolean,
    private val onAcceptClick: (UserPreviewDto) -> Unit,
    private val onRejectClick: (UserPreviewDto) -> Unit
) : RecyclerView.Adapter<FriendRequestsAdapter.ReqViewHolder>() {

    class ReqViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAvatar: ImageView = view.findViewById(R.id.ivAvatar)
        /**
         * Looked up by name at runtime; getIdentifier returns 0 when the layout has no
         * ivAvatarFrame, which leaves this null.
         */
        val ivAvatarFrame: ImageView? = view.resources.getIdentifier("ivAvatarFrame", "id", view.context.packageName)
            .takeIf { it != 0 }?.let { view.findViewById<ImageView>(it) }
        val tvUsername: TextView = view.findViewById(R.id.tvUsername)
        val btnAccept: Button = view.findViewById(R.id.btnAccept)
        val btnReject: Button = view.findViewById(R.id.btnReject)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReqViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_friend_request, parent, false)
        return ReqViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReqViewHolder, position: Int) {
        val req = requests[position]
        holder.tvUsername.text = req.username

        // The same system icon serves as placeholder and error image, so a missing or broken
        // avatar still shows something.
        val safeUrl = NetworkConfigManager.getSafeAvatarUrl(req.avatar_url)
        Glide.with(holder.itemView.context)
            .load(safeUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(android.R.drawable.ic_menu_myplaces)
            .error(android.R.drawable.ic_menu_myplaces)
            .into(holder.ivAvatar)
        // A null frame view is passed through as it is.
        StoreCacheManager.applyFrameToAvatar(holder.itemView.context, holder.ivAvatarFrame, req.author_frame)

        // Each branch sets visibility, label and listener every time, because a recycled holder
        // keeps whatever the previous row set.
        if (isIncoming) {
            holder.btnAccept.visibility = View.VISIBLE
            holder.btnAccept.setOnClickListener { onAcceptClick(req) }
            holder.btnReject.text = "Отклонить"
            holder.btnReject.setOnClickListener { onRejectClick(req) }
        } else {
            holder.btnAccept.visibility = View.GONE
            holder.btnReject.text = "Отменить"
            holder.btnReject.setOnClickListener { onRejectClick(req) }
        }
    }

    override fun getItemCount(): Int = requests.size

    fun updateData(newRequests: List<UserPreviewDto>) {
        // Keeps the caller's list reference and refreshes every row instead of working out the
        // differences.
        this.requests = newRequests
        notifyDataSetChanged()
    }
}
