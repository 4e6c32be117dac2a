/*
 * Loads each listed GIF asset through Glide, one at a time, and stores its constant state in
 * KolobokManager's shared cache under its name.
 */
package com.elnono.popitka2

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import kotlinx.coroutines.delay

suspend fun preloadGifs(appContext: Context) {
    KolobokManager.KOLOBOK_NAMES.forEach { name ->
        if (!KolobokManager.gifConstantStateCache.containsKey(name)) {
            try {
                val gif: GifDrawable = Glide.with(appContext)
                    .asGif()
                    .load("file:///android_asset/smiles/kolobok/$name.gif")
                    .submit()
                    .get()
                // A load failure or null state leaves the name uncached, so the next call retries
                // it.
                gif.constantState
                    ?.let { KolobokManager.gifConstantStateCache.put(name, it) }
            } catch (_: Exception) { /* игнорируем */ }
            // Suspends briefly only after uncached names.
            delay(10)
        }
    }
}
