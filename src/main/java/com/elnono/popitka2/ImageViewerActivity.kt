/*
 * Shows one image, taken from a URL passed in the launching intent, on a zoomable view with zoom
 * and close buttons. The start helper packs the URL and title into extras, and onCreate reads them
 * back. onCreate then inflates the layout, binds the views, wires the listeners and calls
 * loadImage. loadImage rejects a blank URL or a blank result from
 * NetworkConfigManager.getSafeImageUrl by closing the screen. Otherwise Glide loads the image into
 * the zoom view, and its listener hides the progress bar and updates the status text.
 */
package com.elnono.popitka2

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Отдельный экран для просмотра изображения с масштабированием.
 */
class ImageViewerActivity : AppCompatActivity() {

    /**
     * Every view field is lateinit and is assigned only in initViews, so touching one before
     * onCreate runs throws UninitializedPropertyAccessException.
     */
    private lateinit var tvWindowTitle: TextView
    private lateinit var btnCloseWindow: Button
    private lateinit var btnZoomIn: Button
    private lateinit var btnZoomOut: Button
    private lateinit var btnResetZoom: Button
    private lateinit var btnExit: Button

    private lateinit var zoomImageView: XpZoomImageView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var tvStatusText: TextView
    private lateinit var tvZoomLevel: TextView

    companion object {
        /**
         * These keys are shared by start and onCreate and must stay identical, or onCreate reads
         * null and falls back to its defaults.
         */
        private const val EXTRA_IMAGE_URL = "extra_image_url"
        private const val EXTRA_IMAGE_TITLE = "extra_image_title"

        /**
         * A null title is stored as a null extra, so onCreate shows its default title instead.
         */
        fun start(context: Context, imageUrl: String, title: String? = null) {
            val intent = Intent(context, ImageViewerActivity::class.java).apply {
                putExtra(EXTRA_IMAGE_URL, imageUrl)
                putExtra(EXTRA_IMAGE_TITLE, title)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)

        // initViews must run before setupListeners and loadImage, because both of them read the
        // lateinit view fields.
        initViews()
        setupListeners()

        // A missing URL extra becomes an empty string, so loadImage's blank check closes the
        // screen rather than starting a load.
        val imageUrl = intent.getStringExtra(EXTRA_IMAGE_URL) ?: ""
        val title = intent.getStringExtra(EXTRA_IMAGE_TITLE) ?: "Просмотр изображений"

        tvWindowTitle.text = title
        loadImage(imageUrl)
    }

    private fun initViews() {
        tvWindowTitle = findViewById(R.id.tvWindowTitle)
        btnCloseWindow = findViewById(R.id.btnCloseWindow)
        btnZoomIn = findViewById(R.id.btnZoomIn)
        btnZoomOut = findViewById(R.id.btnZoomOut)
        btnResetZoom = findViewById(R.id.btnResetZoom)
        btnExit = findViewById(R.id.btnExit)

        zoomImageView = findViewById(R.id.zoomImageView)
        loadingProgress = findViewById(R.id.loadingProgress)
        tvStatusText = findViewById(R.id.tvStatusText)
        tvZoomLevel = findViewById(R.id.tvZoomLevel)
    }

    private fun setupListeners() {
        btnCloseWindow.setOnClickListener { finish() }
        btnExit.setOnClickListener { finish() }

        btnZoomIn.setOnClickListener { zoomImageView.zoomIn() }
        btnZoomOut.setOnClickListener { zoomImageView.zoomOut() }
        btnResetZoom.setOnClickListener { zoomImageView.resetZoom() }

        // Each zoom change rewrites the label as the reported value plus a percent sign, so 150
        // shows as "150%".
        zoomImageView.setOnZoomChangeListener { zoomLevel ->
            tvZoomLevel.text = "$zoomLevel%"
        }
    }

    private fun loadImage(rawUrl: String) {
        // isBlank also catches whitespace-only input such as "   ", so the screen closes before
        // any network work.
        if (rawUrl.isBlank()) {
            Toast.makeText(this, "Путь к изображению не указан", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The result is checked separately, so a non-blank raw URL can still close the screen with
        // a different message.
        val safeImageUrl = NetworkConfigManager.getSafeImageUrl(rawUrl, "")

        if (safeImageUrl.isBlank()) {
            Toast.makeText(this, "Некорректный адрес изображения", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The progress bar becomes visible here and is hidden again in both listener callbacks,
        // whether the load succeeds or fails.
        loadingProgress.visibility = android.view.View.VISIBLE
        tvStatusText.text = "Загрузка изображения..."

        Glide.with(this)
            .load(safeImageUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    loadingProgress.visibility = android.view.View.GONE
                    tvStatusText.text = "Ошибка загрузки файла"
                    Toast.makeText(this@ImageViewerActivity, "Не удалось открыть изображение", Toast.LENGTH_SHORT).show()
                    // Returning false leaves the failure to Glide's normal handling on the target
                    // instead of marking it as consumed here.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    loadingProgress.visibility = android.view.View.GONE
                    // The size comes from the drawable's intrinsic dimensions, so a drawable
                    // without a fixed size reports -1 and shows "-1x-1".
                    tvStatusText.text = "Разрешение: ${resource.intrinsicWidth}x${resource.intrinsicHeight}"

                    // После загрузки вписываем изображение в рамку
                    zoomImageView.fitImageToCenter()
                    // Returning false lets Glide go on to set the drawable on zoomImageView
                    // itself.
                    return false
                }
            })
            .into(zoomImageView)
    }
}
