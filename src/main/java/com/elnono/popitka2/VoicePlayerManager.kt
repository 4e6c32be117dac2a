/*
 * Plays an encrypted voice clip: it downloads the bytes on an IO thread, decrypts them into a
 * cached file, then plays that file with one shared MediaPlayer and reports progress every 100 ms.
 * The coroutine resumes on the activity's main thread, so the player, the progress runnable and
 * the tap counter are only touched there. stopVoice clears all of this shared state, and each new
 * tap calls it before starting.
 */
package com.elnono.popitka2

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

object VoicePlayerManager {
    private var mediaPlayer: MediaPlayer? = null
    private var progressRunnable: Runnable? = null
    private val progressHandler = Handler(Looper.getMainLooper())
    var currentlyPlayingFileId: String? = null
    // Counts taps; only the latest one may start a player once its download ends.
    private var latestRequest = 0

    fun playVoice(
        context: Context,
        fileId: String,
        keyB64: String,
        ivB64: String,
        onProgress: (Int, Int) -> Unit, // (currentPosition, totalDuration)
        onComplete: () -> Unit
    ) {
        stopVoice() // Останавливаем предыдущее, если играло
        // Taken before the download, so a result that arrives after a newer tap can be recognised
        // as stale.
        val tapNumber = ++latestRequest

        // Without an AppCompatActivity nothing plays and neither callback is invoked.
        val activity = context as? AppCompatActivity ?: return
        activity.lifecycleScope.launch {
            val tempDecryptedFile = withContext(Dispatchers.IO) {
                try {
                    // The decrypted clip is cached per fileId, e.g. "abc" becomes voice_abc.m4a,
                    // so a replay skips both the download and the decryption.
                    val audioFile = File(context.cacheDir, "voice_$fileId.m4a")
                    if (audioFile.exists()) return@withContext audioFile

                    val request = Request.Builder().url(NetworkConfigManager.BASE_URL + "chat_media/" + fileId).build()
                    val response = NetworkConfigManager.okHttpClient.newCall(request).execute()
                    // A missing body, a network error or a decryption exception all yield null,
                    // which reaches the final branch and calls onComplete.
                    val encryptedBytes = response.body?.bytes() ?: return@withContext null

                    val decrypted = DragonflyCryptoEngine.decryptMediaBytes(encryptedBytes, keyB64, ivB64)
                    audioFile.outputStream().use { it.write(decrypted) }
                    audioFile
                } catch (e: Exception) { null }
            }

            // A later tap while this clip downloaded wins; this one only resets its row.
            if (tapNumber != latestRequest) {
                onComplete()
            } else if (tempDecryptedFile != null && tempDecryptedFile.exists()) {
                try {
                    // Kept before prepare, so a player that fails to prepare is released below.
                    MediaPlayer().also { mediaPlayer = it }.apply {
                        setDataSource(tempDecryptedFile.absolutePath)
                        prepare()
                        start()
                        // Set only after start succeeds, so callers reading it see an id only for
                        // a clip that is really playing.
                        currentlyPlayingFileId = fileId

                        setOnCompletionListener {
                            stopVoice()
                            onComplete()
                        }
                    }

                    // Цикл прогресса (обновляем позицию каждые 100мс)
                    progressRunnable = object : Runnable {
                        override fun run() {
                            mediaPlayer?.let { mp ->
                                if (mp.isPlaying) {
                                    onProgress(mp.currentPosition, mp.duration)
                                    // Reposts itself only while playing, so the loop ends once the
                                    // clip is paused or released; e.g. a 3-second clip gives about
                                    // 30 callbacks.
                                    progressHandler.postDelayed(this, 100)
                                }
                            }
                        }
                    }
                    progressHandler.post(progressRunnable!!)

                } catch (e: Exception) {
                    stopVoice()
                    onComplete()
                }
            } else {
                onComplete()
            }
        }
    }

    fun stopVoice() {
        // Callbacks are removed first, so no queued tick runs after the player is gone.
        progressRunnable?.let { progressHandler.removeCallbacks(it) }
        progressRunnable = null
        try {
            // Exceptions from stop or release are swallowed, and the fields below are cleared
            // either way.
            mediaPlayer?.stop()
            mediaPlayer?.release()
        } catch (e: Exception) {}
        mediaPlayer = null
        currentlyPlayingFileId = null
    }
}
