/*
 * Shows two payment dialogs built from the same donation layout: a donation with a free amount,
 * preset buttons and limits from the server, and a fixed 299-rouble premium purchase that reshapes
 * that same layout. In both, the submit button checks the input and the offer checkbox, asks the
 * backend for a payment link on the IO dispatcher, opens that link in a browser and then starts a
 * polling coroutine. Polling asks for the invoice state every 5 seconds, up to 25 times. When the
 * invoice is credited it dismisses the dialog, shows a balloon and a Toast, and calls the caller's
 * callback. All coroutines run in the activity's lifecycleScope, so they are cancelled when that
 * lifecycle is destroyed, and view updates happen on its main dispatcher.
 */
package com.elnono.popitka2

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DonateDialog {

    /**
     * Универсальный вызов диалога пожертвования
     *
     * @param activity Текущая активность
     * @param onSuccess Колбэк, вызываемый при успешном зачислении (возвращает количество начисленных очков)
     */
    fun show(activity: Activity, onSuccess: ((Double) -> Unit)? = null) {
        // If the activity is not a LifecycleOwner, the method returns without showing anything,
        // because every request and the polling need its lifecycleScope.
        val lifecycleOwner = activity as? androidx.lifecycle.LifecycleOwner ?: return
        val scope = lifecycleOwner.lifecycleScope

        // FEATURE_NO_TITLE has to be requested before setContentView, or the window rejects it.
        // The transparent background lets the layout's own shape show through.
        val dialog = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_donate)
            window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                // Задаём ширину диалога 94% от экрана для красоты
                val displayWidth = activity.resources.displayMetrics.widthPixels
                // For example, on a screen 1080 pixels wide the dialog is 1015 pixels wide (1080 *
                // 0.94 = 1015.2, truncated by toInt). The height follows the content.
                setLayout((displayWidth * 0.94).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }

        // Инициализация UI компонентов
        val btnDonateClose = dialog.findViewById<Button>(R.id.btnDonateClose)
        val btnPreset100 = dialog.findViewById<Button>(R.id.btnPreset100)
        val btnPreset300 = dialog.findViewById<Button>(R.id.btnPreset300)
        val btnPreset500 = dialog.findViewById<Button>(R.id.btnPreset500)
        val btnPreset1000 = dialog.findViewById<Button>(R.id.btnPreset1000)
        
        val etDonateAmount = dialog.findViewById<EditText>(R.id.etDonateAmount)
        val cbDonateAccept = dialog.findViewById<CheckBox>(R.id.cbDonateAccept)
        val pbDonateLoading = dialog.findViewById<ProgressBar>(R.id.pbDonateLoading)
        val tvDonateStatus = dialog.findViewById<TextView>(R.id.tvDonateStatus)
        val btnSubmitDonate = dialog.findViewById<Button>(R.id.btnSubmitDonate)

        // Для хранения лимитов
        var minAmount = 10
        // These defaults apply until the status response arrives. The submit listener reads these
        // variables at click time, so a click made before the response is checked against
        // 10..15000.
        var maxAmount = 15000

        // Грузим статус и лимиты Robokassa с бэкенда
        scope.launch {
            try {
                // withContext returns on the main thread, so the limits and the views below are
                // changed only from the UI thread.
                val status = withContext(Dispatchers.IO) {
                    NetworkConfigManager.api.getRobokassaStatus()
                }
                minAmount = status.min_amount
                maxAmount = status.max_amount
                
                // Если приём пожертвований выключен
                if (!status.enabled) {
                    tvDonateStatus.visibility = View.VISIBLE
                    tvDonateStatus.text = "Приём платежей временно приостановлен"
                    btnSubmitDonate.isEnabled = false
                }
            } catch (e: Exception) {
                // Молча игнорируем, остаются лимиты по умолчанию
            }
        }

        // Кнопки предустановленных сумм
        btnPreset100.setOnClickListener { etDonateAmount.setText("100") }
        // Presets only fill the field. The submit listener still applies the same min/max and
        // offer checks to them.
        btnPreset300.setOnClickListener { etDonateAmount.setText("300") }
        btnPreset500.setOnClickListener { etDonateAmount.setText("500") }
        btnPreset1000.setOnClickListener { etDonateAmount.setText("1000") }

        // Закрытие
        btnDonateClose.setOnClickListener { dialog.dismiss() }

        // Нажатие "Перейти к оплате"
        btnSubmitDonate.setOnClickListener {
            // toIntOrNull gives null for "", "150.5" or text that does not fit an Int. "-5" parses
            // and is then rejected by the range check.
            val amountStr = etDonateAmount.text.toString().trim()
            val amount = amountStr.toIntOrNull()

            // 1. Валидация суммы
            if (amount == null) {
                tvDonateStatus.visibility = View.VISIBLE
                tvDonateStatus.text = "Введите корректную сумму числом"
                return@setOnClickListener
            }
            // Both bounds are inclusive. With the defaults, 10 and 15000 pass, while 9 and 15001
            // fail.
            if (amount < minAmount || amount > maxAmount) {
                tvDonateStatus.visibility = View.VISIBLE
                tvDonateStatus.text = "Сумма должна быть от $minAmount до $maxAmount ₽"
                return@setOnClickListener
            }

            // 2. Валидация оферты
            if (!cbDonateAccept.isChecked) {
                tvDonateStatus.visibility = View.VISIBLE
                tvDonateStatus.text = "Подтвердите согласие с условиями оферты"
                return@setOnClickListener
            }

            // Блокируем UI на время запроса
            pbDonateLoading.visibility = View.VISIBLE
            tvDonateStatus.visibility = View.GONE
            btnSubmitDonate.isEnabled = false
            btnSubmitDonate.text = "Формирование счёта..."

            scope.launch {
                try {
                    // Запрашиваем ссылку от сервера
                    val response = withContext(Dispatchers.IO) {
                        // The amount goes to the server as a Double and the currency is fixed to
                        // RUB. For example, 300 is sent as 300.0.
                        NetworkConfigManager.api.getRobokassaLink(amount = amount.toDouble(), currency = "RUB")
                    }

                    pbDonateLoading.visibility = View.GONE
                    tvDonateStatus.visibility = View.VISIBLE
                    tvDonateStatus.setTextColor(Color.parseColor("#008000")) // Зеленый статус
                    tvDonateStatus.text = "Счёт №${response.invoice_id} создан. Ожидание оплаты..."
                    // Pressing the re-enabled button runs the whole listener again, which requests
                    // a new invoice instead of reopening the previous URL.
                    btnSubmitDonate.text = "Перейти к оплате повторно"
                    btnSubmitDonate.isEnabled = true

                    // Открываем кассу Robokassa в браузере
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(response.payment_url))
                    // The browser opens in its own task. If no app can handle the URL,
                    // startActivity throws, the catch block below shows the error, and no polling
                    // starts.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivity(intent)

                    // 3. Запускаем автоматический поллинг статуса
                    pollInvoiceStatus(activity, scope, response.invoice_id, dialog, onSuccess)

                } catch (e: Exception) {
                    pbDonateLoading.visibility = View.GONE
                    tvDonateStatus.visibility = View.VISIBLE
                    tvDonateStatus.setTextColor(Color.parseColor("#CC0000")) // Красный статус
                    
                    // The exception message is shown to the user as it is. The fixed text is used
                    // only when the message is null.
                    val errorMsg = e.message ?: "Ошибка формирования ссылки на оплату"
                    tvDonateStatus.text = errorMsg
                    btnSubmitDonate.isEnabled = true
                    btnSubmitDonate.text = "💳 Перейти к оплате (СБП / Карты)"
                }
            }
        }

        // The status request was launched before this call, so its response may arrive before or
        // after the dialog appears.
        dialog.show()
    }

    /**
     * Диалог покупки вечного Премиум-статуса
     */
    fun showPremium(activity: Activity, reason: String = "", onSuccess: (() -> Unit)? = null) {
        // Same guard as in show: without a lifecycle owner there is no scope for the requests.
        val lifecycleOwner = activity as? androidx.lifecycle.LifecycleOwner ?: return
        val scope = lifecycleOwner.lifecycleScope

        // This uses the same layout and width as show, so both dialogs rely on the same view IDs.
        val dialog = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_donate)
            window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                val displayWidth = activity.resources.displayMetrics.widthPixels
                setLayout((displayWidth * 0.94).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }

        val tvDonateDialogTitle = dialog.findViewById<TextView>(R.id.tvDonateDialogTitle)
        val btnDonateClose = dialog.findViewById<Button>(R.id.btnDonateClose)
        val btnPreset100 = dialog.findViewById<Button>(R.id.btnPreset100)
        val etDonateAmount = dialog.findViewById<EditText>(R.id.etDonateAmount)
        val cbDonateAccept = dialog.findViewById<CheckBox>(R.id.cbDonateAccept)
        val pbDonateLoading = dialog.findViewById<ProgressBar>(R.id.pbDonateLoading)
        val tvDonateStatus = dialog.findViewById<TextView>(R.id.tvDonateStatus)
        val btnSubmitDonate = dialog.findViewById<Button>(R.id.btnSubmitDonate)

        // Перестраиваем UI под Премиум
        tvDonateDialogTitle.text = "🌟 Вечный Премиум — Стрекоза"
        
        // Скрываем блок с кнопками пресетов
        val parentLayout = btnPreset100.parent as? View
        // This hides whatever view directly contains btnPreset100. If that parent is not a View,
        // nothing is hidden.
        parentLayout?.visibility = View.GONE

        // Формируем информационный блок
        val premiumInfo = if (reason == "kolobok") {
            "😀 Для отправки анимированных колобков ICQ требуется вечный Премиум-статус!\n\n"
        } else if (reason == "audio_cache") {
            "💾 Для кеширования и сохранения треков в память требуется вечный Премиум-статус!\n\n"
        } else {
            "🌟 Возможность доступна только обладателям вечного Премиум-статуса!\n\n"
        }

        // This depends on the layout tree: it takes the first child of the amount field's parent,
        // then that child's second child. If the structure differs, the as? casts give null and
        // the description is not replaced.
        val descView = (dialog.findViewById<View>(R.id.etDonateAmount).parent as? ViewGroup)?.getChildAt(0) as? ViewGroup
        val infoLabel = descView?.getChildAt(1) as? TextView
        infoLabel?.text = premiumInfo +
            "★ Стоимость: ровно 299 ₽ навсегда (без подписок и скрытых списаний).\n" +
            "★ Доступ ко всем 101 анимированным колобкам ICQ в переписке.\n" +
            "★ Безлимитное сохранение и воспроизведение музыки без интернета.\n" +
            "★ Атомарная разблокировка сразу после подтверждения оплаты.\n" +
            "★ Оплата банковскими картами (Мир, Visa, Mastercard) и через СБП.\n" +
            "★ Фискальный чек на указанный Email."

        // Задаем фиксированную сумму 299
        etDonateAmount.setText("299")
        // The field is filled and locked only for display. getPremiumRobokassaLink takes no
        // arguments, so the amount actually billed comes from the server.
        etDonateAmount.isEnabled = false
        etDonateAmount.isFocusable = false

        btnSubmitDonate.text = "🌟 Подключить Премиум за 299 ₽"
        btnSubmitDonate.setTextColor(Color.parseColor("#003399"))

        btnDonateClose.setOnClickListener { dialog.dismiss() }

        // Only the offer checkbox is checked here, because there is no amount to validate.
        btnSubmitDonate.setOnClickListener {
            // Валидация оферты
            if (!cbDonateAccept.isChecked) {
                tvDonateStatus.visibility = View.VISIBLE
                tvDonateStatus.text = "Подтвердите согласие с условиями оферты"
                return@setOnClickListener
            }

            pbDonateLoading.visibility = View.VISIBLE
            tvDonateStatus.visibility = View.GONE
            btnSubmitDonate.isEnabled = false
            btnSubmitDonate.text = "Формирование счёта..."

            scope.launch {
                try {
                    // Запрашиваем ссылку Премиума от бэкенда Стрекоза
                    val response = withContext(Dispatchers.IO) {
                        NetworkConfigManager.api.getPremiumRobokassaLink()
                    }

                    pbDonateLoading.visibility = View.GONE
                    tvDonateStatus.visibility = View.VISIBLE
                    tvDonateStatus.setTextColor(Color.parseColor("#008000"))
                    tvDonateStatus.text = "Счёт №${response.invoice_id} создан. Ожидание оплаты..."
                    btnSubmitDonate.text = "Перейти к оплате повторно"
                    btnSubmitDonate.isEnabled = true

                    // Открываем кассу Robokassa в браузере
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(response.payment_url))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // If opening the URL throws, the catch block restores the button, and no
                    // polling starts for this invoice.
                    activity.startActivity(intent)

                    // Запускаем автоматический поллинг статуса
                    pollPremiumInvoiceStatus(activity, scope, response.invoice_id, dialog, onSuccess)

                } catch (e: Exception) {
                    pbDonateLoading.visibility = View.GONE
                    tvDonateStatus.visibility = View.VISIBLE
                    tvDonateStatus.setTextColor(Color.parseColor("#CC0000"))
                    tvDonateStatus.text = e.message ?: "Ошибка формирования ссылки на оплату"
                    btnSubmitDonate.isEnabled = true
                    btnSubmitDonate.text = "🌟 Подключить Премиум за 299 ₽"
                }
            }
        }

        dialog.show()
    }

    /**
     * Авто-поллинг статуса оплаты каждые 5 секунд (макс 2 минуты)
     */
    private fun pollInvoiceStatus(
        activity: Activity,
        scope: CoroutineScope,
        invoiceId: Int,
        dialogToDismiss: Dialog?,
        onSuccess: ((Double) -> Unit)?
    ) {
        // The loop lives in the activity's lifecycleScope and not in the dialog's, so it keeps
        // polling after the user closes the dialog and stops only on success, after the attempt
        // limit, or on lifecycle destruction.
        scope.launch {
            var attempts = 0
            val maxAttempts = 25 // 25 попыток * 5 секунд = примерно 2 минуты ожидания

            // The delay comes before each request, so the first check happens 5 seconds after the
            // link opens. At most 25 × 5 s = 125 s pass before the loop gives up without any
            // message.
            while (isActive && attempts < maxAttempts) {
                kotlinx.coroutines.delay(5000) // ждем 5 секунд
                attempts++

                try {
                    // attempts is incremented before the request, so a failed request uses up an
                    // attempt. A response with credited false simply loops again.
                    val resp = withContext(Dispatchers.IO) {
                        NetworkConfigManager.api.getRobokassaInvoiceState(invoiceId)
                    }

                    if (resp.credited) {
                        // ТРАНЗАКЦИЯ ЗАЧИСЛЕНА!
                        val pointsStr = if (resp.points_awarded % 1.0 == 0.0) {
                            resp.points_awarded.toLong().toString()
                        } else {
                            String.format("%.2f", resp.points_awarded)
                        }

                        // Закрываем диалог, если он все еще открыт
                        if (dialogToDismiss != null && dialogToDismiss.isShowing) {
                            dialogToDismiss.dismiss()
                        }

                        // Показываем красивое уведомление из Стрекозы
                        com.elnono.popitka2.XpBalloonNotification.show(
                            activity = activity,
                            title = "Стрекоза — Поддержка",
                            message = "💖 Оплата счёта №$invoiceId прошла успешно! Вам начислено $pointsStr очков рейтинга и ★."
                        )

                        // Вывод системного Toast
                        android.widget.Toast.makeText(activity, "Начислено $pointsStr очков рейтинга и ★!", android.widget.Toast.LENGTH_LONG).show()

                        // Вызываем колбэк успеха с передачей начисленных очков
                        onSuccess?.invoke(resp.points_awarded)

                        // Leaving the loop ends the coroutine, so the user is notified only once
                        // per invoice.
                        break // Выходим из поллинга
                    }
                } catch (e: Exception) {
                    // Игнорируем ошибки сети во время ожидания, продолжаем поллинг
                }
            }
        }
    }

    /**
     * Авто-поллинг статуса оплаты Вечного Премиума
     */
    private fun pollPremiumInvoiceStatus(
        activity: Activity,
        scope: CoroutineScope,
        invoiceId: Int,
        dialogToDismiss: Dialog?,
        onSuccess: (() -> Unit)?
    ) {
        // Same timing as the donation poller: a delay before each request, errors use up an
        // attempt, and the loop gives up silently after 25 tries.
        scope.launch {
            var attempts = 0
            val maxAttempts = 25 // 2 минуты ожидания

            while (isActive && attempts < maxAttempts) {
                kotlinx.coroutines.delay(5000)
                attempts++

                try {
                    val resp = withContext(Dispatchers.IO) {
                        NetworkConfigManager.api.getRobokassaInvoiceState(invoiceId)
                    }

                    if (resp.credited) {
                        // УСПЕХ! ВЕЧНЫЙ ПРЕМИУМ АКТИВИРОВАН
                        // Взводим локальный флаг премиума
                        com.elnono.popitka2.NetworkConfigManager.setPremiumUser(activity, true)

                        // Закрываем диалог
                        if (dialogToDismiss != null && dialogToDismiss.isShowing) {
                            dialogToDismiss.dismiss()
                        }

                        // Уведомляем пользователя
                        com.elnono.popitka2.XpBalloonNotification.show(
                            activity = activity,
                            title = "Стрекоза — Премиум",
                            message = "🌟 Поздравляем! Вечный Премиум-статус активирован. Колобки и кеширование музыки разблокированы навсегда!"
                        )
                        android.widget.Toast.makeText(activity, "🌟 Вечный Премиум успешно активирован!", android.widget.Toast.LENGTH_LONG).show()

                        // The callback takes no arguments, because a premium purchase has no
                        // points to report.
                        onSuccess?.invoke()
                        // Leaving the loop stops further requests for this invoice once premium is
                        // activated.
                        break
                    }
                } catch (e: Exception) {
                    // Пропускаем проблемы сети при пулинге ожидания премиум-оплаты
                }
            }
        }
    }
}
