/*
 * Keeps downloaded tracks as files in an app-private folder and records each one as a row in a
 * local database through a helper. A download streams the server file to disk, reports percentage
 * progress, and only then writes a row marked downloaded. Lookups read that row first and then
 * confirm the file is still on disk, and removal deletes both the file and the row. downloadTrack
 * is a suspend function that runs on the IO dispatcher; the other methods run on the caller's
 * thread.
 */
package com.elnono.popitka2

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

class AudioCacheManager(private val context: Context) {
    private val dbHelper = AudioDatabaseHelper(context)

    // Папка для скачанных треков во внутреннем хранилище приложения
    private fun getMusicDir(): File {
        val dir = File(context.filesDir, "dragonfly_music")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    // 1. Проверка, есть ли трек локально
    fun isTrackDownloaded(serverId: Int): Boolean {
        val track = dbHelper.getTrackByServerId(serverId)
        if (track != null && track.isDownloaded) {
            val file = File(track.localFilePath)
            // Дополнительно проверим, что файл не удалён с памяти телефона и не пуст
            return file.exists() && file.length() > 0
        }
        return false
    }

    // 2. Получение локального физического файла трека
    fun getLocalFile(serverId: Int): File? {
        val track = dbHelper.getTrackByServerId(serverId)
        if (track != null && track.isDownloaded) {
            val file = File(track.localFilePath)
            if (file.exists()) return file
        }
        return null
    }

    // 3. Скачивание трека с сервера и кэширование на устройстве
    suspend fun downloadTrack(track: AudioTrackDto, onProgress: (Int) -> Unit): Boolean = withContext(Dispatchers.IO) {
        val fullUrl = NetworkConfigManager.getStreamUrl(track.file_path)

        // Берём расширение файла, по умолчанию .mp3
        val extension = if (track.file_path.contains(".")) {
            // For "music/song.ogg", lastIndexOf finds the final dot and the extension is ".ogg",
            // so track id 42 becomes track_42.ogg.
            track.file_path.substring(track.file_path.lastIndexOf("."))
        } else {
            ".mp3"
        }
        val musicDir = getMusicDir()
        // The name depends only on the id and the extension, so downloading the same track again
        // overwrites the same file.
        val targetFile = File(musicDir, "track_${track.id}$extension")

        val request = Request.Builder().url(fullUrl).build()

        try {
            val response = NetworkConfigManager.okHttpClient.newCall(request).execute()
            if (!response.isSuccessful) { response.close(); return@withContext false }

            val body = response.body ?: return@withContext false
            // OkHttp returns -1 when the length is unknown, and in that case progress is never
            // reported.
            val contentLength = body.contentLength()

            body.byteStream().use { inputStream ->
                FileOutputStream(targetFile).use { outputStream ->
                    val buffer = ByteArray(8192) // Читаем кусками по 8 Кб
                    var totalBytesRead = 0L
                    var bytesRead: Int

                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                        totalBytesRead += bytesRead

                        // Рассчитываем прогресс в процентах
                        if (contentLength > 0) {
                            // Example: 4096 of 8192 bytes gives 4096*100/8192 = 50. Multiplying
                            // first, in Long, keeps the percentage from truncating to 0.
                            // onProgress is called on the IO thread.
                            val progress = (totalBytesRead * 100 / contentLength).toInt()
                            onProgress(progress)
                        }
                    }
                    outputStream.flush()
                }
            }

            // Записываем метаданные трека в локальную базу
            dbHelper.saveOrUpdateTrack(
                LocalTrack(
                    track.id,
                    track.title,
                    track.artist,
                    track.file_path,
                    targetFile.absolutePath,
                    0,
                    true
                )
            )
            return@withContext true
        } catch (e: Exception) {
            // Any exception, including a network failure partway through, makes the method return
            // false instead of throwing; the database row is left as it was.
            if (targetFile.exists()) targetFile.delete() // Удаляем неполный битый файл
            return@withContext false
        }
    }

    // 4. Удаление трека с устройства
    fun removeTrack(serverId: Int) {
        // With no row this does nothing; when there is a row, it is deleted even if its file is
        // already gone.
        val track = dbHelper.getTrackByServerId(serverId)
        if (track != null) {
            val file = File(track.localFilePath)
            if (file.exists()) file.delete()
            dbHelper.deleteTrack(serverId)
        }
    }

    // Получение всех скачанных треков
    fun getAllDownloaded(): List<LocalTrack> {
        return dbHelper.getDownloadedTracks()
    }
}
