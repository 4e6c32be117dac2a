/*
 * Downloads encrypted chat images, decrypts them and keeps the decoded bitmaps in an in-memory LRU
 * cache keyed by file ID. A cache hit returns at once; otherwise the file is fetched from the
 * chat_media path on the IO dispatcher, decrypted with the given Base64 key and IV, and decoded.
 * Any failure yields null.
 */
package com.elnono.popitka2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

object MediaCacheManager {
    // Размер кэша в КБ: восьмая часть доступной памяти
    private val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
    private val cacheSize = maxMemory / 8

    val memoryCache = object : android.util.LruCache<String, Bitmap>(cacheSize) {
        // Sizes are counted in KB to match cacheSize, so a 1000×1000 ARGB_8888 bitmap of 4,000,000
        // bytes counts as 3906.
        override fun sizeOf(key: String, bitmap: Bitmap): Int = bitmap.byteCount / 1024
    }

    suspend fun getDecryptedImage(fileId: String, keyB64: String, ivB64: String): Bitmap? {
        // 1. Проверяем кэш
        memoryCache.get(fileId)?.let { return it }

        return withContext(Dispatchers.IO) {
            try {
                val baseUrl = NetworkConfigManager.BASE_URL
                val url = "${baseUrl}chat_media/$fileId"

                val request = Request.Builder().url(url).build()
                val response = NetworkConfigManager.okHttpClient.newCall(request).execute()

                if (response.isSuccessful) {
                    val encryptedBytes = response.body?.bytes() ?: return@withContext null

                    // Расшифровываем содержимое файла
                    val decryptedBytes = DragonflyCryptoEngine.decryptMediaBytes(encryptedBytes, keyB64, ivB64)

                    // decodeByteArray gives null for undecodable data, and such a result is
                    // returned without being cached.
                    val bitmap = BitmapFactory.decodeByteArray(decryptedBytes, 0, decryptedBytes.size)

                    // 2. Сохраняем через стандартный put()
                    bitmap?.let { memoryCache.put(fileId, it) }
                    return@withContext bitmap
                }
                // A refused fetch still gives its connection back.
                response.close()
            } catch (e: Exception) {
                // При любой ошибке возвращаем null
            }
            null
        }
    }
}
