/*
 * Keeps one lazily built ExoPlayer for the whole process, streaming tracks through the shared
 * OkHttp client and remembering which TrackDto is loaded. playTrack pauses or resumes when given
 * the loaded track's id and otherwise swaps in a new media item, while stop drops the item and
 * pushes an empty state to listeners. Registered PlaybackListeners get track, playing-state and
 * progress callbacks. The player's own listener starts a 250 ms progress ticker on the main-thread
 * scope while playing and cancels it otherwise. Until getPlayer has run, pause, seekTo and the
 * getters do nothing or return zero.
 */
package com.elnono.popitka2

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object FeedAudioPlayerManager {

    /**
     * Null until getPlayer first runs, then built once and kept for the process.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Only playTrack sets it and stop clears it; playTrack compares its id to choose between
     * toggling and loading.
     */
    var currentTrack: TrackDto? = null
        private set

    /**
     * A set, so adding the same listener twice registers it only once.
     */
    private val listeners = mutableSetOf<PlaybackListener>()
    /**
     * Holds the running progress loop; each start cancels the previous one, so at most one ticker
     * runs.
     */
    private var progressJob: Job? = null
    /**
     * The Main dispatcher keeps ticker callbacks on the main thread, and SupervisorJob stops one
     * failed ticker from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    interface PlaybackListener {
        fun onTrackChanged(track: TrackDto?)
        fun onIsPlayingChanged(isPlaying: Boolean)
        fun onProgressUpdate(currentPositionMs: Long, durationMs: Long)
    }

    fun getPlayer(context: Context): ExoPlayer {
        if (exoPlayer == null) {
            // The application context keeps the singleton from holding an Activity.
            val appContext = context.applicationContext
            val mediaSourceFactory = DefaultMediaSourceFactory(
                OkHttpDataSource.Factory(NetworkConfigManager.okHttpClient)
            )

            exoPlayer = ExoPlayer.Builder(appContext)
                .setMediaSourceFactory(mediaSourceFactory)
                .build()
                .apply {
                    addListener(object : Player.Listener {
                        override fun onIsPlayingChanged(isPlaying: Boolean) {
                            notifyIsPlaying(isPlaying)
                            // Any change to not playing, whether pause, buffering or end, stops
                            // the ticker, so listeners see progress freeze.
                            if (isPlaying) {
                                startProgressTicker()
                            } else {
                                stopProgressTicker()
                            }
                        }

                        override fun onPlaybackStateChanged(playbackState: Int) {
                            // The ended item is rewound and paused rather than cleared, so
                            // currentTrack stays set and a later playTrack with the same id
                            // restarts from 0. Duration is clamped because it is negative while
                            // unknown.
                            if (playbackState == Player.STATE_ENDED) {
                                // Seek to start and pause on completion
                                this@apply.seekTo(0)
                                this@apply.pause()
                                notifyProgress(0L, this@apply.duration.coerceAtLeast(0L))
                            }
                        }
                    })
                }
        }
        return exoPlayer!!
    }

    fun playTrack(context: Context, track: TrackDto) {
        val player = getPlayer(context)
        val currentId = currentTrack?.id

        // Example: with track 5 loaded and playing, playTrack(5) pauses it; called again, it
        // resumes. STATE_IDLE, as after a playback error, needs prepare before play.
        if (currentId == track.id) {
            // Same track: toggle play/pause
            if (player.isPlaying) {
                player.pause()
            } else {
                if (player.playbackState == Player.STATE_IDLE) {
                    player.prepare()
                }
                player.play()
            }
        } else {
            // New track: load and start playback
            currentTrack = track
            // Listeners hear of the new track before loading starts; the playing state follows
            // later through the player listener.
            notifyTrackChanged(track)

            val streamUrl = NetworkConfigManager.getStreamUrl(track.file_path)
            val mediaItem = MediaItem.Builder()
                .setMediaId(track.id.toString())
                .setUri(streamUrl)
                .build()

            // setMediaItem replaces the previous item, so only one track is ever queued.
            player.setMediaItem(mediaItem)
            player.prepare()
            player.play()
        }
    }

    fun pause() {
        exoPlayer?.pause()
    }

    fun stop() {
        // Unlike pause, this drops the media item and currentTrack, so the next playTrack loads a
        // track afresh, whatever its id.
        exoPlayer?.stop()
        exoPlayer?.clearMediaItems()
        currentTrack = null
        stopProgressTicker()
        notifyTrackChanged(null)
        notifyIsPlaying(false)
        notifyProgress(0L, 0L)
    }

    fun seekTo(positionMs: Long) {
        exoPlayer?.seekTo(positionMs)
    }

    fun isTrackPlaying(trackId: Int): Boolean {
        // A paused current track returns false here while isCurrentTrack still returns true.
        return currentTrack?.id == trackId && exoPlayer?.isPlaying == true
    }

    fun isCurrentTrack(trackId: Int): Boolean {
        return currentTrack?.id == trackId
    }

    fun getCurrentPosition(): Long {
        return exoPlayer?.currentPosition ?: 0L
    }

    fun getDuration(): Long {
        val d = exoPlayer?.duration ?: 0L
        // The player reports a negative duration until it is known; this is turned into 0.
        return if (d < 0L) 0L else d
    }

    fun addListener(listener: PlaybackListener) {
        listeners.add(listener)
        // Send initial sync events
        listener.onTrackChanged(currentTrack)
        listener.onIsPlayingChanged(exoPlayer?.isPlaying == true)
        listener.onProgressUpdate(getCurrentPosition(), getDuration())
    }

    fun removeListener(listener: PlaybackListener) {
        listeners.remove(listener)
    }

    private fun notifyTrackChanged(track: TrackDto?) {
        listeners.forEach { it.onTrackChanged(track) }
    }

    private fun notifyIsPlaying(isPlaying: Boolean) {
        listeners.forEach { it.onIsPlayingChanged(isPlaying) }
    }

    private fun notifyProgress(curMs: Long, durMs: Long) {
        listeners.forEach { it.onProgressUpdate(curMs, durMs) }
    }

    private fun startProgressTicker() {
        progressJob?.cancel()
        progressJob = scope.launch {
            // Loops until cancelled, sending four progress updates a second.
            while (isActive) {
                notifyProgress(getCurrentPosition(), getDuration())
                delay(250L)
            }
        }
    }

    private fun stopProgressTicker() {
        progressJob?.cancel()
        progressJob = null
    }

    fun formatTime(ms: Long): String {
        // Example: 125400 ms gives 125 s, then 2 min and 5 s, so "02:05". Minutes are not capped,
        // so 3600000 ms gives "60:00".
        if (ms <= 0) return "00:00"
        val sec = ms / 1000
        val min = sec / 60
        val remSec = sec % 60
        return String.format(Locale.US, "%02d:%02d", min, remSec)
    }
}
