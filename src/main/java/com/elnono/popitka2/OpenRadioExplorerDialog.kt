/*
 * Refreshes the radio explorer dialog by fetching live radios on the IO dispatcher and saving them
 * in currentLiveRadios. It then redraws the popup list and the radio drawer. Any failure other
 * than cancellation shows a short toast.
 */
package com.elnono.popitka2

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DialogsActivity.openRadioExplorerDialog(
    tvStatusCount: TextView, layoutEmpty: LinearLayout,
    rvStationsPopup: RecyclerView, dialogRadio: Dialog) {
    try {
        // Only the fetch runs on IO, and the lines after it resume on the calling context, where
        // the views are updated.
        val list = withContext(Dispatchers.IO) { fetchFreshRadios() }
        currentLiveRadios = list

        updateRadioExplorerList(tvStatusCount, layoutEmpty, rvStationsPopup, dialogRadio, this@openRadioExplorerDialog, list)
        updateRadioDrawerUI()
    } catch (e: CancellationException) {
        // A screen closed during the fetch ends the work quietly.
        throw e
    } catch (e: Exception) {
        Toast.makeText(this, "Ошибка обновления: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
