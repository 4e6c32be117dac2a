package com.elnono.popitka2

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector

import androidx.appcompat.widget.AppCompatImageView

/**
 * Zoom/Pan image view
 *
 * - Все преобразования выполняются над baseMatrix, которая затем ставится как imageMatrix.
 * - Fit-to-screen и клемпинг считаются по размеру вью.
 * - Пропуск расчёта fit при нулевых размерах картинки или вью.
 * - Programmatic controls: zoomIn/Out/reset.
 */
class XpZoomImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    // ===== ZOOM/PAN STATE =====
    private val baseMatrix = Matrix()           // базовая матрица масштабирования (fit to center)
    private val matrixValues = FloatArray(9)

    private var viewWidth = 0
    private var viewHeight = 0
    private var origWidth = 0f
    private var origHeight = 0f

    private var minScale = 1f   // на выходе из fit
    private var maxScale = 5f   // максимум
    private var currentScale = 1f

    // Touch handling
    private var mode = NONE
    private val lastTouchPoint = PointF()
    private val startTouchPoint = PointF()

    // Detectors
    private val scaleDetector: ScaleGestureDetector
    private val gestureDetector: GestureDetector

    init {
        // Детекторы
        scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val sf = detector.scaleFactor
                val target = currentScale * sf
                // A pinch step that would leave minScale..maxScale is dropped whole rather than
                // trimmed, so the zoom can stop slightly short of either limit.
                if (target in minScale..maxScale) {
                    currentScale = target
                    baseMatrix.postScale(sf, sf, detector.focusX, detector.focusY)
                    clamp()
                    imageMatrix = baseMatrix
                    notifyZoomChanged()
                }
                return true
            }
        })

        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                // если уже увеличено — вернуть fit; если в базе — прижать до 2.5x относительно тапа
                val currentGestureScale = currentScale / minScale
                val target = if (currentGestureScale > 1.5f) 1f else  2.5f
                val factor = target / currentGestureScale
                currentScale = minScale * target
                baseMatrix.postScale(factor, factor, e.x, e.y)
                clamp()
                imageMatrix = baseMatrix
                notifyZoomChanged()
                return true
            }
        })

        // Отрисовка через матрицу
        scaleType = ScaleType.MATRIX
        imageMatrix = baseMatrix
    }

    // ===== PUBLIC API =====

    private var onZoomChangeListener: ((Int) -> Unit)? = null

    /**
     * Публичный callback для обновления UI (процент зума).
     */
    fun setOnZoomChangeListener(listener: (Int) -> Unit) {
        onZoomChangeListener = listener
    }

    private fun notifyZoomChanged() {
        // Reported as a whole percent of the fit scale, truncated, e.g. 1.25 gives 125.
        val percent = (currentScale * 100f).toInt()
        onZoomChangeListener?.invoke(percent)
    }

    /**
     * Установка drawable: сохраняем исходные размеры и применяем fit.
     */
    override fun setImageDrawable(d: Drawable?) {
        super.setImageDrawable(d)
        if (d != null) {
            // Берём intrinsic размеры
            origWidth = d.intrinsicWidth.toFloat()
            origHeight = d.intrinsicHeight.toFloat()
            // если вью ещё не измерена — fit применится в onMeasure
            fitImageToCenter()
        }
    }

    /**
     * Устанавливаем размеры (после измерений) — здесь можно считать fit.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)
        // Если drawable уже задан — применим fit
        fitImageToCenter()
    }

    /**
     * Основной алгоритм fit-to-screen:
     * 1) Берём размеры вью
     * 2) scaleToFit = min(scaleX, scaleY)
     * 3) baseMatrix = scale(scaleToFit) + translate центр
     * 4) currentScale = 1f (локальный зум поверх базы)
     */
    fun fitImageToCenter() {
        // Until both the drawable size and the view size are known the matrix is left untouched,
        // so a drawable set before measuring is fitted later from onMeasure.
        if (origWidth <= 0f || origHeight <= 0f) return
        if (viewWidth <= 0 || viewHeight <= 0) return

        val contentWidth = viewWidth.toFloat()
        val contentHeight = viewHeight.toFloat()

        // вычисляем “подходящий” масштаб
        val scaleX = contentWidth / origWidth
        val scaleY = contentHeight / origHeight
        // The smaller ratio fits the whole image: a 2000x1000 image in a 1000x1000 view gives
        // min(0.5, 1.0) = 0.5, showing 1000x500 centred with dy = 250.
        val scaleToFit = minOf(scaleX, scaleY)

        // строим baseMatrix
        baseMatrix.reset()
        baseMatrix.postScale(scaleToFit, scaleToFit)

        // центрируем
        val dx = (contentWidth - origWidth * scaleToFit) / 2f
        val dy = (contentHeight - origHeight * scaleToFit) / 2f
        baseMatrix.postTranslate(dx, dy)

        // локальный зум считаем умножением поверх базы
        currentScale = 1f
        imageMatrix = baseMatrix
        notifyZoomChanged()
    }

    fun zoomIn() {
        if (currentScale >= maxScale) return
        // Each step multiplies by 1.25 and stops at maxScale; from 4.5 the target is 5, so the
        // factor is 5 / 4.5 ≈ 1.11.
        val target = (currentScale * 1.25f).coerceAtMost(maxScale)
        val factor = target / currentScale
        currentScale = target
        baseMatrix.postScale(factor, factor, viewWidth / 2f, viewHeight / 2f)
        clamp()
        imageMatrix = baseMatrix
        notifyZoomChanged()
    }

    fun zoomOut() {
        if (currentScale <= minScale) return
        // 0.8 undoes one 1.25 step, so zoomIn followed by zoomOut returns to the same scale unless
        // a limit cut the step short.
        val target = (currentScale * 0.8f).coerceAtLeast(minScale)
        val factor = target / currentScale
        currentScale = target
        baseMatrix.postScale(factor, factor, viewWidth / 2f, viewHeight / 2f)
        clamp()
        imageMatrix = baseMatrix
        notifyZoomChanged()
    }

    fun resetZoom() {
        fitImageToCenter()
    }

    // ===== TOUCH HANDLING =====

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // super.onTouchEvent(event) не вызывается
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)

        val point = PointF(event.x, event.y)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchPoint.set(point)
                startTouchPoint.set(lastTouchPoint)
                mode = DRAG
            }
            // Lifting any finger ends the drag, so panning does not resume with the remaining
            // finger until a new ACTION_DOWN.
            MotionEvent.ACTION_POINTER_UP,
            MotionEvent.ACTION_UP -> {
                mode = NONE
            }
            MotionEvent.ACTION_MOVE -> {
                // At the fitted scale the image already fits the view, so panning is skipped and
                // clamp would only re-centre it.
                if (mode == DRAG && currentScale > minScale) {
                    val dx = point.x - lastTouchPoint.x
                    val dy = point.y - lastTouchPoint.y
                    baseMatrix.postTranslate(dx, dy)
                    clamp()
                    imageMatrix = baseMatrix
                    // The anchor is updated only after a move that was applied, so each step
                    // translates by the distance since the last handled point.
                    lastTouchPoint.set(point.x, point.y)
                }
            }
        }
        return true
    }

    // ===== INTERNALS =====

    /**
     * Клемпинг, чтобы не вылезать за пределы и не оставлять пустоты.
     * Работаем только через baseMatrix. Значения считаем по размеру вью.
     */
    private fun clamp() {
        // Текущая матрица = baseMatrix. Нужны значения масштаба и сдвига по X/Y.
        // matrixValues — 9 элементов: [scaleX, skewX, transX, skewY, scaleY, transY, persp0, persp1, persp2]
        baseMatrix.getValues(matrixValues)
        val transX = matrixValues[Matrix.MTRANS_X]
        val transY = matrixValues[Matrix.MTRANS_Y]
        val sX = matrixValues[Matrix.MSCALE_X]
        val sY = matrixValues[Matrix.MSCALE_Y]

        // Scaled size comes from the matrix scale alone; skew is never set here, so these cover
        // the drawn image.
        val scaledW = origWidth * sX
        val scaledH = origHeight * sY
        val rectW = viewWidth.toFloat()
        val rectH = viewHeight.toFloat()

        var dx = 0f
        var dy = 0f

        // по X
        if (scaledW < rectW) {
            // центр
            val targetX = (rectW - scaledW) / 2f
            dx = targetX - transX
        } else {
            // клампим
            if (transX > 0) dx = -transX
            if (transX + scaledW < rectW) dx = rectW - (transX + scaledW)
        }

        // по Y
        if (scaledH < rectH) {
            val targetY = (rectH - scaledH) / 2f
            dy = targetY - transY
        } else {
            if (transY > 0) dy = -transY
            if (transY + scaledH < rectH) dy = rectH - (transY + scaledH)
        }

        // The correction is applied after the zoom or pan, so every caller must set imageMatrix
        // after calling clamp.
        baseMatrix.postTranslate(dx, dy)
    }

    companion object {
        private const val NONE = 0
        private const val DRAG = 1
    }
}
