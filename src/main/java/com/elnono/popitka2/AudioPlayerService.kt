/*
 * Runs audio playback as a foreground service: an ExoPlayer wrapped in a MediaSession plays either
 * a local queue of tracks or a one-item radio broadcast whose track, position and pause state
 * follow server messages. Queue operations keep currentPlaylist, originalPlaylist,
 * currentTrackIndex and the player's media items in step by index, use isUpdatingPlaylist to hide
 * their own transitions from the player listener, and save the queue to the database on the IO
 * dispatcher. Each track or state change calls updateMediaNotification, which loads a cover,
 * paints a 1024-pixel retro player-window poster on a background coroutine and posts a colourised
 * media notification that keeps the service in the foreground. Bound clients reach the instance
 * through LocalBinder and observe it through the callback properties, while notification buttons
 * come back as intents to onStartCommand.
 */
package com.elnono.popitka2

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.text.TextPaint
import android.text.TextUtils
import android.util.LruCache
import androidx.annotation.OptIn
import androidx.core.app.NotificationCompat
import androidx.core.graphics.toColorInt
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaStyleNotificationHelper
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Must be started or bound before use. onCreate builds the database helper, the notification
 * channel and the player, then restores the saved queue, so a client can find a queue already
 * loaded but not playing.
 */
class AudioPlayerService : Service() {

    /**
     * Returned from onBind; an in-process client calls getService to reach this instance directly
     * and then sets the callback properties below.
     */
    inner class LocalBinder : Binder() {
        fun getService(): AudioPlayerService = this@AudioPlayerService
    }

    private val binder = LocalBinder()
    /**
     * Null before initPlayer and after onDestroy; uses go through ?. or an early return, apart
     * from MediaSession.Builder right after the player is built.
     */
    internal var exoPlayer: ExoPlayer? = null
    private var mediaSession: MediaSession? = null

    /**
     * Main-dispatcher scope with a SupervisorJob, so one failing child coroutine does not cancel
     * its siblings. Blocking work switches to Dispatchers.IO and returns with withContext(Main)
     * before touching playlist state. Cancelled in onDestroy.
     */
    internal val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The pending server batch request for catalog shuffle; cancelled when a new playlist or a
     * shuffle toggle starts, so a late batch cannot overwrite a newer queue.
     */
    private var serverShuffleJob: Job? = null

    /**
     * Last rendered poster and its JPEG bytes, kept so updateMediaNotification can repost the
     * notification for the same track without painting again.
     */
    internal var currentArtworkBitmap: Bitmap? = null
    internal var currentArtworkBytes: ByteArray? = null
    /**
     * The running render coroutine; a new render cancels it. lastRenderedTrackId is the track id
     * that the cached poster was started for and is compared with the current track to decide on
     * reuse.
     */
    private var artworkRenderJob: Job? = null
    private var lastRenderedTrackId: Int? = null

    /**
     * LruCache with the default sizeOf counts entries, so at most 16 decoded covers, keyed by
     * track id, are held; loadTrackCover treats recycled entries as misses.
     */
    private val coverCache = object : LruCache<Int, Bitmap>(16) {}

    /**
     * True only in catalog shuffle, where the tail of the queue is refilled from random server
     * batches; isFetchingMoreShuffle stops a second refill while one is running.
     */
    internal var isServerShuffleMode = false
    private var isFetchingMoreShuffle = false
    internal lateinit var dbHelper: AudioDatabaseHelper
    /**
     * Set while the service itself edits the player's items; onMediaItemTransition returns early
     * while it is true, so those edits do not overwrite currentTrackIndex. Each setter clears it
     * through a coroutine launched on Main rather than inline.
     */
    internal var isUpdatingPlaylist = false

    /**
     * Radio state, writable only inside the service: set by startRadioMode and syncRadioBroadcast,
     * reset by stopRadioMode, while setPlaylist clears only the flag. radioCommunityId is -1 when
     * no community is selected, and buildSystemMediaNotification checks that value before opening
     * the community screen.
     */
    var isRadioBroadcastMode = false
        private set
    var radioCommunityId: Int = -1
        private set
    var radioStationName: String = "Стрекоза FM"
        private set
    var radioListenersCount: Int = 0
        private set

    /**
     * The latest state pushed by the radio connection, kept for clients to read; null outside
     * radio mode.
     */
    var currentRadioState: RadioStateDto? = null
        private set

    /**
     * Track ids whose real length was already sent to the server in this radio session, so the
     * READY handler reports each id once; cleared when radio starts or stops.
     */
    private val reportedTrackDurations = mutableSetOf<Int>()
    /**
     * Server-side index of the current broadcast item, sent back through sendTrackEnded when the
     * player reaches the end of it.
     */
    var radioServerIndex: Int = 0
        private set

    /**
     * Connection to the radio server; replaced in startRadioMode, and disconnected and nulled in
     * stopRadioMode, setPlaylist and onDestroy.
     */
    var radioManager: DragonflyRadioManager? = null
        private set

    /**
     * Separate MediaPlayer for spoken radio clips played over the music; a new clip releases the
     * previous one, so only one plays at a time.
     */
    private var voicePlayer: MediaPlayer? = null

    /**
     * The queue in play order, index-aligned with the player's media items; currentTrackIndex
     * points into it or is -1 when it is empty. originalPlaylist holds the order that
     * toggleShuffle restores when shuffle is turned off.
     */
    val currentPlaylist = mutableListOf<AudioTrackDto>()
    internal val originalPlaylist = mutableListOf<AudioTrackDto>()
    var currentTrackIndex = -1
        private set

    /**
     * Shuffle is done by reordering currentPlaylist and the player's items while the player's own
     * shuffle mode stays off, so a list index and a player index name the same item.
     * isCatalogQueue records whether the last setPlaylist came from the catalog, which selects
     * server shuffle.
     */
    var isShuffleEnabled = false
        private set
    var isCatalogQueue = false
        private set
    /**
     * The chosen repeat mode; copied onto the player by toggleRepeat and setPlaylist, while radio
     * mode keeps the player itself at repeat off.
     */
    var repeatMode: RepeatMode = RepeatMode.OFF
        private set

    /**
     * Client callbacks: play state, the current track with its playing flag, and the queue with
     * its current index. onQueueChanged receives the live currentPlaylist, not a copy.
     */
    var onPlaybackStateChanged: ((Boolean) -> Unit)? = null
    var onTrackChanged: ((AudioTrackDto?, Boolean) -> Unit)? = null
    var onQueueChanged: ((List<AudioTrackDto>, Int) -> Unit)? = null

    /**
     * onRadioTrackEnded gets the server index when the player ends a broadcast item,
     * onRadioDurationDiscovered gets a track id and its measured length in seconds, and
     * radioEventListener receives every radio event after the service has handled it.
     */
    var onRadioTrackEnded: ((Int) -> Unit)? = null
    var onRadioDurationDiscovered: ((Int, Double) -> Unit)? = null
    var radioEventListener: DragonflyRadioManager.RadioEventListener? = null

    /**
     * The same NOTIFICATION_ID is used for startForeground, notify and cancel, so the single
     * notification is replaced in place rather than stacked.
     */
    private val CHANNEL_PLAYER_ID = "Dragonfly_WMP_XP_Native_Media_Channel_v9"
    private val NOTIFICATION_ID = 101
    /**
     * Colour given to the notification; replaced by each rendered poster's accent colour.
     */
    internal var currentAccentColor = "#0053E2".toColorInt()

    /**
     * Intent actions handled by onStartCommand; the notification buttons send them back to this
     * service. EXTRA_START_INDEX travels with ACTION_PLAY_PLAYLIST.
     */
    companion object {
        const val ACTION_PLAY_PLAYLIST = "com.elnono.popitka2.ACTION_PLAY_PLAYLIST"
        const val EXTRA_START_INDEX = "extra_start_index"
        const val ACTION_PLAY_PAUSE = "com.elnono.popitka2.ACTION_PLAY_PAUSE"
        const val ACTION_NEXT = "com.elnono.popitka2.ACTION_NEXT"
        const val ACTION_PREV = "com.elnono.popitka2.ACTION_PREV"
        const val ACTION_CLOSE = "com.elnono.popitka2.ACTION_CLOSE"
        const val ACTION_STOP_RADIO = "com.elnono.popitka2.ACTION_STOP_RADIO"

        // Side of the square poster in pixels; the fixed coordinates in
        // generateXpTypoPosterArtwork are laid out for a side of 1024.
        private const val ART_SIDE = 1024f
    }

    enum class RepeatMode { OFF, ALL, ONE }

    /**
     * Always the same binder, so every bound client gets this one instance.
     */
    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * dbHelper must exist before restoreSavedQueue reads from it, the player before it receives
     * the restored items, and the channel before any notification is posted.
     */
    override fun onCreate() {
        super.onCreate()
        dbHelper = AudioDatabaseHelper(this)
        createNotificationChannel()
        initPlayer()
        restoreSavedQueue()
    }

    /**
     * Decodes image bytes at a power-of-two reduction near the requested size. The first pass
     * reads only the dimensions; the loop doubles the sample while both halved sides divided by it
     * stay at least the requested size. Example: a 3000×3000 image at 640×640 has halves of 1500;
     * 1500/1 and 1500/2 are at least 640 but 1500/4 is 375, so the sample is 4 and the result is
     * 750×750. Unreadable bytes or any exception give null.
     */
    private fun decodeSampledBitmapFromBytes(bytes: ByteArray, reqWidth: Int, reqHeight: Int): Bitmap? {
        return try {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

            val origHeight = options.outHeight
            val origWidth = options.outWidth
            // Zero or negative bounds mean the bytes did not decode as an image, so the second,
            // full decode is skipped.
            if (origHeight <= 0 || origWidth <= 0) return null

            var sample = 1

            if (origHeight > reqHeight || origWidth > reqWidth) {
                val halfHeight = origHeight / 2
                val halfWidth = origWidth / 2
                while ((halfHeight / sample) >= reqHeight && (halfWidth / sample) >= reqWidth) {
                    sample *= 2
                }
            }
            options.inSampleSize = sample
            options.inJustDecodeBounds = false
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } catch (_: Exception) { null }
    }

    /**
     * Finds a cover in three steps: the in-memory cache, the picture embedded in a downloaded
     * copy, then the server's cover endpoint; each hit is decoded to about 640 pixels and cached
     * by track id. It blocks on disk and network, so it runs from the IO render coroutine. When
     * every step fails it returns null and the poster shows a drawn disc instead.
     */
    private fun loadTrackCover(track: AudioTrackDto): Bitmap? {
        // A recycled bitmap cannot be drawn, so such an entry counts as a miss and the cover is
        // loaded again.
        coverCache.get(track.id)?.let { if (!it.isRecycled) return it }

        // Prefer the picture embedded in a downloaded copy of the track
        try {
            // The downloaded copy is looked for as track_<id>.mp3 inside the dragonfly_music
            // folder of the app's private files; a missing or empty file skips to the network
            // step.
            val audioDir = File(filesDir, "dragonfly_music")
            val localFile = File(audioDir, "track_${track.id}.mp3")
            if (localFile.exists() && localFile.length() > 0) {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(localFile.absolutePath)
                    // embeddedPicture is null when the file carries no image; a picture that is
                    // empty or fails to decode also falls through to the network step.
                    retriever.embeddedPicture?.let { bytes ->
                        if (bytes.isNotEmpty()) {
                            decodeSampledBitmapFromBytes(bytes, 640, 640)?.let { bmp ->
                                coverCache.put(track.id, bmp)
                                return bmp
                            }
                        }
                    }
                } catch (_: Exception) {
                } finally {
                    // Runs on every path, including the early return with a bitmap, because
                    // finally completes before the return leaves the method.
                    try {
                        retriever.release()
                    } catch (_: Exception) {
                    }
                }
            }
        } catch (_: Exception) {
        }

        // Network fallback: any exception, a non-success status or an empty body gives null.
        return try {
            val coverImageUrl = "${NetworkConfigManager.BASE_URL}api/audio/cover/${track.id}"
            // Sent through the shared OkHttp client, so its configuration applies; the request
            // adds an Origin header and a browser-style User-Agent.
            val request = Request.Builder()
                .url(coverImageUrl)
                .header("Origin", NetworkConfigManager.ORIGIN_HEADER_URL)
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 14; Dragonfly) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
                )
                .build()

            // execute blocks until the response arrives; use closes the response on every path,
            // including the early returns inside the block.
            NetworkConfigManager.okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val bytes = response.body?.bytes()
                if (bytes == null || bytes.isEmpty()) return null
                decodeSampledBitmapFromBytes(bytes, 640, 640)?.also { bmp ->
                    coverCache.put(track.id, bmp)
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Greedy word wrap by measured width. Returns the lines, or null once more than maxLines are
     * needed, which fitTextBlock reads as a signal to try a smaller size. Text that is blank after
     * trimming yields one empty line, and line breaks become spaces first, so wrapping depends
     * only on width.
     */
    private fun wrapText(
        text: String,
        paint: Paint,
        maxWidth: Float,
        maxLines: Int
    ): List<String>? {
        val cleaned = text
            .replace('\n', ' ')
            .replace('\r', ' ')
            .trim()

        if (cleaned.isEmpty()) return listOf("")

        val words = cleaned.split(' ').filter { it.isNotEmpty() }
        val lines = mutableListOf<String>()
        var current = ""

        for (word in words) {
            val test = if (current.isEmpty()) word else "$current $word"

            if (paint.measureText(test) <= maxWidth) {
                current = test
                continue
            }

            if (current.isNotEmpty()) {
                lines += current
                // Checked after each added line so a long text stops early instead of wrapping
                // fully at a size already known to be too large.
                if (lines.size > maxLines) return null
            }

            var rest = word

            // Words wider than a line are hard-broken
            while (paint.measureText(rest) > maxWidth) {
                // breakText returns how many characters fit in maxWidth; the minimum of 1 keeps
                // the loop advancing when not even one character fits, so it always ends.
                val count = paint.breakText(rest, true, maxWidth, null).coerceAtLeast(1)

                lines += rest.substring(0, count)
                rest = rest.substring(count)

                if (lines.size > maxLines) return null
            }

            // The leftover part of a long word, or the whole word, starts the next line and can
            // still take further words.
            current = rest
        }

        if (current.isNotEmpty()) lines += current

        // The final line added after the loop can push the count past maxLines even when every
        // check inside the loop passed, so the count is checked once more here.
        return if (lines.isNotEmpty() && lines.size <= maxLines) lines else null
    }

    /**
     * The fitted result: the lines, the font size chosen and the distance between baselines that
     * drawOutlinedBlock steps by.
     */
    private data class TextBlock(
        val lines: List<String>,
        val textSize: Float,
        val lineHeight: Float
    )

    /**
     * Finds the largest size, from maxSize down in steps of 2, whose wrap fits both maxLines and
     * maxHeight. Example for the title: sizes 124, 122 … 58 are tried, at most 34 wraps; at 94 the
     * line height is 94 × 1.06 = 99.64, so two lines need 199.28 and fit a 202 box. If no size
     * fits, it falls back to minSize with the text cut to maxLines. The paint's textSize is left
     * at the size returned.
     */
    private fun fitTextBlock(
        text: String,
        paint: TextPaint,
        maxWidth: Float,
        maxHeight: Float,
        maxLines: Int,
        maxSize: Float,
        minSize: Float,
        lineHeightMultiplier: Float = 1.06f
    ): TextBlock {
        var size = maxSize

        // Shrink the font until the wrapped text fits the box
        while (size >= minSize) {
            paint.textSize = size

            val wrapped = wrapText(text, paint, maxWidth, maxLines)
            val lineHeight = size * lineHeightMultiplier

            if (wrapped != null && wrapped.size * lineHeight <= maxHeight) {
                return TextBlock(wrapped, size, lineHeight)
            }

            size -= 2f
        }

        /**
         * Fallback wraps with a limit of 64 lines so the overflow can be counted; if even that
         * fails, the raw text is kept as one line and no ellipsis is added.
         */
        paint.textSize = minSize

        val lines = wrapText(text, paint, maxWidth, 64) ?: listOf(text)
        val clipped = lines.take(maxLines).toMutableList()

        /**
         * The ellipsis is appended before ellipsize, so the last kept line ends in one even when
         * it already fits; when it does not fit, ellipsize trims it from the end to maxWidth with
         * its own ellipsis.
         */
        if (lines.size > maxLines && clipped.isNotEmpty()) {
            clipped[clipped.lastIndex] =
                TextUtils.ellipsize(
                    clipped[clipped.lastIndex] + "…",
                    paint,
                    maxWidth,
                    TextUtils.TruncateAt.END
                ).toString()
        }

        return TextBlock(clipped, minSize, minSize * lineHeightMultiplier)
    }

    /**
     * Draws each line centred on centerX twice at the same baseline: first a round-joined stroke
     * strokeRatio × size wide, then a fill with a vertical gradient over the whole block and a
     * soft drop shadow. Because the fill comes second it covers the inner half of the stroke,
     * leaving only an outer rim visible.
     */
    private fun drawOutlinedBlock(
        canvas: Canvas,
        block: TextBlock,
        centerX: Float,
        top: Float,
        typeface: Typeface,
        fillTop: Int,
        fillBottom: Int,
        stroke: Int,
        strokeRatio: Float = 0.17f
    ) {
        if (block.lines.isEmpty()) return

        // Bottom of the block, used as the end of the fill gradient so one gradient spans all
        // lines rather than repeating on each line.
        val bottom = top + block.lineHeight * block.lines.size

        val strokePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = block.textSize
            textAlign = Paint.Align.CENTER
            style = Paint.Style.STROKE
            strokeWidth = block.textSize * strokeRatio
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            color = stroke
            isSubpixelText = true
            isLinearText = true
        }

        val fillPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = block.textSize
            textAlign = Paint.Align.CENTER
            style = Paint.Style.FILL
            isSubpixelText = true
            isLinearText = true
            shader =
                LinearGradient(
                    0f,
                    top,
                    0f,
                    bottom,
                    fillTop,
                    fillBottom,
                    Shader.TileMode.CLAMP
                )
            setShadowLayer(
                block.textSize * 0.10f,
                0f,
                block.textSize * 0.05f,
                "#CC000814".toColorInt()
            )
        }

        // The baseline sits 22% of a line height above the bottom of each line slot: with a line
        // height of 100 and top 430, the first baseline is at 508 and the second at 608.
        block.lines.forEachIndexed { index, line ->
            val y = top + block.lineHeight * (index + 1) - block.lineHeight * 0.22f

            canvas.drawText(line, centerX, y, strokePaint)
            canvas.drawText(line, centerX, y, fillPaint)
        }
    }

    /**
     * Builds a bitmap paint whose colour filter applies saturation first and then contrast around
     * mid-grey 128. For contrast 1.15 the offset is (1 − 1.15) × 128 = −19.2, so a channel value
     * of 200 becomes 200 × 1.15 − 19.2 = 210.8, while 128 stays 128; alpha is untouched. A
     * contrast of exactly 1 skips the second matrix.
     */
    private fun vividPaint(saturation: Float, contrast: Float): Paint {
        val matrix = ColorMatrix()
        matrix.setSaturation(saturation)

        if (contrast != 1f) {
            val translate = (1f - contrast) * 128f
            val contrastMatrix =
                ColorMatrix(
                    floatArrayOf(
                        contrast,
                        0f,
                        0f,
                        0f,
                        translate,
                        0f,
                        contrast,
                        0f,
                        0f,
                        translate,
                        0f,
                        0f,
                        contrast,
                        0f,
                        translate,
                        0f,
                        0f,
                        0f,
                        1f,
                        0f
                    )
                )
            // postConcat places the contrast step after saturation in the combined matrix.
            matrix.postConcat(contrastMatrix)
        }

        return Paint(
            Paint.FILTER_BITMAP_FLAG or
                    Paint.ANTI_ALIAS_FLAG or
                    Paint.DITHER_FLAG
        ).apply {
            colorFilter = ColorMatrixColorFilter(matrix)
        }
    }

    /**
     * Scales the bitmap by the larger of the two ratios so it covers the whole target, centred.
     * The overflow falls outside the target and is hidden only when the caller has clipped the
     * canvas, as the media panel does. Example: a 16×16 bitmap drawn into 928×484 scales by 58 to
     * 928×928 and spills 222 pixels above and below.
     */
    private fun drawBitmapCoverCrop(
        canvas: Canvas,
        source: Bitmap,
        target: RectF,
        paint: Paint
    ) {
        if (source.isRecycled || source.width <= 0 || source.height <= 0) return

        val width = source.width.toFloat()
        val height = source.height.toFloat()
        val scale = maxOf(target.width() / width, target.height() / height)

        val drawWidth = width * scale
        val drawHeight = height * scale
        val left = target.centerX() - drawWidth / 2f
        val top = target.centerY() - drawHeight / 2f

        canvas.drawBitmap(
            source,
            null,
            RectF(left, top, left + drawWidth, top + drawHeight),
            paint
        )
    }

    // Downscaling twice gives a cheap blur
    private fun makeBlurSource(source: Bitmap): Bitmap? {
        // Stretched back over the panel with bitmap filtering, the 16×16 result reads as a blur.
        // The 64×64 intermediate is recycled unless the second scale returned the same object, and
        // the caller recycles the result. Any exception gives null and the panel falls back to a
        // flat fill.
        return try {
            val first =
                Bitmap.createScaledBitmap(source, 64, 64, true)

            val second =
                Bitmap.createScaledBitmap(first, 16, 16, true)

            if (first != second) first.recycle()

            second
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Averages a 12×12 downscale (144 pixels) per channel, then in HSV multiplies saturation by
     * 1.75 within 0.55 to 1 and keeps brightness between 0.42 and 0.82. Example: an average with
     * saturation 0.2 and brightness 0.9 becomes saturation 0.55 and brightness 0.82. A null or
     * recycled bitmap, or any exception, gives the default blue.
     */
    private fun extractAccentColor(source: Bitmap?): Int {
        if (source == null || source.isRecycled) return "#0053E2".toColorInt()

        return try {
            val tiny =
                Bitmap.createScaledBitmap(source, 12, 12, true)

            val pixels =
                IntArray(tiny.width * tiny.height)

            tiny.getPixels(
                pixels,
                0,
                tiny.width,
                0,
                0,
                tiny.width,
                tiny.height
            )

            tiny.recycle()

            // Long sums cannot overflow for any pixel count here; the alpha byte is ignored.
            var red = 0L
            var green = 0L
            var blue = 0L

            pixels.forEach { color ->
                red += (color shr 16) and 0xff
                green += (color shr 8) and 0xff
                blue += color and 0xff
            }

            // Guards the division against an empty pixel array.
            val count =
                pixels.size.coerceAtLeast(1).toLong()

            val avg =
                Color.rgb(
                    (red / count).toInt(),
                    (green / count).toInt(),
                    (blue / count).toInt()
                )

            val hsv = FloatArray(3)

            Color.colorToHSV(avg, hsv)

            // Boost saturation and keep brightness in a readable range
            hsv[1] = min(1f, max(hsv[1] * 1.75f, 0.55f))
            hsv[2] = min(0.82f, max(hsv[2], 0.42f))

            Color.HSVToColor(hsv)
        } catch (_: Exception) {
            "#0053E2".toColorInt()
        }
    }

    /**
     * One rendered poster: the bitmap used as the notification's large icon, its JPEG bytes for
     * the media session metadata, and an accent colour taken from the raw cover rather than from
     * the poster.
     */
    internal data class XpArtwork(
        val bitmap: Bitmap,
        val bytes: ByteArray,
        val accentColor: Int
    )

    /**
     * Paints a 1024×1024 poster styled as an old desktop player window over a landscape. On top of
     * the landscape come a framed window with title bar and buttons, a media panel showing a
     * blurred, tinted copy of the cover or stripes, a small cover thumbnail or disc, artist and
     * title text fitted to their boxes, a seek bar, spectrum bars and status panes. Coordinates
     * are absolute pixels for a side of 1024, and the caption, panel header and status texts
     * depend on radio mode. The result is JPEG-encoded before returning.
     */
    private fun generateXpTypoPosterArtwork(
        track: AudioTrackDto?,
        cover: Bitmap?
    ): XpArtwork {
        val side = ART_SIDE

        val result =
            Bitmap.createBitmap(
                ART_SIDE.toInt(),
                ART_SIDE.toInt(),
                Bitmap.Config.ARGB_8888
            )

        val canvas = Canvas(result)

        /**
         * Only a usable cover counts; a recycled or empty bitmap is treated as no cover, which
         * selects the stripe and disc branches below.
         */
        val source =
            cover
                ?.takeIf {
                    !it.isRecycled &&
                            it.width > 0 &&
                            it.height > 0
                }

        // "Bliss" wallpaper: sky, sun, clouds and two hills
        val skyRect =
            RectF(
                0f,
                0f,
                side,
                side * 0.66f
            )

        /**
         * The sky fills the top 66% of the poster, down to about y 676, fading from deep to light
         * blue.
         */
        canvas.drawRect(
            skyRect,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
                shader =
                    LinearGradient(
                        0f,
                        skyRect.top,
                        0f,
                        skyRect.bottom,
                        "#0A46E6".toColorInt(),
                        "#7FCBFF".toColorInt(),
                        Shader.TileMode.CLAMP
                    )
            }
        )

        /**
         * The sun is a circle of radius about 348 centred at (819.2, 102.4), filled with a white
         * radial fade from alpha 190 to 0, so it reads as a glow cut off by the top edge.
         */
        val sunR = side * 0.34f

        canvas.drawCircle(
            side * 0.80f,
            side * 0.10f,
            sunR,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader =
                    RadialGradient(
                        side * 0.80f,
                        side * 0.10f,
                        sunR,
                        intArrayOf(
                            Color.argb(190, 255, 255, 255),
                            Color.argb(0, 255, 255, 255)
                        ),
                        null,
                        Shader.TileMode.CLAMP
                    )
            }
        )

        /**
         * Three translucent white ovals: the first two overlap to form one cloud on the left and
         * the third sits alone on the right.
         */
        val cloudPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(215, 255, 255, 255)
            }

        canvas.drawOval(
            RectF(
                side * 0.04f,
                side * 0.055f,
                side * 0.30f,
                side * 0.115f
            ),
            cloudPaint
        )
        canvas.drawOval(
            RectF(
                side * 0.12f,
                side * 0.030f,
                side * 0.26f,
                side * 0.095f
            ),
            cloudPaint
        )
        canvas.drawOval(
            RectF(
                side * 0.60f,
                side * 0.020f,
                side * 0.86f,
                side * 0.075f
            ),
            cloudPaint
        )

        /**
         * hillTop only sets where the back hill's gradient starts; the curve itself runs from
         * about y 635 at the left edge to y 573 at the right, and the shape is closed along the
         * bottom of the poster.
         */
        val hillTop = side * 0.50f
        var path =
            Path().apply {
                moveTo(0f, side * 0.62f)

                cubicTo(
                    side * 0.26f,
                    side * 0.48f,
                    side * 0.66f,
                    side * 0.72f,
                    side,
                    side * 0.56f
                )

                lineTo(side, side)
                lineTo(0f, side)
                close()
            }

        canvas.drawPath(
            path,
            Paint(
                Paint.ANTI_ALIAS_FLAG or
                        Paint.DITHER_FLAG
            ).apply {
                shader =
                    LinearGradient(
                        0f,
                        hillTop,
                        0f,
                        side,
                        "#6FE02A".toColorInt(),
                        "#0F6606".toColorInt(),
                        Shader.TileMode.CLAMP
                    )
            }
        )

        /**
         * The front hill reuses the path variable; it is lower, at about y 860 on the left and 799
         * on the right, and darker, and is drawn after the back hill so it overlaps it.
         */
        path =
            Path().apply {
                moveTo(0f, side * 0.84f)

                cubicTo(
                    side * 0.34f,
                    side * 0.74f,
                    side * 0.74f,
                    side * 0.90f,
                    side,
                    side * 0.78f
                )

                lineTo(side, side)
                lineTo(0f, side)
                close()
            }

        canvas.drawPath(
            path,
            Paint(
                Paint.ANTI_ALIAS_FLAG or
                        Paint.DITHER_FLAG
            ).apply {
                shader =
                    LinearGradient(
                        0f,
                        side * 0.72f,
                        0f,
                        side,
                        "#48C317".toColorInt(),
                        "#093F03".toColorInt(),
                        Shader.TileMode.CLAMP
                    )
            }
        )

        // Player window with drop shadow
        canvas.drawRect(
            45f,
            205f,
            997f,
            837f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = "#66000000".toColorInt()
            }
        )

        /**
         * The shadow rectangle drawn just before is this window offset 9 pixels right and down.
         * The border is a raised bevel: white on the top and left edges, dark on the right and
         * bottom.
         */
        val windowOuter =
            RectF(36f, 196f, 988f, 828f)

        canvas.drawRect(
            windowOuter,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = "#ECE9D8".toColorInt()
            }
        )

        val xpLight =
            Paint().apply {
                color = Color.WHITE
                strokeWidth = 3f
            }

        val xpDark =
            Paint().apply {
                color = "#3D3A32".toColorInt()
                strokeWidth = 3f
            }

        canvas.drawLine(
            windowOuter.left,
            windowOuter.top,
            windowOuter.right,
            windowOuter.top,
            xpLight
        )
        canvas.drawLine(
            windowOuter.left,
            windowOuter.top,
            windowOuter.left,
            windowOuter.bottom,
            xpLight
        )
        canvas.drawLine(
            windowOuter.right,
            windowOuter.top,
            windowOuter.right,
            windowOuter.bottom,
            xpDark
        )
        canvas.drawLine(
            windowOuter.left,
            windowOuter.bottom,
            windowOuter.right,
            windowOuter.bottom,
            xpDark
        )

        // Title bar
        canvas.drawRect(
            36f,
            196f,
            988f,
            260f,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
                shader =
                    LinearGradient(
                        0f,
                        196f,
                        0f,
                        260f,
                        "#0053E2".toColorInt(),
                        "#3A87FF".toColorInt(),
                        Shader.TileMode.CLAMP
                    )
            }
        )

        /**
         * Two thin lines give the title bar a light highlight along its top and a dark edge along
         * its bottom.
         */
        canvas.drawLine(
            36f,
            198f,
            988f,
            198f,
            Paint().apply {
                color = "#B8FFFFFF".toColorInt()
                strokeWidth = 3f
            }
        )
        canvas.drawLine(
            36f,
            258f,
            988f,
            258f,
            Paint().apply {
                color = "#99001C55".toColorInt()
                strokeWidth = 3f
            }
        )

        /**
         * The caption depends on the radio flag as it stands when the poster is painted.
         */
        canvas.drawText(
            if (isRadioBroadcastMode)
                "Стрекоза FM — Радиоприёмник"
            else
                "Windows Media Player 9.0",
            60f,
            240f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = 28f
                typeface =
                    Typeface.create(
                        Typeface.SANS_SERIF,
                        Typeface.BOLD
                    )
                isSubpixelText = true
                isLinearText = true

                setShadowLayer(
                    4f,
                    2f,
                    2f,
                    "#B3000000".toColorInt()
                )
            }
        )

        // Minimize, maximize and close buttons
        val buttonPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = "#2E6EE6".toColorInt()
            }

        val symbol =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                strokeWidth = 3.5f
                strokeCap = Paint.Cap.SQUARE
            }

        /**
         * Buttons from right to left: a red close box with an X, a maximise box with an outlined
         * square and a minimise box with a short bar, each 40 wide and 34 high.
         */
        canvas.drawRect(
            930f,
            211f,
            970f,
            245f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = "#E0431F".toColorInt()
            }
        )

        canvas.drawLine(943f, 221f, 957f, 235f, symbol)
        canvas.drawLine(957f, 221f, 943f, 235f, symbol)

        canvas.drawRect(880f, 211f, 920f, 245f, buttonPaint)

        canvas.drawRect(
            892f,
            221f,
            908f,
            235f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                style = Paint.Style.STROKE
                strokeWidth = 3f
            }
        )

        canvas.drawRect(830f, 211f, 870f, 245f, buttonPaint)
        canvas.drawLine(842f, 234f, 858f, 234f, symbol)

        // Sunken (inset) frame paints
        val insetDark =
            Paint().apply {
                color = "#5B5850".toColorInt()
                strokeWidth = 3f
            }

        val insetInner =
            Paint().apply {
                color = "#1C1B18".toColorInt()
                strokeWidth = 2f
            }

        val insetLight =
            Paint().apply {
                color = Color.WHITE
                strokeWidth = 3f
            }

        /**
         * The media panel. Sunken frames reverse the window bevel, dark on top and left and white
         * on right and bottom, using the inset paints above.
         */
        val mediaRect =
            RectF(48f, 272f, 976f, 756f)

        /**
         * Left edge of the text column, just right of the cover thumbnail that ends at x 196.
         */
        val textX = 216f

        /**
         * The clip keeps the cover-crop overflow and the stripes inside the panel; the restore
         * below removes it before the frame lines are drawn along the edges.
         */
        canvas.save()
        canvas.clipRect(mediaRect)

        /**
         * With a cover, the panel shows the blurred cover with boosted colour under a dark blue
         * diagonal overlay of alpha 170 to 215, so the white text stays readable; without one, a
         * blue gradient with faint diagonal stripes.
         */
        if (source != null) {
            val blurSource = makeBlurSource(source)

            if (blurSource != null) {
                drawBitmapCoverCrop(
                    canvas,
                    blurSource,
                    mediaRect,
                    vividPaint(1.85f, 1.15f)
                )
                // The 16×16 blur copy is needed only for this draw, so it is freed straight away.
                blurSource.recycle()
            } else {
                canvas.drawRect(
                    mediaRect,
                    Paint().apply {
                        color =
                            "#0A2A6B".toColorInt()
                    }
                )
            }

            canvas.drawRect(
                mediaRect,
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
                    shader =
                        LinearGradient(
                            mediaRect.left,
                            mediaRect.top,
                            mediaRect.right,
                            mediaRect.bottom,
                            intArrayOf(
                                Color.argb(205, 4, 22, 68),
                                Color.argb(170, 6, 34, 104),
                                Color.argb(215, 2, 12, 40)
                            ),
                            floatArrayOf(
                                0f,
                                0.50f,
                                1f
                            ),
                            Shader.TileMode.CLAMP
                        )
                }
            )
        } else {
            canvas.drawRect(
                mediaRect,
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
                    shader =
                        LinearGradient(
                            mediaRect.left,
                            mediaRect.top,
                            mediaRect.right,
                            mediaRect.bottom,
                            "#0B3AA8".toColorInt(),
                            "#03102C".toColorInt(),
                            Shader.TileMode.CLAMP
                        )
                }
            )

            val stripe =
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.argb(26, 120, 200, 255)
                }

            // Stripes start 240 pixels left of the panel and repeat every 210 pixels until past
            // its right edge, so the slanted shapes also reach the corners; each is a
            // parallelogram 60 wide whose top is shifted 90 pixels right of its bottom.
            var x =
                mediaRect.left - 240f

            while (
                x <
                mediaRect.right + 240f
            ) {
                canvas.drawPath(
                    Path().apply {
                        moveTo(x, mediaRect.bottom)
                        lineTo(x + 90f, mediaRect.top)
                        lineTo(x + 150f, mediaRect.top)
                        lineTo(x + 60f, mediaRect.bottom)
                        close()
                    },
                    stripe
                )

                x += 210f
            }
        }

        /**
         * A white fade over the top 90 pixels of the panel, drawn in both branches, adds a
         * glass-like sheen.
         */
        canvas.drawRect(
            mediaRect.left,
            mediaRect.top,
            mediaRect.right,
            mediaRect.top + 90f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader =
                    LinearGradient(
                        0f,
                        mediaRect.top,
                        0f,
                        mediaRect.top + 90f,
                        Color.argb(64, 255, 255, 255),
                        Color.argb(0, 255, 255, 255),
                        Shader.TileMode.CLAMP
                    )
            }
        )

        canvas.restore()

        canvas.drawLine(
            mediaRect.left,
            mediaRect.top,
            mediaRect.right,
            mediaRect.top,
            insetDark
        )
        canvas.drawLine(
            mediaRect.left,
            mediaRect.top,
            mediaRect.left,
            mediaRect.bottom,
            insetDark
        )
        canvas.drawLine(
            mediaRect.right,
            mediaRect.top,
            mediaRect.right,
            mediaRect.bottom,
            insetLight
        )
        canvas.drawLine(
            mediaRect.left,
            mediaRect.bottom,
            mediaRect.right,
            mediaRect.bottom,
            insetLight
        )

        /**
         * A 124-pixel square for the thumbnail, to the left of the text column.
         */
        val coverRect =
            RectF(72f, 292f, 196f, 416f)

        canvas.drawRect(
            coverRect,
            Paint().apply {
                color =
                    "#07101F".toColorInt()
            }
        )

        if (source != null) {
            canvas.save()
            canvas.clipRect(coverRect)

            // The largest centred square of the cover is cut out and drawn 4 pixels inside the
            // frame. Example: a 640×480 cover gives cropSide 480 and sourceLeft (640 − 480) / 2 =
            // 80.
            val cropSide =
                min(
                    source.width,
                    source.height
                )

            val sourceLeft =
                (source.width - cropSide) / 2

            val sourceTop =
                (source.height - cropSide) / 2

            canvas.drawBitmap(
                source,
                Rect(
                    sourceLeft,
                    sourceTop,
                    sourceLeft + cropSide,
                    sourceTop + cropSide
                ),
                Rect(
                    (coverRect.left + 4f).toInt(),
                    (coverRect.top + 4f).toInt(),
                    (coverRect.right - 4f).toInt(),
                    (coverRect.bottom - 4f).toInt()
                ),
                vividPaint(1.45f, 1.08f)
            )

            // A white diagonal fade over the upper-left part of the thumbnail works as a
            // highlight; the clip keeps it inside the square.
            canvas.drawRect(
                coverRect,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    shader =
                        LinearGradient(
                            coverRect.left,
                            coverRect.top,
                            coverRect.right,
                            coverRect.bottom,
                            intArrayOf(
                                Color.argb(92, 255, 255, 255),
                                Color.argb(0, 255, 255, 255)
                            ),
                            floatArrayOf(
                                0f,
                                0.55f
                            ),
                            Shader.TileMode.CLAMP
                        )
                }
            )

            canvas.restore()
        } else {
            // No cover: draw a stylised disc
            val center =
                coverRect.centerX()

            val centerY =
                coverRect.centerY()

            // A radius of 54 fits inside the 124-pixel box; thin rings, a highlight centred 16
            // pixels up and left, and a hub in the window colour complete the disc.
            val discRadius = 54f

            canvas.drawCircle(
                center,
                centerY,
                discRadius,
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
                    shader =
                        RadialGradient(
                            center,
                            centerY,
                            discRadius,
                            intArrayOf(
                                "#7CC0FF".toColorInt(),
                                "#0053E2".toColorInt(),
                                "#05173F".toColorInt()
                            ),
                            floatArrayOf(
                                0f,
                                0.60f,
                                1f
                            ),
                            Shader.TileMode.CLAMP
                        )
                }
            )

            val ringPaint =
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    color = Color.WHITE
                    alpha = 95
                    strokeWidth = 2f
                }

            listOf(
                20f,
                32f,
                42f,
                49f
            ).forEach {
                canvas.drawCircle(
                    center,
                    centerY,
                    it,
                    ringPaint
                )
            }

            canvas.drawCircle(
                center,
                centerY,
                discRadius,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    shader =
                        RadialGradient(
                            center - 16f,
                            centerY - 16f,
                            34f,
                            intArrayOf(
                                Color.argb(225, 255, 255, 255),
                                Color.argb(0, 255, 255, 255)
                            ),
                            null,
                            Shader.TileMode.CLAMP
                        )
                }
            )

            canvas.drawCircle(
                center,
                centerY,
                10f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color =
                        "#ECE9D8".toColorInt()
                }
            )
        }

        canvas.drawLine(
            coverRect.left,
            coverRect.top,
            coverRect.right,
            coverRect.top,
            insetDark
        )
        canvas.drawLine(
            coverRect.left,
            coverRect.top,
            coverRect.left,
            coverRect.bottom,
            insetDark
        )
        canvas.drawLine(
            coverRect.left + 3f,
            coverRect.top + 3f,
            coverRect.right - 3f,
            coverRect.top + 3f,
            insetInner
        )
        canvas.drawLine(
            coverRect.left + 3f,
            coverRect.top + 3f,
            coverRect.left + 3f,
            coverRect.bottom - 3f,
            insetInner
        )
        canvas.drawLine(
            coverRect.right,
            coverRect.top,
            coverRect.right,
            coverRect.bottom,
            insetLight
        )
        canvas.drawLine(
            coverRect.left,
            coverRect.bottom,
            coverRect.right,
            coverRect.bottom,
            insetLight
        )

        /**
         * Width available to the artist line: from textX to 26 pixels before the panel's right
         * edge, 976 − 26 − 216 = 734.
         */
        val contentWidth =
            mediaRect.right - 26f - textX

        /**
         * The panel header names the station in radio mode and otherwise shows a fixed now-playing
         * label.
         */
        canvas.drawText(
            if (isRadioBroadcastMode)
                "РАДИОЭФИР • ${radioStationName.uppercase()}"
            else
                "СЕЙЧАС ИГРАЕТ • NOW PLAYING",
            textX,
            322f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color =
                    "#9FD8FF".toColorInt()
                textSize = 25f
                typeface =
                    Typeface.create(
                        Typeface.SANS_SERIF,
                        Typeface.BOLD
                    )
                isSubpixelText = true
                isLinearText = true
                setShadowLayer(
                    4f,
                    0f,
                    2f,
                    "#CC000A1E".toColorInt()
                )
            }
        )

        /**
         * A blank or missing title or artist falls back to a fixed placeholder, so neither fitted
         * block is ever empty.
         */
        val trackTitle =
            track?.title
                ?.trim()
                .orEmpty()
                .ifEmpty { "Dragonfly Audio" }

        val artist =
            track?.artist
                ?.trim()
                .orEmpty()
                .ifEmpty { "Неизвестный исполнитель" }

        val blackBold =
            Typeface.create(
                "sans-serif-black",
                Typeface.BOLD
            )

        val titleBold =
            Typeface.create(
                Typeface.SANS_SERIF,
                Typeface.BOLD
            )

        val artistPaint =
            TextPaint(
                Paint.ANTI_ALIAS_FLAG
            ).apply {
                typeface = titleBold
                isSubpixelText = true
                isLinearText = true
            }

        /**
         * The artist is fitted into one line of at most 734 pixels, from size 46 down to 24. A
         * single line at 46 is only 46 × 1.06 = 48.76 high, so the 60-pixel height never limits it
         * and only width decides the size.
         */
        val artistBlock =
            fitTextBlock(
                text = artist.uppercase(),
                paint = artistPaint,
                maxWidth = contentWidth,
                maxHeight = 60f,
                maxLines = 1,
                maxSize = 46f,
                minSize = 24f
            )

        /**
         * The artist uses its own left-aligned stroke and fill paints rather than
         * drawOutlinedBlock, which centres its text; stroke then fill at baseline 386 gives the
         * outlined warm-yellow line.
         */
        val artistStroke =
            TextPaint(
                Paint.ANTI_ALIAS_FLAG
            ).apply {
                typeface = titleBold
                textSize = artistBlock.textSize
                style = Paint.Style.STROKE
                strokeWidth = artistBlock.textSize * 0.16f
                strokeJoin = Paint.Join.ROUND
                color = "#E6000814".toColorInt()
                isSubpixelText = true
                isLinearText = true
            }

        val artistFill =
            TextPaint(
                Paint.ANTI_ALIAS_FLAG
            ).apply {
                typeface = titleBold
                textSize = artistBlock.textSize
                style = Paint.Style.FILL
                color = "#FFE9A8".toColorInt()
                isSubpixelText = true
                isLinearText = true
            }

        /**
         * Empty string when fitting produced no lines.
         */
        val artistLine = artistBlock.lines.firstOrNull() ?: ""

        canvas.drawText(artistLine, textX, 386f, artistStroke)
        canvas.drawText(artistLine, textX, 386f, artistFill)

        val titlePaint =
            TextPaint(
                Paint.ANTI_ALIAS_FLAG
            ).apply {
                typeface = blackBold
                isSubpixelText = true
                isLinearText = true
            }

        /**
         * The title spans nearly the full poster width, 884 pixels centred on x 512, in up to
         * three lines from size 124 down to 58. At 58 three lines need 3 × 61.48 = 184.44, within
         * 202, so the fallback only runs when the text needs more than three lines even at 58.
         */
        val titleBlock =
            fitTextBlock(
                text = trackTitle.uppercase(),
                paint = titlePaint,
                maxWidth = 884f,
                maxHeight = 202f,
                maxLines = 3,
                maxSize = 124f,
                minSize = 58f
            )

        /**
         * Example: two lines at size 94 have a height of 199.28, so the block's top is (202 −
         * 199.28) / 2 + 430 = 431.36.
         */
        val titleBlockHeight =
            titleBlock.lineHeight *
                    titleBlock.lines.size

        // Title is vertically centred in a 202px slot starting at y=430
        val titleBlockTop =
            (202f - titleBlockHeight) / 2f + 430f

        /**
         * A dark translucent band from x 58 to 966 reaching 14 pixels above and below the title
         * lines, darkest in the middle, edged with a light line on top and a dark one below.
         */
        val panelRect =
            RectF(
                58f,
                titleBlockTop - 14f,
                966f,
                titleBlockHeight +
                        titleBlockTop +
                        14f
            )

        canvas.drawRect(
            panelRect,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader =
                    LinearGradient(
                        panelRect.left,
                        panelRect.top,
                        panelRect.left,
                        panelRect.bottom,
                        intArrayOf(
                            Color.argb(120, 0, 8, 30),
                            Color.argb(165, 0, 6, 24),
                            Color.argb(120, 0, 8, 30)
                        ),
                        floatArrayOf(
                            0f,
                            0.50f,
                            1f
                        ),
                        Shader.TileMode.CLAMP
                    )
            }
        )

        canvas.drawLine(
            panelRect.left,
            panelRect.top,
            panelRect.right,
            panelRect.top,
            Paint().apply {
                color =
                    Color.argb(
                        150,
                        130,
                        200,
                        255
                    )
                strokeWidth = 2f
            }
        )

        canvas.drawLine(
            panelRect.left,
            panelRect.bottom,
            panelRect.right,
            panelRect.bottom,
            Paint().apply {
                color =
                    Color.argb(
                        120,
                        0,
                        0,
                        0
                    )
                strokeWidth = 2f
            }
        )

        drawOutlinedBlock(
            canvas = canvas,
            block = titleBlock,
            centerX = 512f,
            top = titleBlockTop,
            typeface = blackBold,
            fillTop = Color.WHITE,
            fillBottom =
                "#CBE4FF".toColorInt(),
            stroke =
                "#FF00061A".toColorInt(),
            strokeRatio = 0.175f
        )

        // Seek bar
        val progressRect =
            RectF(70f, 652f, 954f, 684f)

        canvas.drawRect(
            progressRect,
            Paint().apply {
                color =
                    "#0B1B33"
                        .toColorInt()
            }
        )

        canvas.drawLine(
            progressRect.left,
            progressRect.top,
            progressRect.right,
            progressRect.top,
            insetDark
        )
        canvas.drawLine(
            progressRect.left,
            progressRect.top,
            progressRect.left,
            progressRect.bottom,
            insetDark
        )
        canvas.drawLine(
            progressRect.right,
            progressRect.top,
            progressRect.right,
            progressRect.bottom,
            insetLight
        )
        canvas.drawLine(
            progressRect.left,
            progressRect.bottom,
            progressRect.right,
            progressRect.bottom,
            insetLight
        )

        /**
         * The fill is fixed at 42% of the bar width for every track; the poster does not follow
         * playback position. The knob is drawn at the end of the fill.
         */
        val fillWidth =
            progressRect.width() * 0.42f

        canvas.drawRect(
            progressRect.left + 3f,
            progressRect.top + 3f,
            progressRect.left + fillWidth,
            progressRect.bottom - 3f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader =
                    LinearGradient(
                        progressRect.left,
                        progressRect.top,
                        progressRect.left,
                        progressRect.bottom,
                        "#8CC6FF".toColorInt(),
                        "#0053E2".toColorInt(),
                        Shader.TileMode.CLAMP
                    )
            }
        )

        val knobX =
            progressRect.left + fillWidth

        canvas.drawRect(
            knobX - 7f,
            progressRect.top - 6f,
            knobX + 7f,
            progressRect.bottom + 6f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color =
                    "#ECE9D8".toColorInt()
            }
        )

        canvas.drawRect(
            knobX - 7f,
            progressRect.top - 6f,
            knobX + 7f,
            progressRect.bottom + 6f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 2f
                color =
                    "#3D3A32".toColorInt()
            }
        )

        // Spectrum visualizer
        val visual =
            RectF(70f, 700f, 954f, 748f)

        canvas.drawRect(
            visual,
            Paint().apply {
                color =
                    "#050D19"
                        .toColorInt()
            }
        )

        canvas.drawLine(
            visual.left,
            visual.top,
            visual.right,
            visual.top,
            insetDark
        )
        canvas.drawLine(
            visual.left,
            visual.top,
            visual.left,
            visual.bottom,
            insetDark
        )
        canvas.drawLine(
            visual.right,
            visual.top,
            visual.right,
            visual.bottom,
            insetLight
        )
        canvas.drawLine(
            visual.left,
            visual.bottom,
            visual.right,
            visual.bottom,
            insetLight
        )

        val bars = 30
        val bar = 20f
        val gap = 8f

        /**
         * Bars are centred: 30 bars of 20 with 29 gaps of 8 take 832 of the 884-pixel width, so
         * the first bar starts at 70 + 26 = 96.
         */
        var barX =
            visual.left +
                    (visual.width() -
                            (
                                    bars * bar +
                                            (bars - 1) * gap
                                    )
                            ) / 2f

        val barBottom = visual.bottom - 7f
        // Bar heights are derived from the track id so each track looks different
        val phase =
            ((track?.id ?: 0) % 17) * 0.37

        repeat(bars) { index ->
            val wave1 =
                sin(index * 0.62 + phase)

            val wave2 =
                sin(
                    index * 0.21 +
                            phase *
                            1.7
                )

            // Each sine lies in −1..1, so (wave1 + wave2 + 2) / 4 lies in 0..1 and bar heights
            // range from 8 to 35 pixels, inside the 48-pixel strip. Example: track id 20 gives
            // phase (20 % 17) × 0.37 = 1.11.
            val height =
                ((wave1 + wave2 + 2.0) / 4.0 * 27.0).toFloat() + 8f

            val barTop =
                barBottom - height

            // Each bar gets its own shader from red at its top to green at its base, so short and
            // tall bars both show the whole colour range.
            canvas.drawRect(
                barX,
                barTop,
                barX + bar,
                barBottom,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    shader =
                        LinearGradient(
                            barX,
                            barTop,
                            barX,
                            barBottom,
                            "#FF3B1F".toColorInt(),
                            "#2BFF5A".toColorInt(),
                            Shader.TileMode.CLAMP
                        )
                }
            )

            barX += bar + gap
        }

        // Status bar
        canvas.drawRect(
            36f,
            760f,
            988f,
            828f,
            Paint().apply {
                color =
                    "#ECE9D8".toColorInt()
            }
        )

        canvas.drawLine(
            36f,
            760f,
            988f,
            760f,
            Paint().apply {
                color =
                    "#9C988B".toColorInt()
                strokeWidth = 2f
            }
        )

        canvas.drawLine(
            36f,
            763f,
            988f,
            763f,
            Paint().apply {
                color = Color.WHITE
                strokeWidth = 2f
            }
        )

        /**
         * Three sunken panes share the status bar. In radio mode the first shows the live listener
         * count in dark red and the second the station name; otherwise both hold fixed format
         * labels. The third label is the same in both modes.
         */
        if (isRadioBroadcastMode) {
            drawStatusPane(
                canvas,
                776f,
                816f,
                56f,
                440f,
                "● В ЭФИРЕ ($radioListenersCount В СЕТИ)",
                "#990000"
                    .toColorInt(),
                insetDark,
                insetLight,
                titleBold
            )
            drawStatusPane(
                canvas,
                776f,
                816f,
                454f,
                700f,
                radioStationName
                    .uppercase(),
                "#0053E2"
                    .toColorInt(),
                insetDark,
                insetLight,
                titleBold
            )
            drawStatusPane(
                canvas,
                776f,
                816f,
                714f,
                968f,
                "SOCKS5: 10808",
                "#0053E2"
                    .toColorInt(),
                insetDark,
                insetLight,
                titleBold
            )
        } else {
            drawStatusPane(
                canvas,
                776f,
                816f,
                56f,
                400f,
                "● ГОТОВО | 44.1 kHz",
                "#26261F"
                    .toColorInt(),
                insetDark,
                insetLight,
                titleBold
            )
            drawStatusPane(
                canvas,
                776f,
                816f,
                414f,
                700f,
                "MP3 • 320 KBPS",
                "#26261F"
                    .toColorInt(),
                insetDark,
                insetLight,
                titleBold
            )
            drawStatusPane(
                canvas,
                776f,
                816f,
                714f,
                968f,
                "SOCKS5: 10808",
                "#0053E2"
                    .toColorInt(),
                insetDark,
                insetLight,
                titleBold
            )
        }

        // Lower JPEG quality step by step until the artwork is small enough
        var quality = 94

        while (true) {
            val stream =
                ByteArrayOutputStream()

            result.compress(
                Bitmap.CompressFormat.JPEG,
                quality,
                stream
            )

            val bytes =
                stream.toByteArray()

            // Qualities tried are 94, 82, 70 and 58: the loop ends at the first encoding of at
            // most 720000 bytes, or at 58 whatever the size, so there are at most four encodings.
            // The bitmap is returned too and stays in use as the notification icon.
            if (
                bytes.size <= 720000 ||
                quality <= 60
            ) {
                return XpArtwork(
                    bitmap = result,
                    bytes = bytes,
                    accentColor =
                        extractAccentColor(cover)
                )
            }

            quality -= 12
        }
    }

    /**
     * Draws a sunken frame between the given edges, dark top and left and light right and bottom,
     * and one line of 21-pixel text placed 14 pixels in and 29 below the top; the text is not
     * fitted or clipped to the pane.
     */
    private fun drawStatusPane(
        canvas: Canvas,
        top: Float,
        bottom: Float,
        left: Float,
        right: Float,
        text: String,
        color: Int,
        darkPaint: Paint,
        lightPaint: Paint,
        typeface: Typeface,
    ) {
        canvas.drawLine(
            left,
            top,
            right,
            top,
            darkPaint
        )
        canvas.drawLine(
            left,
            top,
            left,
            bottom,
            darkPaint
        )
        canvas.drawLine(
            right,
            top,
            right,
            bottom,
            lightPaint
        )
        canvas.drawLine(
            left,
            bottom,
            right,
            bottom,
            lightPaint
        )

        canvas.drawText(
            text,
            left + 14f,
            top + 29f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                textSize = 21f
                this.typeface = typeface
                isSubpixelText = true
                isLinearText = true
            }
        )
    }

    /**
     * Receives events from DragonflyRadioManager. Each handler updates this service first and then
     * forwards the same event to radioEventListener, so that listener sees the service already
     * updated. A state message drives playback through syncRadioBroadcast with audio enabled.
     */
    private val radioListener = object : DragonflyRadioManager.RadioEventListener {
        override fun onRadioState(state: RadioStateDto) {
            currentRadioState = state
            radioServerIndex = state.index
            syncRadioBroadcast(radioCommunityId, radioStationName, state, true)
            radioEventListener?.onRadioState(state)
        }

        override fun onListenersUpdated(count: Int) {
            updateRadioListeners(count)
            radioEventListener?.onListenersUpdated(count)
        }

        override fun onVoiceClip(clip: RadioVoiceDto) {
            playVoiceClip(clip)
            radioEventListener?.onVoiceClip(clip)
        }

        // The music is set to 12% volume while a speaker talks and back to 1.0 on onVoiceEnd,
        // which replaces any level chosen through setRadioVolume; playVoiceClip itself does not
        // change volume.
        override fun onVoiceStart(speakerName: String) {
            setRadioVolumeDucking(true)
            radioEventListener?.onVoiceStart(speakerName)
        }

        override fun onVoiceEnd() {
            setRadioVolumeDucking(false)
            radioEventListener?.onVoiceEnd()
        }

        override fun onChatMessage(message: RadioChatMessageDto) {
            radioEventListener?.onChatMessage(message)
        }

        override fun onPlaylistChanged() {
            radioEventListener?.onPlaylistChanged()
        }

        override fun onError(errorText: String) {
            radioEventListener?.onError(errorText)
        }

        override fun onConnectionStatusChanged(isConnected: Boolean) {
            radioEventListener?.onConnectionStatusChanged(isConnected)
        }
    }

    /**
     * Prepares a voice clip synchronously on the IO dispatcher, then on the main thread replaces
     * any clip still playing and starts this one. The completion listener releases its player and
     * clears voicePlayer only if it still refers to that player, so an older clip finishing does
     * not clear a newer one.
     */
    private fun playVoiceClip(clip: RadioVoiceDto) {
        serviceScope.launch(Dispatchers.IO) {
            var created: MediaPlayer? = null
            try {
                val player = MediaPlayer().also { created = it }.apply {
                    setDataSource(NetworkConfigManager.getRadioVoiceUrl(clip.url))
                    prepare()
                }
                withContext(Dispatchers.Main) {
                    voicePlayer?.release()
                    voicePlayer = player
                    player.setOnCompletionListener {
                        it.release()
                        if (voicePlayer === it) voicePlayer = null
                    }
                    player.start()
                }
            } catch (_: Exception) {
                // A clip that could not be prepared frees its player; one already current is
                // released by the next clip or the stop.
                if (voicePlayer !== created) created?.release()
            }
        }
    }

    /**
     * Builds the ExoPlayer on the shared OkHttp client, so streams use the same network setup as
     * the API calls, attaches the listener that feeds notifications, radio reports and client
     * callbacks, and wraps the player in the MediaSession that the notification's media style
     * refers to.
     */
    private fun initPlayer() {
        exoPlayer = ExoPlayer.Builder(this)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    OkHttpDataSource.Factory(NetworkConfigManager.okHttpClient)
                )
            )
            .build().apply {
                shuffleModeEnabled = false
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // In radio mode the real track length is reported back to the server once
                        if (playbackState == Player.STATE_READY && isRadioBroadcastMode) {
                            // A length above 1000 ms is required, which excludes the player's
                            // negative unknown-duration value and very short values. Example:
                            // 215340 ms is reported as 215.34 seconds.
                            val realDurationMillis = duration
                            val activeTrack = getCurrentTrack()
                            if (realDurationMillis > 1000 && activeTrack != null && !reportedTrackDurations.contains(activeTrack.id)) {
                                reportedTrackDurations.add(activeTrack.id)
                                val realDurationSeconds = realDurationMillis / 1000.0

                                radioManager?.sendMetaDuration(activeTrack.id, realDurationSeconds)
                                onRadioDurationDiscovered?.invoke(activeTrack.id, realDurationSeconds)
                            }
                        }
                        // At the end of a broadcast item the server is told which index finished;
                        // radio mode keeps the player's repeat off, so this state is reached.
                        if (playbackState == Player.STATE_ENDED && isRadioBroadcastMode) {
                            radioManager?.sendTrackEnded(radioServerIndex)
                            onRadioTrackEnded?.invoke(radioServerIndex)
                        }
                        // Every state change also reposts the notification, reusing the cached
                        // poster while the track is unchanged.
                        updateMediaNotification()
                        this@AudioPlayerService.onPlaybackStateChanged?.invoke(isPlaying)
                    }
                    // A play or pause change updates the notification and both the play-state and
                    // track callbacks.
                    override fun onIsPlayingChanged(isPlayingState: Boolean) { updateMediaNotification(); this@AudioPlayerService.onPlaybackStateChanged?.invoke(isPlayingState); onTrackChanged?.invoke(getCurrentTrack(), isPlayingState) }
                    // Keeps currentTrackIndex in step when the player moves to another item
                    // itself, at the end of a track, after a seek or from the notification
                    // buttons. Programmatic edits are ignored through isUpdatingPlaylist, and
                    // playlist-change transitions are ignored because the editing code sets the
                    // index itself.
                    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                        if (isUpdatingPlaylist) return
                        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) return

                        val activeTrackIdStr = mediaItem?.mediaId
                        val activeTrackId = activeTrackIdStr?.toIntOrNull()

                        // Same track as in memory: only resync the index
                        val currentActiveInMemoryTrack = currentPlaylist.getOrNull(currentTrackIndex)
                        // If the item is the one already recorded, as after playTrackAt set the
                        // index before the player moved, only the index is rechecked and no
                        // callbacks fire.
                        if (activeTrackId != null && currentActiveInMemoryTrack != null && activeTrackId == currentActiveInMemoryTrack.id) {
                            val newIndex = currentPlaylist.indexOfFirst { it.id == activeTrackId }
                            if (newIndex != -1) {
                                currentTrackIndex = newIndex
                            }
                            return
                        }

                        // Otherwise the track is found by id, since media ids are track ids as
                        // strings; the player's own index is the fallback when the id is missing,
                        // not a number or not in the list. An index outside the list leaves
                        // everything unchanged.
                        val rawIndex = if (activeTrackId != null) {
                            val foundIndex = currentPlaylist.indexOfFirst { it.id == activeTrackId }
                            if (foundIndex != -1) foundIndex else currentMediaItemIndex
                        } else {
                            currentMediaItemIndex
                        }

                        if (rawIndex < 0 || rawIndex >= currentPlaylist.size) return

                        currentTrackIndex = rawIndex
                        val activeTrack = currentPlaylist.getOrNull(currentTrackIndex) ?: return

                        // The new index is saved for local queues only; the radio queue is never
                        // written to the database.
                        if (!isRadioBroadcastMode) {
                            serviceScope.launch(Dispatchers.IO) {
                                dbHelper.updateCurrentIndex(currentTrackIndex)
                            }
                        }

                        onTrackChanged?.invoke(activeTrack, isPlaying)
                        onQueueChanged?.invoke(currentPlaylist, currentTrackIndex)
                        updateMediaNotification(forceRegenerate = false)

                        // Moving forward may bring a catalog shuffle near its end, so the tail
                        // refill is checked on each transition.
                        if (!isRadioBroadcastMode) {
                            checkAndPrefetchShuffleTail()
                        }
                    }
                })
            }

        mediaSession = MediaSession.Builder(this, exoPlayer!!).setId("DragonflyWmpSession").build()
    }

    /**
     * Loads the saved queue and index on the IO dispatcher, builds the media items there, and
     * installs them on the main thread at the saved index, prepared but paused. An out-of-range
     * saved index starts at 0. originalPlaylist receives the same order, so the restored list
     * serves as the order to restore even if it was saved while shuffled.
     */
    private fun restoreSavedQueue() {
        serviceScope.launch(Dispatchers.IO) {
            val (savedTracks, savedIndex) = dbHelper.loadCurrentPlaylist()
            if (savedTracks.isNotEmpty()) {
                val freshMediaItems = buildMediaItems(savedTracks)

                withContext(Dispatchers.Main) {
                    val safeIndex = if (savedIndex in savedTracks.indices) savedIndex else 0
                    currentPlaylist.clear()
                    currentPlaylist.addAll(savedTracks)
                    originalPlaylist.clear()
                    originalPlaylist.addAll(savedTracks)
                    currentTrackIndex = safeIndex
                    exoPlayer?.let {
                        it.setMediaItems(freshMediaItems, safeIndex, 0L)
                        it.prepare()
                    }
                    onQueueChanged?.invoke(currentPlaylist, currentTrackIndex)
                }
            }
        }
    }

    /**
     * Replays the saved queue from startIndex through setPlaylist, so the shuffle and repeat
     * settings apply; the saved index is ignored. Nothing happens when no queue is saved.
     */
    fun playSavedQueueFromDb(startIndex: Int = 0) {
        serviceScope.launch(Dispatchers.IO) {
            val (savedTracks, _) = dbHelper.loadCurrentPlaylist()

            if (savedTracks.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    setPlaylist(savedTracks, startIndex)
                }
            }
        }
    }

    /**
     * Maps tracks to media items one to one and in order, which keeps player indices equal to list
     * indices. The album title depends on radio mode when the items are built, so items built
     * before a mode switch keep the earlier label.
     */
    internal fun buildMediaItems(tracks: List<AudioTrackDto>): List<MediaItem> {
        val cache = AudioCacheManager(this)
        return tracks.map { track ->
            // A track saved offline plays from its file.
            val trackStreamUrl = cache.getLocalFile(track.id)?.let { Uri.fromFile(it).toString() }
                ?: NetworkConfigManager.getStreamUrl(track.file_path)

            val mediaMetadata =
                MediaMetadata.Builder()
                    .setTitle(track.title)
                    .setArtist(track.artist)
                    .setAlbumTitle(
                        if (isRadioBroadcastMode)
                            "Радио «$radioStationName»"
                        else
                            "Windows Media Player 9.0"
                    )
                    .build()

            MediaItem.Builder()
                .setMediaId(track.id.toString())
                .setUri(trackStreamUrl)
                .setMediaMetadata(mediaMetadata)
                .build()
        }
    }

    /**
     * Handles the notification button actions and ACTION_PLAY_PLAYLIST. Next and previous are
     * ignored in radio mode; close stops playback, removes the notification and stops the service.
     * START_STICKY asks the system to recreate the service after it is killed, and onCreate then
     * restores the saved queue.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY_PLAYLIST -> { val idx = intent.getIntExtra(EXTRA_START_INDEX, 0); playSavedQueueFromDb(idx) }
            ACTION_PLAY_PAUSE -> togglePlayPause()
            ACTION_STOP_RADIO -> stopRadioMode()
            ACTION_CLOSE -> { exoPlayer?.stop(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
            ACTION_NEXT -> { if (!isRadioBroadcastMode) playNext() }
            ACTION_PREV -> { if (!isRadioBroadcastMode) playPrevious() }
        }
        return START_STICKY
    }

    /**
     * Switches to radio mode and opens a new server connection after closing any previous one. The
     * queue is not touched here; playback starts when the first state message reaches
     * syncRadioBroadcast through radioListener.
     */
    fun startRadioMode(communityId: Int, stationName: String) {
        isRadioBroadcastMode = true
        radioCommunityId = communityId
        radioStationName = stationName
        radioListenersCount = 0
        radioServerIndex = 0
        reportedTrackDurations.clear()

        // The one-item radio queue must end, so the server hears of it, whatever repeat is chosen.
        exoPlayer?.repeatMode = Player.REPEAT_MODE_OFF

        radioManager?.disconnect()
        radioManager = DragonflyRadioManager(communityId, radioListener).also { it.connect() }
    }
    /**
     * Makes local playback match a server state. With audio disabled only the fields and the
     * notification change. A state that is not live or has no track stops and clears the queue.
     * The same track is corrected in place; a different track replaces the queue with a single
     * item started at the server position, paused or playing as the server says.
     */
    fun syncRadioBroadcast(
        communityId: Int,
        stationName: String,
        state: RadioStateDto,
        isAudioEnabled: Boolean
    ) {
        isRadioBroadcastMode = true
        radioCommunityId = communityId
        radioStationName = stationName
        radioListenersCount = state.listeners
        radioServerIndex = state.index
        currentRadioState = state

        if (!isAudioEnabled) {
            updateMediaNotification(true)
            return
        }

        val rTrack = state.track
        val player = exoPlayer ?: return

        if (!state.live || rTrack == null) {
            player.stop()
            player.clearMediaItems()
            currentPlaylist.clear()
            currentTrackIndex = -1
            updateMediaNotification(true)
            return
        }

        val targetTrack = AudioTrackDto(
            rTrack.id,
            rTrack.title,
            rTrack.artist,
            rTrack.file_path,
            null,
            rTrack.sort_order,
            null,
            stationName,
            false
        )

        val currentLoadedTrack = currentPlaylist.getOrNull(currentTrackIndex)

        if (currentLoadedTrack != null && currentLoadedTrack.id == rTrack.id) {

            val localPositionMs = player.currentPosition
            // Example: a server position of 12.0 s gives 12000 ms; with the local player at 10000
            // ms the gap of 2000 ms exceeds 1500 and causes a seek, while 11000 ms would be left
            // alone.
            val serverTargetPositionMs = (state.position * 1000).toLong()

            // An ended local item while the server is still playing is restarted at the server
            // position instead of going through the drift check.
            if (player.playbackState == Player.STATE_ENDED && !state.paused) {
                player.seekTo(serverTargetPositionMs)
                player.prepare()
                player.play()
            } else {
                // Only correct drift larger than 1.5 s to avoid audible jumps
                if (abs(localPositionMs - serverTargetPositionMs) > 1500) {
                    player.seekTo(serverTargetPositionMs)
                }

                if (state.paused && player.isPlaying) {
                    player.pause()
                } else if (!state.paused && !player.isPlaying) {
                    player.play()
                }
            }
            updateMediaNotification(false)
            return
        }

        // Keeps the transition caused by setMediaItems from being handled as a skip by the
        // listener.
        isUpdatingPlaylist = true
        currentPlaylist.clear()
        currentPlaylist.add(targetTrack)
        currentTrackIndex = 0

        val currentMediaItems = buildMediaItems(currentPlaylist)
        // A negative server position is clamped to 0.
        player.setMediaItems(currentMediaItems, 0, (state.position * 1000).toLong().coerceAtLeast(0L))
        player.prepare()

        if (state.paused) {
            player.pause()
        } else {
            player.play()
        }

        serviceScope.launch(Dispatchers.Main) { isUpdatingPlaylist = false }
        onTrackChanged?.invoke(targetTrack, !state.paused)

        updateMediaNotification(true)
    }

    /**
     * Reposts only when the count changes; the cached poster is reused, so its status pane keeps
     * the old count while the notification's sub-text shows the new one.
     */
    fun updateRadioListeners(count: Int) {
        if (radioListenersCount != count) {
            radioListenersCount = count
            updateMediaNotification(false)
        }
    }

    /**
     * Ducking sets a fixed 12% volume and undoing it sets 1.0; setRadioVolume clamps its argument
     * to 0..1.
     */
    fun setRadioVolumeDucking(isDucked: Boolean) { exoPlayer?.volume = if (isDucked) 0.12f else 1.0f }
    fun setRadioVolume(volume: Float) { exoPlayer?.volume = volume.coerceIn(0f, 1f) }

    /**
     * Negative seconds are clamped to 0; unlike seekTo, this also works in radio mode.
     */
    fun seekToRadioPosition(posSec: Double) {
        val targetMs = (posSec * 1000).toLong()
        exoPlayer?.seekTo(targetMs.coerceAtLeast(0L))
    }

    /**
     * Leaves radio mode entirely: resets every radio field, closes the connection and any voice
     * clip, empties the player and the queue, and removes the foreground notification. No local
     * queue is restored, and the service keeps running.
     */
    fun stopRadioMode() {
        isRadioBroadcastMode = false
        radioCommunityId = -1
        radioStationName = "Стрекоза FM"
        radioListenersCount = 0
        radioServerIndex = 0
        currentRadioState = null
        reportedTrackDurations.clear()
        radioManager?.disconnect()
        radioManager = null

        voicePlayer?.release()
        voicePlayer = null

        exoPlayer?.stop()
        exoPlayer?.clearMediaItems()
        currentPlaylist.clear()
        currentTrackIndex = -1

        stopForeground(STOP_FOREGROUND_REMOVE)
        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        mgr.cancel(NOTIFICATION_ID)
    }

    /**
     * Installs a new queue and starts playing at startIndex, which falls back to 0 when out of
     * range. originalPlaylist keeps the order as given, for toggleShuffle to restore. With shuffle
     * on, the chosen track goes first and the rest follow in random order; for a catalog queue the
     * part after the first track is later replaced by a server batch. The queue is saved, and
     * clients and the notification are updated.
     */
    fun setPlaylist(tracks: List<AudioTrackDto>, startIndex: Int = 0, isCatalog: Boolean = false) {
        // Any local playlist ends radio mode first, even if tracks is empty and the method returns
        // next, and closes the radio connection, so a later radio state cannot take the queue back.
        isRadioBroadcastMode = false
        radioManager?.disconnect()
        radioManager = null
        // Radio mode keeps the player's repeat off; the local queue gets the chosen repeat back.
        exoPlayer?.repeatMode = when(repeatMode){ RepeatMode.OFF -> Player.REPEAT_MODE_OFF; RepeatMode.ALL -> Player.REPEAT_MODE_ALL; RepeatMode.ONE -> Player.REPEAT_MODE_ONE }
        if (tracks.isEmpty()) return
        serverShuffleJob?.cancel()

        isCatalogQueue = isCatalog
        originalPlaylist.clear()
        originalPlaylist.addAll(tracks)
        currentPlaylist.clear()

        val validIndex = if (startIndex in tracks.indices) startIndex else 0
        val startingTrack = tracks[validIndex]

        isUpdatingPlaylist = true

        if (isShuffleEnabled) {
            if (isCatalog) {
                isServerShuffleMode = true
                currentPlaylist.add(startingTrack)
                val remaining = tracks.filterIndexed { i, _ -> i != validIndex }.shuffled()
                currentPlaylist.addAll(remaining)

                // In both shuffle branches the chosen track sits at index 0, so playback starts
                // there with the shuffled rest after it.
                currentTrackIndex = 0
                val mediaItems = buildMediaItems(currentPlaylist)

                exoPlayer?.let {
                    it.shuffleModeEnabled = false
                    it.setMediaItems(mediaItems, 0, 0L)
                    it.prepare()
                    it.play()
                }

                // Catalog shuffle: upcoming tracks are replaced with a random batch from the server
                serverShuffleJob = serviceScope.launch(Dispatchers.IO) {
                    try {
                        // The batch of 50 arrives later; replaceUpcomingQueueWithServerBatch keeps
                        // everything up to the current track and swaps in the server tracks after
                        // it. A failed request leaves the local shuffle in place.
                        val serverBatch = NetworkConfigManager.api.getRandomAudioBatch(50)
                        withContext(Dispatchers.Main) { replaceUpcomingQueueWithServerBatch(serverBatch) }
                    } catch (_: Exception) {}
                }
            } else {
                isServerShuffleMode = false
                val remaining = tracks.filterIndexed { i, _ -> i != validIndex }.shuffled()
                currentPlaylist.add(startingTrack)
                currentPlaylist.addAll(remaining)

                currentTrackIndex = 0
                val mediaItems = buildMediaItems(currentPlaylist)

                exoPlayer?.let {
                    it.shuffleModeEnabled = false
                    it.setMediaItems(mediaItems, currentTrackIndex, 0L)
                    it.prepare()
                    it.play()
                }
            }
        } else {
            isServerShuffleMode = false
            currentPlaylist.addAll(tracks)
            // Without shuffle the list keeps the given order and playback begins at the chosen
            // index.
            currentTrackIndex = validIndex

            val mediaItems = buildMediaItems(currentPlaylist)
            exoPlayer?.let {
                it.shuffleModeEnabled = false
                it.setMediaItems(mediaItems, currentTrackIndex, 0L)
                it.prepare()
                it.play()
            }
        }

        // Reset after the player has delivered its transition callbacks
        serviceScope.launch(Dispatchers.Main) { isUpdatingPlaylist = false }

        // The queue is saved off the main thread from a copy, so later edits on the main thread
        // cannot change the list while it is written.
        val savedQueue = currentPlaylist.toList(); val savedIndex = currentTrackIndex
        serviceScope.launch(Dispatchers.IO) { dbHelper.saveCurrentPlaylist(savedQueue, savedIndex) }

        // Clients get the live list; the notification render is forced because the track may be
        // the same as before.
        onQueueChanged?.invoke(currentPlaylist, currentTrackIndex)
        updateMediaNotification(true)
        onTrackChanged?.invoke(getCurrentTrack(), true)
    }

    /**
     * Jumps to a queue index, which is also the player's item index; out-of-range indices are
     * ignored. The index is set before the player moves, so the following transition finds the
     * same track and only rechecks the index.
     */
    fun playTrackAt(index: Int) {
        if (index in currentPlaylist.indices) {
            currentTrackIndex = index
            exoPlayer?.seekToDefaultPosition(index)
            exoPlayer?.play()

            serviceScope.launch(Dispatchers.IO) { dbHelper.updateCurrentIndex(currentTrackIndex) }

            onTrackChanged?.invoke(getCurrentTrack(), true)
            updateMediaNotification(forceRegenerate = false)
        }
    }

    /**
     * Keeps the queue up to and including the current track and replaces everything after it with
     * the server batch, in both the player and currentPlaylist. Only the current track's id is
     * filtered out of the batch. Example: a 10-track queue at index 0 and a 50-track batch
     * containing the current track become 1 + 49 = 50 tracks. An empty filtered batch or no valid
     * current index changes nothing.
     */
    internal fun replaceUpcomingQueueWithServerBatch(serverTracks: List<AudioTrackDto>) {
        val player = exoPlayer ?: return
        if (currentTrackIndex < 0 || currentTrackIndex >= currentPlaylist.size) return

        val currentTrack = currentPlaylist[currentTrackIndex]

        val uniqueUpcoming = serverTracks.filter { it.id != currentTrack.id }
        if (uniqueUpcoming.isEmpty()) return

        val playerActiveIndex = player.currentMediaItemIndex
        val currentItemCount = player.mediaItemCount

        isUpdatingPlaylist = true
        try {
            // The player's active index, not currentTrackIndex, decides which player items are
            // removed.
            if (playerActiveIndex in 0 until currentItemCount) {
                if (currentItemCount > playerActiveIndex + 1) {
                    player.removeMediaItems(playerActiveIndex + 1, currentItemCount)
                }
            }

            player.addMediaItems(buildMediaItems(uniqueUpcoming))
            val newFullQueue = currentPlaylist.take(currentTrackIndex + 1).toMutableList()
            newFullQueue.addAll(uniqueUpcoming)
            currentPlaylist.clear()
            currentPlaylist.addAll(newFullQueue)

        } finally {
            serviceScope.launch(Dispatchers.Main) { isUpdatingPlaylist = false }
        }

        val savedQueue = currentPlaylist.toList(); val savedIndex = currentTrackIndex
        serviceScope.launch(Dispatchers.IO) { dbHelper.saveCurrentPlaylist(savedQueue, savedIndex) }
        onQueueChanged?.invoke(currentPlaylist, currentTrackIndex)
    }

    /**
     * In catalog shuffle, fetches 30 more random tracks when five or fewer remain after the
     * current one and appends those not already queued. Example: a 50-track queue at index 44 has
     * 5 left and triggers a fetch; at index 43, with 6 left, it does not.
     */
    fun checkAndPrefetchShuffleTail() {
        if (!isServerShuffleMode || isFetchingMoreShuffle) return

        val remaining = currentPlaylist.size - (currentTrackIndex + 1)
        if (remaining <= 5) {
            isFetchingMoreShuffle = true

            serviceScope.launch(Dispatchers.IO) {
                try {
                    val serverBatch = NetworkConfigManager.api.getRandomAudioBatch(30)
                    withContext(Dispatchers.Main) {
                        val knownIds = currentPlaylist.map { it.id }.toSet()
                        val freshTracks = serverBatch.filter { it.id !in knownIds }
                        if (freshTracks.isNotEmpty()) {
                            exoPlayer?.addMediaItems(buildMediaItems(freshTracks))
                            currentPlaylist.addAll(freshTracks)
                            val savedQueue = currentPlaylist.toList(); val savedIndex = currentTrackIndex
                            serviceScope.launch(Dispatchers.IO) { dbHelper.saveCurrentPlaylist(savedQueue, savedIndex) }
                            onQueueChanged?.invoke(currentPlaylist, currentTrackIndex)
                        }
                    }
                } catch (_: Exception) {
                } finally {
                    isFetchingMoreShuffle = false
                }
            }
        }
    }

    /**
     * Applies a new order without interrupting playback: the player's active item stays and the
     * items before and after it are rebuilt from targetList. This relies on
     * targetList[newCurrentIndex] being the track already playing, which toggleShuffle arranges.
     * Example: 10 targets with newCurrentIndex 3 remove every other item, insert 3 before the
     * active one and append 6 after it, so the active item ends at index 3.
     */
    private fun bulkReorderQueue(targetList: List<AudioTrackDto>, newCurrentIndex: Int) {
        val player = exoPlayer ?: return
        if (targetList.isEmpty()) return
        val playerActiveIndex = player.currentMediaItemIndex
        val currentItemCount = player.mediaItemCount
        val isCurrentlyPlaying = player.isPlaying
        val currentPlaybackPositionMs = player.currentPosition

        isUpdatingPlaylist = true

        try {
            if (playerActiveIndex in 0 until currentItemCount) {
                // Keep the playing item untouched and rebuild everything around it
                if (currentItemCount > playerActiveIndex + 1) {
                    player.removeMediaItems(playerActiveIndex + 1, currentItemCount)
                }
                if (playerActiveIndex > 0) {
                    player.removeMediaItems(0, playerActiveIndex)
                }

                val finalCurrentIndex = if (newCurrentIndex in targetList.indices) newCurrentIndex else 0

                if (finalCurrentIndex > 0) {
                    val previousItems = buildMediaItems(targetList.subList(0, finalCurrentIndex))
                    player.addMediaItems(0, previousItems)
                }
                if (finalCurrentIndex + 1 < targetList.size) {
                    val upcomingItems = buildMediaItems(targetList.subList(finalCurrentIndex + 1, targetList.size))
                    player.addMediaItems(upcomingItems)
                }

            } else {
                // With no active item, the whole list is set at the target index and the old
                // position, and playback resumes only if it was playing before.
                val finalCurrentIndex = if (newCurrentIndex in targetList.indices) newCurrentIndex else 0
                val mediaItems = buildMediaItems(targetList)

                player.setMediaItems(mediaItems, finalCurrentIndex, currentPlaybackPositionMs)
                if (isCurrentlyPlaying) {
                    player.play()
                }
            }
            currentPlaylist.clear()
            currentPlaylist.addAll(targetList)
            currentTrackIndex = if (newCurrentIndex in targetList.indices) newCurrentIndex else 0

        } finally {
            serviceScope.launch(Dispatchers.Main) {
                isUpdatingPlaylist = false
            }
        }

        val savedQueue = currentPlaylist.toList(); val savedIndex = currentTrackIndex
        serviceScope.launch(Dispatchers.IO) { dbHelper.saveCurrentPlaylist(savedQueue, savedIndex) }
        onQueueChanged?.invoke(currentPlaylist, currentTrackIndex)
        onTrackChanged?.invoke(getCurrentTrack(), isPlaying())
    }

    /**
     * Moves one item in both the list and the player, then shifts currentTrackIndex. Example:
     * moving 2 to 7 with current 5 makes current 4; moving 7 to 2 with current 5 makes it 6;
     * moving the current item itself makes current the target index. Invalid or equal indices do
     * nothing.
     */
    fun moveTrackInQueue(fromIndex: Int, toIndex: Int) {
        if (fromIndex !in currentPlaylist.indices || toIndex !in currentPlaylist.indices || fromIndex == toIndex) return

        val trackToMove = currentPlaylist.removeAt(fromIndex)
        currentPlaylist.add(toIndex, trackToMove)

        isUpdatingPlaylist = true

        exoPlayer?.moveMediaItem(fromIndex, toIndex)

        serviceScope.launch(Dispatchers.Main) {
            isUpdatingPlaylist = false
        }

        // Shift the current index when the move crosses it
        val formerCurrentIdx = currentTrackIndex
        if (formerCurrentIdx != fromIndex) {
            if (formerCurrentIdx in minOf(fromIndex, toIndex)..maxOf(fromIndex, toIndex)) {
                currentTrackIndex = if (fromIndex < toIndex) formerCurrentIdx - 1 else formerCurrentIdx + 1
            }
        } else {
            currentTrackIndex = toIndex
        }

        // With shuffle off the edited order becomes the order to restore; with shuffle on the
        // stored original order is left as it was.
        if (!isShuffleEnabled) {
            originalPlaylist.clear()
            originalPlaylist.addAll(currentPlaylist)
        }

        val savedQueue = currentPlaylist.toList(); val savedIndex = currentTrackIndex
        serviceScope.launch(Dispatchers.IO) {
            dbHelper.saveCurrentPlaylist(savedQueue, savedIndex)
        }
        onQueueChanged?.invoke(currentPlaylist, currentTrackIndex)
    }

    /**
     * Pauses when playing; otherwise plays, preparing first when the player is idle, as after
     * ACTION_CLOSE or a playback error, so the same button also revives a stopped player.
     */
    fun togglePlayPause() {
        val player = exoPlayer ?: return
        if (player.isPlaying) player.pause() else {
            if (player.playbackState == Player.STATE_IDLE) player.prepare()
            player.play()
        }
    }

    /**
     * Skips forward, wrapping to the first item when the player reports no next item; ignored in
     * radio mode. play is called in every case, so skipping also resumes a paused player.
     */
    fun playNext() { if (isRadioBroadcastMode) return; exoPlayer?.let { if (it.hasNextMediaItem()) it.seekToNextMediaItem() else if (currentPlaylist.isNotEmpty()) it.seekTo(0, 0L); it.play() } }
    /**
     * Past 3000 ms into a track, restarts it; otherwise goes to the previous item, or wraps to the
     * last one. Example: at 2.5 s on the first item with no previous item, playback jumps to the
     * last item.
     */
    fun playPrevious() { if (isRadioBroadcastMode) return; exoPlayer?.let { if (it.currentPosition > 3000) it.seekTo(0L) else if (it.hasPreviousMediaItem()) it.seekToPreviousMediaItem() else if (currentPlaylist.isNotEmpty()) it.seekTo(currentPlaylist.size - 1, 0L); it.play() } }

    /**
     * Flips shuffle and reorders the queue while the current track keeps playing. Returns the new
     * setting, or false with nothing changed in radio mode; with an empty queue only the flag
     * changes.
     */
    fun toggleShuffle(isCatalog: Boolean = false): Boolean {
        if (isRadioBroadcastMode) return false
        serverShuffleJob?.cancel()

        isShuffleEnabled = !isShuffleEnabled

        if (currentPlaylist.isEmpty()) return isShuffleEnabled

        // The current index comes from currentTrackIndex, then the player's index, then 0,
        // whichever first lies within the list.
        val safeCurrentIndex = currentTrackIndex.takeIf { it in currentPlaylist.indices }
            ?: exoPlayer?.currentMediaItemIndex?.takeIf { it in currentPlaylist.indices }
            ?: 0

        val currentTrack = currentPlaylist.getOrNull(safeCurrentIndex)

        if (isShuffleEnabled) {
            // Catalog queues are shuffled locally at once, then a server batch replaces the
            // upcoming part.
            if (isCatalog || isCatalogQueue) {
                isServerShuffleMode = true

                if (currentTrack != null) {
                    val newQueue = mutableListOf<AudioTrackDto>()
                    newQueue.add(currentTrack)
                    newQueue.addAll(currentPlaylist.filterIndexed { i, _ -> i != safeCurrentIndex }.shuffled())
                    bulkReorderQueue(newQueue, 0)
                }

                serverShuffleJob = serviceScope.launch(Dispatchers.IO) {
                    try {
                        val serverBatch = NetworkConfigManager.api.getRandomAudioBatch(50)
                        withContext(Dispatchers.Main) { replaceUpcomingQueueWithServerBatch(serverBatch) }
                    } catch (_: Exception) {}
                }
            } else {
                isServerShuffleMode = false
                // originalPlaylist is replaced by the current list when it is empty or shorter.
                // The shuffle draws from it and leaves out the current track by id, so every copy
                // of that id is left out.
                if (originalPlaylist.isEmpty() || originalPlaylist.size < currentPlaylist.size) {
                    originalPlaylist.clear()
                    originalPlaylist.addAll(currentPlaylist)
                }
                val shuffledQueue = mutableListOf<AudioTrackDto>()
                if (currentTrack != null) {
                    shuffledQueue.add(currentTrack)
                    val remaining = originalPlaylist.filter { it.id != currentTrack.id }.shuffled()
                    shuffledQueue.addAll(remaining)
                } else {
                    shuffledQueue.addAll(originalPlaylist.shuffled())
                }
                bulkReorderQueue(shuffledQueue, 0)
            }
        } else {
            isServerShuffleMode = false
            // Turning shuffle off restores originalPlaylist and finds the current track in it by
            // id; a track not found, such as one from a server batch, is put first so playback
            // continues. Server shuffle ends here, so other batch tracks are dropped from the
            // queue.
            val restoredQueue = mutableListOf<AudioTrackDto>()
            var targetIndex = 0
            if (originalPlaylist.isNotEmpty()) {
                restoredQueue.addAll(originalPlaylist)
                val newIndex = if (currentTrack != null) {
                    restoredQueue.indexOfFirst { it.id == currentTrack.id }
                } else -1
                if (newIndex != -1) {
                    targetIndex = newIndex
                } else if (currentTrack != null) {
                    restoredQueue.add(0, currentTrack)
                    targetIndex = 0
                }
            } else {
                restoredQueue.addAll(currentPlaylist)
                targetIndex = safeCurrentIndex
            }
            bulkReorderQueue(restoredQueue, targetIndex)
        }
        return isShuffleEnabled
    }

    /**
     * Cycles OFF, ALL, ONE and back to OFF and applies the result to the player; in radio mode it
     * returns OFF and leaves the choice unchanged.
     */
    fun toggleRepeat(): RepeatMode {
        if (isRadioBroadcastMode) return RepeatMode.OFF
        repeatMode = when(repeatMode){ RepeatMode.OFF -> RepeatMode.ALL; RepeatMode.ALL -> RepeatMode.ONE; RepeatMode.ONE -> RepeatMode.OFF }
        exoPlayer?.repeatMode = when(repeatMode){ RepeatMode.OFF -> Player.REPEAT_MODE_OFF; RepeatMode.ALL -> Player.REPEAT_MODE_ALL; RepeatMode.ONE -> Player.REPEAT_MODE_ONE }
        return repeatMode
    }

    /**
     * Blocked in radio mode, where position follows the server; radio code uses
     * seekToRadioPosition instead.
     */
    fun seekTo(positionMs: Long) { if (!isRadioBroadcastMode) exoPlayer?.seekTo(positionMs) }
    fun getCurrentPosition(): Long = exoPlayer?.currentPosition ?: 0L
    /**
     * The player reports an unknown duration as a negative value, which is returned as 0.
     */
    fun getDuration(): Long { val d = exoPlayer?.duration ?: 0L; return if (d < 0) 0L else d }
    fun isPlaying(): Boolean = exoPlayer?.isPlaying ?: false
    fun getCurrentTrack(): AudioTrackDto? { return currentPlaylist.getOrNull(currentTrackIndex) }

    /**
     * Posts the notification for the current track, or does nothing when there is none. Unless
     * forced, a track whose poster is already cached reuses it at once; otherwise the cover is
     * loaded and a poster painted on the IO dispatcher, then the notification is posted on the
     * main thread. A newer call cancels the previous render, and the isActive checks between steps
     * drop stale results.
     */
    @OptIn(UnstableApi::class)
    internal fun updateMediaNotification(forceRegenerate: Boolean = false) {
        val activeTrack = getCurrentTrack() ?: return
        val playing = isPlaying()

        // Reuse the cached artwork when the track has not changed
        if (!forceRegenerate && lastRenderedTrackId == activeTrack.id && currentArtworkBitmap != null && currentArtworkBytes != null) {
            applyNotification(activeTrack, playing, currentArtworkBitmap!!, currentArtworkBytes!!, currentAccentColor)
            return
        }

        lastRenderedTrackId = activeTrack.id

        artworkRenderJob?.cancel()
        artworkRenderJob = serviceScope.launch(Dispatchers.IO) {
            val rawCover = loadTrackCover(activeTrack)

            if (!isActive) return@launch

            val artwork = generateXpTypoPosterArtwork(activeTrack, rawCover)

            if (!isActive) return@launch
            withContext(Dispatchers.Main) {
                currentArtworkBitmap = artwork.bitmap
                currentArtworkBytes = artwork.bytes
                currentAccentColor = artwork.accentColor

                // isPlaying is read again because playback may have changed while the poster was
                // painted.
                applyNotification(activeTrack, isPlaying(), artwork.bitmap, artwork.bytes, artwork.accentColor)
            }
        }
    }

    /**
     * Puts the poster JPEG into the player's playlist metadata for the media session, then posts
     * the notification and keeps the service in the foreground, declaring the media playback type
     * on Android 14 and later. Any exception while building or posting is ignored.
     */
    @OptIn(UnstableApi::class)
    internal fun applyNotification(track: AudioTrackDto, playing: Boolean, artworkBitmap: Bitmap, artworkBytes: ByteArray, accentColor: Int) {
        exoPlayer?.let { p ->
            val systemMetadata = MediaMetadata.Builder()
                .setTitle(track.title)
                .setArtist(track.artist)
                .setAlbumTitle(
                    if (isRadioBroadcastMode) "Радио «$radioStationName»"
                    else "Windows Media Player 9.0"
                )
                .setArtworkData(artworkBytes, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                .build()

            p.playlistMetadata = systemMetadata
        }

        try {
            val notification = buildSystemMediaNotification(track, playing, artworkBitmap, accentColor)
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }

            manager.notify(NOTIFICATION_ID, notification)
        } catch (e: Exception) {}
    }

    /**
     * Builds a colourised, ongoing, silent media-style notification. Tapping opens the community
     * radio screen in radio mode with a community id, otherwise the audio screen. Radio shows play
     * and stop buttons; local playback shows previous, play/pause, next and close, with the first
     * three in the compact view.
     */
    @OptIn(UnstableApi::class)
    private fun buildSystemMediaNotification(track: AudioTrackDto, isPlaying: Boolean, coverBitmap: Bitmap?, accentColor: Int): Notification {
        val notificationIntent = if (isRadioBroadcastMode && radioCommunityId != -1) {
            Intent(this, CommunityActivity::class.java).apply {
                putExtra("COMMUNITY_ID", radioCommunityId)
                putExtra("EXTRA_OPEN_RADIO", true)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        } else {
            Intent(this, AudioActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
        }

        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        fun createServicePendingIntent(action: String, requestCode: Int): PendingIntent {
            val intent = Intent(this, AudioPlayerService::class.java).apply { this.action = action }
            return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // Distinct request codes, 1 to 5, keep each action's PendingIntent from replacing another.
        val playPausePendingIntent = createServicePendingIntent(ACTION_PLAY_PAUSE, 2)
        // The label for the playing state is shared by both modes; only the paused label differs.
        val playPauseLabel = "Пауза"

        val builder = NotificationCompat.Builder(this, CHANNEL_PLAYER_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setLargeIcon(coverBitmap)
            .setColor(accentColor)
            .setColorized(true)
            .setOngoing(true)
            .setSilent(true)
            .setAutoCancel(false)

            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

            .setPriority(NotificationCompat.PRIORITY_LOW)

            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)

        if (isRadioBroadcastMode) {
            val stopRadioPendingIntent = createServicePendingIntent(ACTION_STOP_RADIO, 4)

            builder.setContentTitle("📻 Радио «$radioStationName»")
                .setContentText("${track.artist} — ${track.title}")
                .setSubText("● В ЭФИРЕ • $radioListenersCount в сети")
                .setContentIntent(pendingIntent)
                .setStyle(MediaStyleNotificationHelper.MediaStyle(mediaSession!!).setShowActionsInCompactView(0, 1))
                .addAction(if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play, if (isPlaying) playPauseLabel else "Эфир", playPausePendingIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Выключить", stopRadioPendingIntent)

        } else {
            val prevPendingIntent = createServicePendingIntent(ACTION_PREV, 1)
            val nextPendingIntent = createServicePendingIntent(ACTION_NEXT, 3)
            val closePendingIntent = createServicePendingIntent(ACTION_CLOSE, 5)

            builder.setContentTitle(track.title)
                .setContentText(track.artist)
                .setSubText("Windows Media Player 9.0")
                .setContentIntent(pendingIntent)
                .setStyle(MediaStyleNotificationHelper.MediaStyle(mediaSession!!).setShowActionsInCompactView(0, 1, 2))
                .addAction(android.R.drawable.ic_media_previous, "Предыдущий", prevPendingIntent)
                .addAction(if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play, if (isPlaying) playPauseLabel else "Воспроизведение", playPausePendingIntent)
                .addAction(android.R.drawable.ic_media_next, "Следующий", nextPendingIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Выключить", closePendingIntent)
        }

        val builtNotification = builder.build()
        // The foreground, no-clear and ongoing flags are added to the built notification to mark
        // it as ongoing and not clearable.
        builtNotification.flags = builtNotification.flags or Notification.FLAG_FOREGROUND_SERVICE or Notification.FLAG_NO_CLEAR or Notification.FLAG_ONGOING_EVENT
        return builtNotification
    }

    /**
     * Channels exist from Android 8.0; older versions skip this. The low-importance channel has no
     * sound, vibration or badge and shows in full on the lock screen. Its id is fixed, so settings
     * the user changes for it carry over between launches.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                CHANNEL_PLAYER_ID,
                "Windows Media Player (Шторка)",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Системный плеер Windows XP Luna в панели быстрых настроек"
                setShowBadge(false)
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Cancels the jobs and the scope before releasing the session, voice clip, radio connection
     * and player, so the remaining main-thread steps of those coroutines are cancelled. Artwork
     * references and the cover cache are cleared; the bitmaps are not recycled here.
     */
    override fun onDestroy() {
        serverShuffleJob?.cancel()
        artworkRenderJob?.cancel()
        serviceScope.cancel()
        mediaSession?.release()
        mediaSession = null

        voicePlayer?.release(); voicePlayer = null
        radioManager?.disconnect(); radioManager = null
        exoPlayer?.release(); exoPlayer = null

        currentArtworkBitmap = null
        currentArtworkBytes = null
        coverCache.evictAll()
        reportedTrackDurations.clear()
        super.onDestroy()
    }

}
