package com.elnono.popitka2

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Opens the radio explorer window; [refresh] (the screen's click listener) fills it now and on each refresh. */
fun Activity.openRadioExplorerWindow(refresh: (TextView, LinearLayout, RecyclerView, Dialog) -> View.OnClickListener) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_radio_explorer)
    val rv = dialog.findViewById<RecyclerView>(R.id.rvRadioStationsFolder)
    rv.layoutManager = LinearLayoutManager(this)
    val btnRefresh = dialog.findViewById<Button>(R.id.btnExplorerRefresh)
    // The listener comes from the screen, so each screen decides how the list is fetched.
    btnRefresh.setOnClickListener(refresh(dialog.findViewById(R.id.tvExplorerStatusCount),
        dialog.findViewById(R.id.layoutEmptyRadioFolder), rv, dialog))
    dialog.findViewById<Button>(R.id.btnExplorerClose).setOnClickListener { dialog.dismiss() }
    dialog.show()
    // The first fill goes through the same click path as a manual refresh.
    btnRefresh.performClick()
}

/** Fills a radio explorer window with the live stations; a station opens its community's radio. */
fun Activity.showLiveStations(tvStatusCount: TextView, layoutEmpty: LinearLayout, rv: RecyclerView, dialog: Dialog,
                              list: List<RadioLiveNowItemDto>) {
    tvStatusCount.text = "📻 В эфире: ${list.size}"
    // The empty placeholder shows only when no station is live. The count above reads 0 then.
    layoutEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    // A new adapter on each refresh replaces the old list entirely.
    rv.adapter = RowsAdapter(list, R.layout.item_community) { v, radio ->
        v.findViewById<TextView>(R.id.tvCommName).text = "📻 ${radio.name}"
        v.findViewById<TextView>(R.id.tvCommDesc).text = "${radio.title ?: ""} · 👂 ${radio.listeners}"
        v.setOnClickListener {
            // The window is dismissed first, so it is not left open behind the community screen.
            dialog.dismiss()
            startActivity(Intent(this, CommunityActivity::class.java).putExtra("COMMUNITY_ID", radio.community_id)
                .putExtra("SHORT_LINK", radio.short_link).putExtra("EXTRA_OPEN_RADIO", true))
        }
    }
}

/** A drawer's radio widget: the first live station, or that nothing is on air. */
fun showRadioWidget(badge: TextView, name: TextView, track: TextView, listeners: TextView, live: RadioLiveNowItemDto?) {
    // A null station means nothing is on air. In that case the track and listener lines are
    // cleared.
    badge.text = if (live != null) "● В ЭФИРЕ" else "Нет эфира"
    name.text = "📻 ${live?.name ?: "Радио"}"
    track.text = live?.title ?: ""
    listeners.text = if (live != null) "👂 ${live.listeners}" else ""
}
