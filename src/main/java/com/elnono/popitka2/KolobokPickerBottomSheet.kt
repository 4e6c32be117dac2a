/*
 * Shows a bottom-sheet grid of kolobok smileys, six per row, and hands the chosen one back as a
 * "[kolobok:name]" tag through a callback. The companion's show builds the sheet, stores the
 * callback in a private field and shows it under a fixed fragment tag, and onCreateView then wires
 * the close button and the grid. The inner adapter binds each name from a GIF constant state
 * cached in KolobokManager when one exists, or else loads it with Glide from the manager's asset
 * or URL, with a server path as a second try. Recycled rows stop their GIF and clear any Glide
 * request.
 */
package com.elnono.popitka2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class KolobokPickerBottomSheet : BottomSheetDialogFragment() {

    companion object {
        fun show(
            fragmentManager: FragmentManager,
            onSelect: (rawTag: String) -> Unit
        ) {
            KolobokPickerBottomSheet()
                .apply { onSmileySelected = onSelect }
                .show(fragmentManager, "KolobokPickerBottomSheet")
        }
    }

    /**
     * Set only by show; while it is null, a tap on a smiley just dismisses the sheet.
     */
    private var onSmileySelected: ((String) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_kolobok_picker, container, false)

        val rv = view.findViewById<RecyclerView>(R.id.rvKoloboks)

        view.findViewById<View>(R.id.btnPickerClose).setOnClickListener {
            dismiss()
        }

        rv.layoutManager = GridLayoutManager(requireContext(), 6)
        // Each tap wraps the name in the tag before passing it on, so "smile" becomes
        // "[kolobok:smile]", and then closes the sheet.
        rv.adapter = KolobokGridAdapter(KolobokManager.KOLOBOK_NAMES) { smileName ->
            onSmileySelected?.invoke("[kolobok:$smileName]")
            dismiss()
        }

        return view
    }

    private class KolobokGridAdapter(
        private val items: List<String>,
        private val onClick: (String) -> Unit
    ) : RecyclerView.Adapter<KolobokGridAdapter.KolobokViewHolder>() {

        class KolobokViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivSmiley: ImageView = itemView.findViewById(R.id.ivSmileyItem)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KolobokViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_kolobok_picker_icon, parent, false)
            return KolobokViewHolder(view)
        }

        override fun onBindViewHolder(holder: KolobokViewHolder, position: Int) {
            val smileName = items[position]

            // Prefer a fresh GIF from the cached constant state, falling back to an unmutated copy
            val state = KolobokManager.gifConstantStateCache[smileName]
            val cached = state?.let {
                (it.newDrawable().mutate() as? GifDrawable) ?: (it.newDrawable() as? GifDrawable)
            }
            if (cached != null) {
                // A loop count of -1 makes the GIF repeat without end, and start is needed because
                // a drawable built from a constant state is not yet animating.
                cached.setLoopCount(-1)
                cached.start()
                holder.ivSmiley.setImageDrawable(cached)
            } else {
                val url = KolobokManager.getAssetOrUrl(smileName)

                // The error request runs only if the first load fails, and tries the GIF under the
                // base URL's static/smiles/kolobok path. Both results are kept in Glide's disk
                // cache.
                Glide.with(holder.itemView.context)
                    .asGif()
                    .load(url)
                    .error(
                        Glide.with(holder.itemView.context)
                            .asGif()
                            .load(NetworkConfigManager.BASE_URL + "static/smiles/kolobok/$smileName.gif")
                    )
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.ivSmiley)
            }

            holder.itemView.setOnClickListener { onClick(smileName) }
        }

        override fun onViewRecycled(holder: KolobokViewHolder) {
            val drawable = holder.ivSmiley.drawable

            // Stopping the GIF and dropping its callback keeps a recycled row's animation from
            // running on and from holding the old ImageView.
            if (drawable is GifDrawable) {
                drawable.stop()
                drawable.callback = null
            }

            // Cancels any Glide load still in flight, so a late result cannot land in the view
            // after it is reused for another name.
            Glide.with(holder.itemView.context).clear(holder.ivSmiley)

            super.onViewRecycled(holder)
        }

        override fun getItemCount(): Int = items.size
    }
}
