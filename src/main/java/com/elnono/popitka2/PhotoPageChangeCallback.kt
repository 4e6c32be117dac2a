/*
 * Keeps the post's gallery UI in step with the pager: each page selection passes the URLs, holder
 * and new position to updateGalleryUi.
 */
package com.elnono.popitka2

import androidx.viewpager2.widget.ViewPager2

class PhotoPageChangeCallback(
    private val photoUrls: List<String>,
    private val holder: PostsAdapter.PostViewHolder
) : ViewPager2.OnPageChangeCallback() {

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        PostsAdapter.PostViewHolder.updateGalleryUi(photoUrls, holder, position)
    }
}
