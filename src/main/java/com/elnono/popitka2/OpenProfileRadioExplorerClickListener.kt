package com.elnono.popitka2

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Holds the views and dialog at construction so each click forwards the same instances, plus the
 * clicked view, to launchRadioExplorerRefresh.
 */
internal class OpenProfileRadioExplorerClickListener(
    private val activity: ProfileActivity,
    private val textView: TextView,
    private val layout: LinearLayout,
    private val recyclerView: RecyclerView,
    private val dialog: Dialog
) : View.OnClickListener {

    override fun onClick(view: View) {
        launchRadioExplorerRefresh(activity, textView, layout, recyclerView, dialog, view)
    }
}
