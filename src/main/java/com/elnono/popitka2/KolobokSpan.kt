/*
 * Inline image span for one kolobok that keeps its name and raw tag text; stop halts a GIF
 * drawable and detaches its callback, and does nothing for other drawables.
 */
package com.elnono.popitka2

import android.graphics.drawable.Drawable
import android.text.style.ImageSpan
import com.bumptech.glide.load.resource.gif.GifDrawable

class KolobokSpan(drawable: Drawable, val smileName: String, val rawTag: String) : ImageSpan(drawable) {

    fun stop() {
        val gifDrawable = drawable as? GifDrawable
        if (gifDrawable != null) {
            gifDrawable.stop()
            gifDrawable.callback = null
        }
    }
}
