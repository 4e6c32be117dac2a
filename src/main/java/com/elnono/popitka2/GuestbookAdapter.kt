/*
 * Shows guestbook entries in a RecyclerView. Each row is inflated from item_guestbook and gets the
 * entry's username, created_at and text as they are, with no formatting.
 */
package com.elnono.popitka2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class GbAdapter(val list: List<GuestbookEntryDto>) : RecyclerView.Adapter<GbAdapter.VH>() {
    /**
     * Looks up the three TextViews once per inflated row, so rebinding a recycled row reuses them.
     */
    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvAuthor: TextView = v.findViewById(R.id.tvGbAuthor)
        val tvDate: TextView = v.findViewById(R.id.tvGbDate)
        val tvText: TextView = v.findViewById(R.id.tvGbText)
    }
    /**
     * attachToRoot is false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_guestbook, parent, false))
    override fun onBindViewHolder(holder: VH, position: Int) { holder.tvAuthor.text = list[position].username; holder.tvDate.text = list[position].created_at; holder.tvText.text = list[position].text }
    override fun getItemCount() = list.size
}
