/*
 * Reloads live radio stations on an IO thread, stores them on the activity, and then redraws the
 * explorer dialog's list and the drawer.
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

suspend fun ProfileActivity.refreshRadioExplorer(
    tvStatusCount: TextView,
    layoutEmpty: LinearLayout,
    rvStations: RecyclerView,
    dialog: Dialog
) {
    try {
        val list = withContext(Dispatchers.IO) { fetchLiveRadios() }
        // The list is stored before either UI update, and a failed fetch never reaches this line,
        // so the previous list stays in place.
        currentLiveRadios = list
        this@refreshRadioExplorer.updateRadioExplorerList(tvStatusCount, layoutEmpty, rvStations, dialog, list)
        updateRadioDrawerUI()
    } catch (e: CancellationException) {
        // A screen closed during the fetch ends the work quietly.
        throw e
    } catch (e: Exception) {
        // Any other failure leaves both the dialog and the drawer showing their old contents, with
        // only a short toast.
        Toast.makeText(this@refreshRadioExplorer, "Ошибка обновления: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
