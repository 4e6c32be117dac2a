package com.elnono.popitka2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

object XpBalloonNotification {

    /**
     * Показывает кастомный красивый балун со звуком
     */
    fun show(activity: Activity, title: String, message: String, onClick: (() -> Unit)? = null) {
        // Any thread may call show; views and animations must be touched on the UI thread.
        activity.runOnUiThread {
            // 1. ИГРАЕМ СВОЙ ЗВУК ЧЕРЕЗ ТОНГЕНЕРАТОР
            try {
                // A new ToneGenerator is created per call at volume 80 out of 100 and is released
                // once its tone has played.
                val toneG = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
                // Воспроизводим короткий тон уведомления
                toneG.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
                Handler(Looper.getMainLooper()).postDelayed({ toneG.release() }, 500)
            } catch (e: Exception) {
                // Игнорируем ошибки аудио-сервиса
            }

            // Without the content frame there is nowhere to attach the balloon, so the beep still
            // plays but nothing is shown.
            val rootView = activity.findViewById<ViewGroup>(android.R.id.content) ?: return@runOnUiThread

            // 2. РАЗДУВАЕМ ЕДИНЫЙ КАСТОМНЫЙ КРАСИВЫЙ ЛЭЙАУТ (XML)
            val balloonView = LayoutInflater.from(activity).inflate(R.layout.view_xp_balloon, rootView, false)

            val tvTitle = balloonView.findViewById<TextView>(R.id.tvBalloonTitle)
            val tvMessage = balloonView.findViewById<TextView>(R.id.tvBalloonMessage)
            val ivClose = balloonView.findViewById<ImageView>(R.id.btnBalloonClose)

            tvTitle.text = title
            tvMessage.text = message

            // 3. НАСТРАИВАЕМ ПОЗИЦИЮ В ВЕРХНЕЙ ЧАСТИ ЭКРАНА
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.TOP
            // Margins are raw pixels, not dp, so the visible gap shrinks on denser screens.
            params.topMargin = 40 // Отступ от статус бара
            params.leftMargin = 16
            params.rightMargin = 16

            rootView.addView(balloonView, params)

            // 4. АНИМАЦИЯ ПОЯВЛЕНИЯ
            balloonView.apply {
                alpha = 0f
                // Starts 60 px above its final spot and slides down while fading in over 250 ms.
                translationY = -60f
                animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(250)
                    .start()
            }

            // 5. ЛОГИКА ЗАКРЫТИЯ КРЕСТИКОМ
            ivClose.setOnClickListener {
                dismiss(balloonView, rootView)
            }

            // 6. ЛОГИКА НАЖАТИЯ НА ВЕСЬ БАЛУН (ПЕРЕХОД)
            balloonView.setOnClickListener {
                // Dismissing first means the balloon starts fading out before the caller's
                // navigation runs.
                dismiss(balloonView, rootView)
                onClick?.invoke()
            }

            // 7. АВТОЗАКРЫТИЕ ЧЕРЕЗ 5.5 СЕКУНД
            balloonView.postDelayed({
                // Skips the timed dismiss when a tap already removed the view, so removeView is
                // not repeated.
                if (balloonView.parent != null) {
                    dismiss(balloonView, rootView)
                }
            }, 5500)
        }
    }

    /**
     * Removal waits for the 200 ms fade to end; a second call before then only restarts the
     * animation and replaces the listener.
     */
    private fun dismiss(view: View, rootView: ViewGroup) {
        view.animate()
            .alpha(0f)
            .translationY(-40f)
            .setDuration(200)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    rootView.removeView(view)
                }
            })
            .start()
    }
}
