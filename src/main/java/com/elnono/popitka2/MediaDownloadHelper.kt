/*
 * Hands image and audio downloads to the system DownloadManager, which saves them to the shared
 * Pictures or Music folder and shows a notification when done. Each function rejects a null or
 * blank input with a toast. It then turns the input into a URL through NetworkConfigManager, picks
 * a file name and builds a request. Finally it enqueues the request and reports the start or any
 * failure through toasts. The object keeps no state, and enqueue returns once the request is
 * queued, not when the file arrives.
 */
package com.elnono.popitka2

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast

object MediaDownloadHelper {

    /**
     * Скачивание изображения через Android DownloadManager.
     * Данные автоматически сохраняются во внешнюю общую папку Pictures.
     */
    fun downloadImage(context: Context, rawUrl: String?, postTitle: String = "Dragonfly_Image") {
        if (rawUrl.isNullOrBlank()) {
            Toast.makeText(context, "Ссылка на изображение отсутствует", Toast.LENGTH_SHORT).show()
            return
        }

        try {

            val safeImageUrl = NetworkConfigManager.getSafeImageUrl(rawUrl, "")

            // A blank result from getSafeImageUrl counts as an unusable address, so nothing is
            // queued.
            if (safeImageUrl.isBlank()) {
                Toast.makeText(context, "Некорректный адрес файла", Toast.LENGTH_SHORT).show()
                return
            }

            val uri = Uri.parse(safeImageUrl)

            // Определяем расширение файла по оригиналу
            val urlLastSegment = uri.lastPathSegment
            // For "photo.png" this gives "png". A segment without a dot gives "" (the default of
            // substringAfterLast), and a null segment gives "jpg".
            val extension = urlLastSegment?.substringAfterLast('.', "") ?: "jpg"
            // Falls back to "jpg" on an empty or overlong extension, for example "backup123" from
            // "file.backup123", which has nine characters.
            val finalExtension = if (extension.isNotBlank() && extension.length <= 5) extension else "jpg"
            // The millisecond timestamp keeps names apart for calls made in different
            // milliseconds.
            val mediaFileName = "dragonfly_${System.currentTimeMillis()}.${finalExtension}"
            val request = DownloadManager.Request(uri).apply {
                setTitle(postTitle)
                setDescription("Сохранение фотографии сети «Стрекоза»")

                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, mediaFileName)

                // Allows the download on metered and roaming connections alike.
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }

            // The safe cast yields null instead of throwing when the service is missing.
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            if (dm != null) {
                dm.enqueue(request)
                Toast.makeText(context, "💾 Загрузка фото начата (папка Pictures)", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "Служба загрузки недоступна", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Any exception from parsing or building the request ends here as a toast, so the
            // caller never sees it.
            Toast.makeText(context, "Ошибка скачивания: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Скачивание аудиофайла трека через Android DownloadManager.
     * Данные автоматически сохраняются во внешнюю общую папку Music.
     */
    fun downloadAudio(context: Context, filePath: String?, title: String, artist: String) {
        if (filePath.isNullOrBlank()) {
            Toast.makeText(context, "Ссылка на аудиозапись отсутствует", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            val safeMediaUrl=NetworkConfigManager.getStreamUrl(filePath)
            // Always names the file .mp3 and swaps any of \ / : * ? " < > | for "_", so " Foo "
            // and "A/B" give "Foo - A_B.mp3".
            val safeTitle = "${artist.trim()} - ${title.trim()}.mp3".replace(Regex("[\\\\/:*?\"<>|]"), "_")
            val uri = Uri.parse(safeMediaUrl)

            val request = DownloadManager.Request(uri).apply {
                // The notification title uses the untrimmed names, unlike the file name.
                setTitle("$artist — $title")
                setDescription("Сохранение трека WMP 9.0 сети «Стрекоза»")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, safeTitle)

                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }

            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            if (dm != null) {
                dm.enqueue(request)
                Toast.makeText(context, "💾 Загрузка трека начата (папка Music)", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "Служба загрузки недоступна", Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            Toast.makeText(context, "Ошибка скачивания трека: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
