/*
 * Forwards each ViewPager2 page selection to SinglePostDialog.updateGalleryUi, passing the stored
 * URL list, index text view and previous and next buttons along with the selected position.
 */
package com.elnono.popitka2

import android.widget.Button
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2

class PhotoPageCallback(
    private val photoUrls: List<String>,
    private val tvPhotoIndex: TextView,
    private val btnPhotoPrev: Button,
    private val btnPhotoNext: Button
) : ViewPager2.OnPageChangeCallback() {

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        SinglePostDialog.updateGalleryUi(photoUrls, tvPhotoIndex, btnPhotoPrev, btnPhotoNext, position)
    }
}
