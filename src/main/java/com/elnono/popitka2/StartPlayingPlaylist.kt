package com.elnono.popitka2

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat

// Функция запускает музыку
suspend fun startPlayingPlaylist(
    context: Context,
    postAudioTracks: List<AudioTrackDto>,
    index: Int
) {
    //  Подготовка данных: сохранение плейлиста в локальную БД
    try {
        // The playlist is written to the database first so the service can read every track by
        // index.
        val dbHelper = AudioDatabaseHelper(context)
 // Записываем весь список в БД, чтобы Сервис мог прочитать треки
        dbHelper.saveCurrentPlaylist(postAudioTracks, index)
 // Создаем объект Intent, который служит инструкцией для Андроид
        val intent = Intent(context, AudioPlayerService::class.java).apply {
 // Задаем кастомный Action, по которому Сервис поймет, что нужно начать воспроизведение
            action = AudioPlayerService.ACTION_PLAY_PLAYLIST
            // The same index is both saved with the playlist and passed here for the service to
            // start from.
            putExtra(AudioPlayerService.EXTRA_START_INDEX, index)
        }
        // Попытка запуска:
        try {
            // Для Android 8.0 и новее — запуск как foreground-service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8.0 and newer a background app may not start a plain service, so the
                // foreground variant is used.
                ContextCompat.startForegroundService(context, intent)
            } else { // Для более старых версий — обычный запуск
                // Any start failure, and any database failure above, is swallowed silently, so the
                // caller gets no signal that playback did not begin.
                context.startService(intent)
            }
        } catch (e: Exception) {

        }
    } catch (e: Exception) {

    }
}
