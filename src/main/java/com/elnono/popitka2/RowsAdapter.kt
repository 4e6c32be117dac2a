package com.elnono.popitka2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** A list of rows of one layout, each filled by [bind]; for the hub's simple lists. */
class RowsAdapter<T>(
    var items: List<T>,
    private val layoutId: Int,
    private val bind: (View, T) -> Unit
) : RecyclerView.Adapter<RowsAdapter.Row>() {
    /**
     * Binding is done by the bind lambda, so the holder keeps no view references.
     */
    class Row(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))

    /**
     * bind runs for recycled rows too, so it must set every view it changes.
     */
    override fun onBindViewHolder(holder: Row, position: Int) = bind(holder.itemView, items[position])

    /**
     * items is a var. After replacing it, the caller has to notify the adapter.
     */
    override fun getItemCount() = items.size
}
