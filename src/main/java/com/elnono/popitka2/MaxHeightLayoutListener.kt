/*
 * Must be registered on the ScrollView's ViewTreeObserver; on the next layout it shrinks the view
 * to maxHeight if it is taller, then unregisters itself.
 */
package com.elnono.popitka2

import android.view.ViewTreeObserver
import android.widget.ScrollView

// Ограничение высоты прокручиваемой области после первой разметки
class MaxHeightLayoutListener(
    private val scrollDialogPostContent: ScrollView,
    private val maxHeight: Int
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val currentH = scrollDialogPostContent.height
        if (currentH > maxHeight) {
            val params = scrollDialogPostContent.layoutParams
            params.height = maxHeight
            // Reassigning layoutParams triggers a new layout so the cap takes effect.
            scrollDialogPostContent.layoutParams = params
        }
        // Without removal this would run again on every layout pass.
        scrollDialogPostContent.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
