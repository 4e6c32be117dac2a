package com.elnono.popitka2

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Forwards clicks to DialogsActivity.launchRadioExplorerRefresh, passing the views and dialog
 * captured at construction along with the clicked view.
 */
class OpenRadioExplorerClickListener(
    private val activity: DialogsActivity,
    private val textView: TextView,
    private val layout: LinearLayout,
    private val recyclerView: RecyclerView,
    private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        DialogsActivity.launchRadioExplorerRefresh(activity, textView, layout, recyclerView, dialog, v)
    }
}
