/*
 * Feeds a RecyclerView pager that shows one page per photo URL. onCreateViewHolder inflates
 * item_post_photo_page, and onBindViewHolder hands the URL and its index to
 * PhotoPageViewHolder.bind. That method resolves the URL through NetworkConfigManager, loads it
 * with Glide and sends taps to onPhotoClick.
 */
package com.elnono.popitka2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class PostPhotosPagerAdapter(
    private val photos: List<String>,
    private val onPhotoClick: (String, Int) -> Unit
) : RecyclerView.Adapter<PostPhotosPagerAdapter.PhotoPageViewHolder>() {

    inner class PhotoPageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivGalleryPhotoSlide: ImageView = itemView.findViewById(R.id.ivGalleryPhotoSlide)

        fun bind(photoUrl: String, position: Int) {
            val context = itemView.context
            // The fallback is passed as an empty string, and a blank result skips loading
            // entirely.
            val safeImageUrl = NetworkConfigManager.getSafeImageUrl(photoUrl, "")
            if (safeImageUrl.isBlank()) {
                // Clearing the drawable and the click stops a recycled page from still showing, or
                // opening, an earlier photo.
                ivGalleryPhotoSlide.setImageDrawable(null)
                ivGalleryPhotoSlide.setOnClickListener(null)
                return
            }

            // Placeholder and error both use the same gradient, so a page still loading looks like
            // one that failed.
            Glide.with(context)
                .load(safeImageUrl)
                .placeholder(R.drawable.xp_header_gradient)
                .error(R.drawable.xp_header_gradient)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(ivGalleryPhotoSlide)

            // The callback receives the resolved URL rather than the raw entry from photos, along
            // with the page index captured at bind time.
            ivGalleryPhotoSlide.setOnClickListener {
                onPhotoClick(safeImageUrl, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoPageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_post_photo_page, parent, false)
        return PhotoPageViewHolder(view)
    }

    override fun onBindViewHolder(holder: PhotoPageViewHolder, position: Int) {
        holder.bind(photos[position], position)
    }

    override fun getItemCount(): Int = photos.size
}
