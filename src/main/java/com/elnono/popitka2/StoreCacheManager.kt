/*
 * Keeps a local cache of store frame and background images, plus a SharedPreferences index that
 * maps many spellings of each item id or CSS class to a file path, a remote URL, an item type and
 * an animation kind. A sync runs on the IO dispatcher: it reads a server stylesheet, then the
 * store item list, downloads missing images into an app-private folder, and writes every key
 * through one editor that is applied at the end. UI calls resolve a reference through
 * getAssetSource, load the result with Glide and start a view animation picked from the stored
 * kind. Lookups still return something before any sync, by building server URLs from the
 * reference.
 */
package com.elnono.popitka2

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

object StoreCacheManager {

    private const val TAG = "STORE_CACHE_MGR"
    /**
     * Name of the SharedPreferences file shared by sync writes and all lookups; its keys carry the
     * prefixes url_, type_, file_ and anim_ followed by a normalized key.
     */
    private const val PREFS_MAP_NAME = "Dragonfly_Store_Mapping"
    /**
     * Folder under filesDir (internal app storage) that holds the downloaded images.
     */
    private const val CACHE_DIR_NAME = "dragonfly_store_cache"

    /**
     * Returns the cache folder, creating it and any missing parents on first use; the result of
     * mkdirs is not checked.
     */
    fun getCacheDir(context: Context): File {
        val dir = File(context.filesDir, CACHE_DIR_NAME)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    // 🚀 АВТОМАТИЧЕСКАЯ СИНХРОНИЗАЦИЯ С ПОВТОРНЫМИ ПОПЫТКАМИ
    fun startAutoSync(context: Context, scope: CoroutineScope, onComplete: (() -> Unit)? = null) {
        // The sync runs inside the caller's scope on the IO dispatcher, so cancelling that scope
        // also stops the retries and the pauses.
        scope.launch(Dispatchers.IO) {
            var success = false
            val maxRetries = 6
            
            // An attempt fails only when syncStoreAssetsInternal throws, which happens when the
            // item list fails; stylesheet errors are only logged. A pause of 2.5 s follows every
            // failure, including the last one, so six failures add 6 × 2.5 = 15 s of waiting.
            for (attempt in 1..maxRetries) {
                if (success) break
                try {
                    Log.i(TAG, "Синхронизация кастомизации магазина (попытка $attempt)...")
                    syncStoreAssetsInternal(context)
                    success = true
                    Log.i(TAG, "Синхронизация витрины завершена успешно!")
                } catch (e: Exception) {
                    Log.w(TAG, "Попытка $attempt: туннель ещё поднимается (${e.message}), ожидание 2.5 сек...")
                    delay(2500L)
                }
            }

            // onComplete runs on the main thread whether an attempt succeeded or all six failed,
            // so the callback cannot tell success from giving up.
            withContext(Dispatchers.Main) {
                onComplete?.invoke()
            }
        }
    }

    // Алиас для startAutoSync
    fun syncStoreAssets(context: Context, scope: CoroutineScope, onComplete: (() -> Unit)? = null) {
        startAutoSync(context, scope, onComplete)
    }

    private suspend fun syncStoreAssetsInternal(context: Context) {
        val cacheDir = getCacheDir(context)
        val prefs = context.getSharedPreferences(PREFS_MAP_NAME, Context.MODE_PRIVATE)
        // One editor is shared with parseAndDownloadCssAssets, and nothing it holds reaches the
        // prefs until apply() at the end of this method.
        val editor = prefs.edit()

        // 1. Парсим CSS-классы с сервера
        try {
            val cssRequest = Request.Builder()
                .url("${NetworkConfigManager.BASE_URL}api/dynamic_store.css")
                .build()
            
            // execute() blocks, which suits the IO dispatcher; use() closes the response, and a
            // non-success status skips the stylesheet step without throwing.
            NetworkConfigManager.okHttpClient.newCall(cssRequest).execute().use { response ->
                if (response.isSuccessful) {
                    val cssText = response.body?.string() ?: ""
                    parseAndDownloadCssAssets(cssText, cacheDir, editor)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Не удалось загрузить dynamic_store.css: ${e.message}")
        }

        // 2. Загружаем список товаров магазина через API
        var itemsError: Exception? = null
        // A throw anywhere in this block stops the remaining items, but keys already put for
        // earlier items stay in the editor and are saved.
        try {
            val storeResponse = NetworkConfigManager.api.getStoreItems()
            
            for (item in storeResponse.items) {
                val itemId = item.item_id.trim()
                val cssClass = item.css_class
                // An item counts as a frame if its type says so or its trimmed id contains
                // "frame"; frames use png and everything else uses jpg. For example, id
                // "gold_frame" with type "background" is still a frame.
                val isFrame = item.item_type == "frame" || itemId.contains("frame")
                val ext = if (isFrame) "png" else "jpg"
                
                val rawUrlFromDb = NetworkConfigManager.getStoreItemImageUrl(item)
                // A blank URL from getStoreItemImageUrl falls back to BASE_URL +
                // "store_items/<id>.<ext>", e.g. "store_items/gold_frame.png".
                val imageUrl = rawUrlFromDb.ifBlank { "${NetworkConfigManager.BASE_URL}store_items/$itemId.$ext" }
                
                // Универсальные ключи идентификации
                val keysToIndex = mutableListOf<String>()
                // Both the id and the CSS class are indexed, so a later lookup by either one finds
                // the same URL and file. This step runs after the stylesheet step, so it
                // overwrites the url_ and type_ values the two steps share.
                keysToIndex.addAll(generateNormalizedKeys(itemId))
                if (cssClass != null) {
                    keysToIndex.addAll(generateNormalizedKeys(cssClass))
                }

                // Записываем все варианты ключей в префы для абсолютно гарантированного поиска
                keysToIndex.distinct().forEach { key ->
                    editor.putString("url_$key", imageUrl)
                    editor.putString("type_$key", if (isFrame) "frame" else "background")
                }

                // Скачиваем и регистрируем физический файл
                val fileNameSafeId = item.item_id.replace(Regex(""), "_")
                // Names the file by type prefix, sanitized id and extension, the same shape that
                // step 2 of getAssetSource probes.
                val targetFile = File(cacheDir, "${if (isFrame) "frame" else "background"}_$fileNameSafeId.$ext")
                
                // An image is downloaded only when its file is missing or empty, so an existing
                // cached file is not replaced even if the server URL now points elsewhere.
                if (!targetFile.exists() || targetFile.length() == 0L) {
                    downloadAssetToFile(imageUrl, targetFile)
                }

                // file_ keys are written only for a non-empty file; when a download fails, any
                // file_ entries from earlier syncs are left unchanged.
                if (targetFile.exists() && targetFile.length() > 0L) {
                    keysToIndex.distinct().forEach { key ->
                        editor.putString("file_$key", targetFile.absolutePath)
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Ошибка синхронизации метаданных магазина: ${e.message}")
            // The exception is kept instead of rethrown at once, so editor.apply() still runs
            // first.
            itemsError = e
        }

        editor.apply()
        // A failed item list is raised once what was read is saved, so startAutoSync tries again.
        itemsError?.let { throw it }
    }

    /**
     * Builds the spellings under which one reference is stored and looked up. Because sync and
     * lookups both use this function, they match even if dashes, underscores or the store prefix
     * differ. Example: "Store-Gold_Frame" gives store-gold_frame, gold_frame, gold-frame,
     * store-gold-frame and store_gold_frame.
     */
    private fun generateNormalizedKeys(raw: String): List<String> {
        // Every dot is removed, not just a leading class-selector dot, so ".a.b" becomes "ab".
        val clean = raw.replace(".", "").trim().lowercase()
        val noStorePrefix = clean.removePrefix("store-").removePrefix("store_")
        val dashed = noStorePrefix.replace("_", "-")
        val underscored = noStorePrefix.replace("-", "_")

        return listOf(
            clean,
            noStorePrefix,
            dashed,
            underscored,
            "store-$dashed",
            "store_$underscored"
        ).distinct()
    }

    private fun parseAndDownloadCssAssets(
        css: String, 
        cacheDir: File, 
        mapPrefs: android.content.SharedPreferences.Editor
    ) {
        // Регулярные выражения для разбора CSS
        val outerRegex = Regex("", RegexOption.DOT_MATCHES_ALL)
        val urlRegex = Regex("", RegexOption.IGNORE_CASE)
        // Captures the first name after "animation:", e.g. "animation: gold-pulse 2s infinite"
        // gives "gold-pulse".
        val animRegex = Regex("""animation\s*:\s*([a-zA-Z0-9_\-]+)""", RegexOption.IGNORE_CASE)

        // Each match is read as a class name in group 1, trimmed and lowercased, and its
        // declaration block in group 2.
        for (match in outerRegex.findAll(css)) {
            val rawClassName = match.groupValues[1].trim().lowercase()
            val styleBlock = match.groupValues[2]

            // Определяем тип анимации
            val animMatch = animRegex.find(styleBlock)
            // The animation name is matched by substring in a fixed order, and the first hit wins,
            // so "spin-pulse" becomes "pulse".
            val animationType = if (animMatch != null) {
                val animName = animMatch.groupValues[1].lowercase()
                when {
                    animName.contains("pulse") -> "pulse"
                    animName.contains("spin") -> "spin"
                    animName.contains("shake") -> "shake"
                    animName.contains("") -> "hue_rotate"
                    else -> "none"
                }
            } else {
                // Определяем по содержимому CSS
                when {
                    // With no animation property, the kind is guessed only if the whole stylesheet
                    // contains "keyframes" and the class name somewhere. Then pulse, spin, shake
                    // and hue are tried in order. The "anim-" and transform checks search the
                    // whole stylesheet, while the premium-* checks search only this block.
                    css.contains("keyframes") && css.contains(rawClassName) -> {
                        // Пытаемся прочитать целевую анимацию генератора по имени; a shared
                        // premium keyframe counts only when this class's own block names it.
                        if (styleBlock.contains("premium-pulse") || (css.contains("anim-$rawClassName") && css.contains("scale"))) {
                            "pulse"
                        } else if (styleBlock.contains("premium-spin") || (css.contains("anim-$rawClassName") && css.contains("rotate"))) {
                            "spin"
                        } else if (styleBlock.contains("premium-shake") || (css.contains("anim-$rawClassName") && css.contains("translateX"))) {
                            "shake"
                        } else if (styleBlock.contains("premium-hue") || (css.contains("anim-$rawClassName") && css.contains("hue-rotate"))) {
                            "hue_rotate"
                        } else {
                            "none"
                        }
                    }
                    else -> "none"
                }
            }

            // Записываем в префы анимацию для этого класса
            val classIdNorm = generateNormalizedKeys(rawClassName)
            // The type comes only from whether the class name contains "frame". anim_ and type_
            // are written for every variant even when the kind is "none", overwriting values
            // stored for that spelling earlier.
            val typeName = if (rawClassName.contains("frame")) "frame" else "background"
            classIdNorm.forEach { key ->
                mapPrefs.putString("anim_$key", animationType)
                mapPrefs.putString("type_$key", typeName)
            }

            // Определяем URL
            val urlMatch = urlRegex.find(styleBlock)
            if (urlMatch != null) {
                var url = urlMatch.groupValues[1].trim()
                // A protocol-relative URL such as "//cdn/x.png" gets "https:" in front;
                // root-relative and bare paths are appended to BASE_URL; absolute http(s) URLs are
                // kept.
                if (url.startsWith("//")) url = "https:$url"
                else if (url.startsWith("/")) url = "${NetworkConfigManager.BASE_URL}${url.trimStart(*charArrayOf())}"
                else if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "${NetworkConfigManager.BASE_URL}${url.trimStart(*charArrayOf())}"
                }

                // url_ is written before the download, so getAssetSource can fall back to the
                // remote URL even if the file never arrives.
                classIdNorm.forEach { key ->
                    mapPrefs.putString("url_$key", url)
                }

                // Физически скачиваем ассет в файлы сервиса
                val ext = if (typeName == "frame") "png" else "jpg"
                val safeClassName = rawClassName.replace(Regex(""), "_")
                // Uses the same type_name.ext scheme as store items, so a class and an item id
                // that sanitize to the same name share one cached file.
                val targetFile = File(cacheDir, "${typeName}_$safeClassName.$ext")

                if (!targetFile.exists() || targetFile.length() == 0L) {
                    downloadAssetToFile(url, targetFile)
                }

                if (targetFile.exists() && targetFile.length() > 0L) {
                    classIdNorm.forEach { key ->
                        mapPrefs.putString("file_$key", targetFile.absolutePath)
                    }
                }
            }
        }
    }

    /**
     * Streams the response body straight into the target file; a non-success status leaves an
     * existing file untouched.
     */
    private fun downloadAssetToFile(url: String, targetFile: File) {
        try {
            val request = Request.Builder().url(url).build()
            NetworkConfigManager.okHttpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // Because use() is inline, this return leaves downloadAssetToFile entirely
                    // when the body is null.
                    val inputStream: InputStream = response.body?.byteStream() ?: return
                    inputStream.use { input ->
                        FileOutputStream(targetFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Тихо перехватываем ошибки сети; a file cut off midway is removed, so a later sync
            // downloads it again instead of keeping it as a cached asset.
            if (targetFile.exists()) {
                targetFile.delete()
            }
        }
    }

    // 🎯 УНИВЕРСАЛЬНОЕ ПРЕОБРАЗОВАНИЕ ИДЕНТИФИКАТОРОВ В ИСТОЧНИК АССЕТОВ
    fun getAssetSource(context: Context, rawRef: String?, itemType: String): Any? {
        // Null, blank, "none" or a literal pair of quote characters mean no item. Backgrounds then
        // get a fixed default image URL, while frames get null so callers hide the frame.
        if (rawRef.isNullOrBlank() || rawRef == "none" || rawRef == "\"\"") {
            if (itemType == "background") {
                return "https://store-assets.example/top.jpg"
            }
            return null
        }

        // Если это прямой http/https URL - возвращаем его напрямую
        if (rawRef.startsWith("http://") || rawRef.startsWith("https://")) {
            return rawRef
        }

        val prefs = context.getSharedPreferences(PREFS_MAP_NAME, Context.MODE_PRIVATE)
        val keys = generateNormalizedKeys(rawRef)

        // 1. Ищем скачанный физический файл из кэша
        for (key in keys) {
            val filePath = prefs.getString("file_$key", null)
            if (!filePath.isNullOrBlank()) {
                val file = File(filePath)
                // A recorded path whose file was deleted or left empty is skipped, so lookup moves
                // on instead of returning a dead file.
                if (file.exists() && file.length() > 0L) {
                    return file
                }
            }
        }

        // 2. Проверяем наличие файла по строгому формату
        val cacheDir = getCacheDir(context)
        // The extension comes from the itemType argument, not from the stored type_, so asking for
        // a frame as a background probes jpg names.
        val ext = if (itemType == "frame") "png" else "jpg"
        for (key in keys) {
            val safeId = key.replace(Regex(""), "_")
            val strictFile = File(cacheDir, "${itemType}_$safeId.$ext")
            if (strictFile.exists() && strictFile.length() > 0L) {
                return strictFile
            }
        }

        // 3. Если файла локально нет, фолбэчим на закэшированный удаленный URL из префов
        for (key in keys) {
            val mappedUrl = prefs.getString("url_$key", null)
            if (!mappedUrl.isNullOrBlank()) {
                return mappedUrl
            }
        }

        // 4. FALLBACK: URL товара на сервере по идентификатору
        val cleanId = rawRef.replace(".", "").trim().removePrefix("store-").removePrefix("store_")
        // Example: "store-Gold_frame" as a frame gives BASE_URL + "store_items/Gold_frame.png".
        // Case is kept here, unlike the lowercased keys, and this last step never returns null.
        return "${NetworkConfigManager.BASE_URL}store_items/$cleanId.$ext"
    }

    // 🎨 ОПРЕДЕЛЕНИЕ РЕЖИМА АНИМАЦИИ
    fun getFrameAnimationType(context: Context, frameClassOrId: String?): String {
        // Returns the first kind other than "none" across all spellings, so "none" stored under
        // one spelling does not hide a real kind stored under another.
        if (frameClassOrId.isNullOrBlank()) return "none"
        val prefs = context.getSharedPreferences(PREFS_MAP_NAME, Context.MODE_PRIVATE)
        val keys = generateNormalizedKeys(frameClassOrId)
        
        for (key in keys) {
            val animType = prefs.getString("anim_$key", null)
            if (!animType.isNullOrBlank() && animType != "none") {
                return animType
            }
        }
        return "none"
    }

    // 🖼️ ПРИМЕНЕНИЕ РАМКИ К АВАТАРУ С АНИМАЦИЕЙ
    fun applyFrameToAvatar(
        context: Context, 
        frameImageView: ImageView?, 
        frameClassOrId: String?, 
        containerView: View? = null
    ) {
        if (frameImageView == null) return
        // The animation targets the container, which defaults to the image's parent; it may still
        // be null here, hence the safe calls.
        val containerRef = containerView ?: (frameImageView.parent as? View)

        if (frameClassOrId.isNullOrBlank() || frameClassOrId == "none" || frameClassOrId == "\"\"") {
            frameImageView.clearAnimation()
            containerRef?.clearAnimation()
            frameImageView.visibility = View.GONE
            frameImageView.setImageDrawable(null)
            return
        }

        // If the resolved source is null or a blank string, the frame is hidden exactly as for an
        // empty reference.
        val assetSrc = getAssetSource(context, frameClassOrId, "frame")
        if (assetSrc == null || (assetSrc is String && assetSrc.isBlank())) {
            frameImageView.clearAnimation()
            containerRef?.clearAnimation()
            frameImageView.visibility = View.GONE
            frameImageView.setImageDrawable(null)
            return
        }

        frameImageView.visibility = View.VISIBLE
        // Glide accepts either the File or the String URL returned above; DiskCacheStrategy.ALL
        // keeps both the source and the transformed image on disk.
        Glide.with(context)
            .load(assetSrc)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(frameImageView)

        // Сразу запускаем анимацию рамки
        applyFrameAnimation(context, frameImageView, frameClassOrId, containerRef)
    }

    // ⚡ ПРИМЕНЕНИЕ АНИМАЦИИ РАМКИ
    fun applyFrameAnimation(
        context: Context,
        frameImageView: ImageView?,
        frameClassOrId: String?,
        containerView: View? = null
    ) {
        if (frameImageView == null) return
        // Falls back to the image itself when there is no container or parent, so containerRef is
        // never null below.
        val containerRef = containerView ?: (frameImageView.parent as? View) ?: frameImageView

        // Clearing both views first means a repeat call replaces the old animation instead of
        // leaving it running on either view.
        frameImageView.clearAnimation()
        containerRef.clearAnimation()

        val animType = getFrameAnimationType(context, frameClassOrId)
        // Only pulse, spin and shake have animations; "hue_rotate" and any other kind fall into
        // the else branch, which leaves both views still.
        when (animType) {
            "pulse" -> {
                // Плавное увеличение/уменьшение (1.0 -> 1.07 -> 1.0)
                val pulse = android.view.animation.ScaleAnimation(
                    1.0f, 1.07f, 1.0f, 1.07f,
                    android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                    android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f
                ).apply {
                    // Each half-cycle takes 1 s and REVERSE plays it back, so one full
                    // grow-and-shrink takes 2 s.
                    duration = 1000
                    repeatCount = android.view.animation.Animation.INFINITE
                    repeatMode = android.view.animation.Animation.REVERSE
                    interpolator = android.view.animation.LinearInterpolator()
                }
                containerRef.startAnimation(pulse)
            }
            "spin" -> {
                // Медленное бесконечное вращение
                val spin = android.view.animation.RotateAnimation(
                    0f, 360f,
                    android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                    android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f
                ).apply {
                    // One full turn takes 6 s; with the default RESTART mode it keeps turning the
                    // same way.
                    duration = 6000
                    repeatCount = android.view.animation.Animation.INFINITE
                    interpolator = android.view.animation.LinearInterpolator()
                }
                containerRef.startAnimation(spin)
            }
            "shake" -> {
                // Быстрое покачивание (+-3 градуса)
                val shake = android.view.animation.RotateAnimation(
                    -3f, 3f,
                    android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                    android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f
                ).apply {
                    // Each swing takes 150 ms and REVERSE swings it back, so one full wobble takes
                    // 300 ms.
                    duration = 150
                    repeatCount = android.view.animation.Animation.INFINITE
                    repeatMode = android.view.animation.Animation.REVERSE
                    interpolator = android.view.animation.LinearInterpolator()
                }
                containerRef.startAnimation(shake)
            }
            else -> {
                frameImageView.clearAnimation()
                containerRef.clearAnimation()
            }
        }
    }

    fun applyBackground(context: Context, backgroundImageView: ImageView?, bgClassOrId: String?) {
        if (backgroundImageView == null) return
        val source = getAssetSource(context, bgClassOrId, "background")
        // A null or blank source falls back to the same fixed default background URL that
        // getAssetSource uses for empty references.
        val assetSrc = if (source == null || (source is String && source.isBlank())) "https://store-assets.example/top.jpg" else source

        // Unlike frames, a background is never hidden; centerCrop fills the view and crops
        // whatever overflows.
        backgroundImageView.visibility = View.VISIBLE
        Glide.with(context)
            .load(assetSrc)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(backgroundImageView)
    }
}
