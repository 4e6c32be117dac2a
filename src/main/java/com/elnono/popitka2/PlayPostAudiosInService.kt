/*
 * Starts playback of a post's tracks in the background player. The playlist and start index are
 * saved to the local audio database first, then AudioPlayerService is started with the
 * play-playlist action and the start index. Any failure is shown as a short toast.
 */
package com.elnono.popitka2

import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun playPostAudiosInService(context: Context, tracks: List<AudioTrackDto>, startIndex: Int) {
    try {
        val dbHelper = AudioDatabaseHelper(context)
        dbHelper.saveCurrentPlaylist(tracks, startIndex)

        // The playlist is stored in the database; the service only gets the start index
        val intent = Intent(context, AudioPlayerService::class.java).apply {
            action = AudioPlayerService.ACTION_PLAY_PLAYLIST
            putExtra(AudioPlayerService.EXTRA_START_INDEX, startIndex)
        }

        // On API 26+ a service started this way must be a foreground service, and the service has
        // to call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.startService(intent)
        }
    } catch (e: Exception) {
        // Toasts must be shown on the main thread, and this function may be running on another
        // dispatcher.
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "Ошибка запуска плеера: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
