/*
 * Runs a libXray proxy core inside an Android foreground service and keeps it running when the
 * default network changes. onCreate extracts the .dat assets, creates the notification channel and
 * registers a network callback. Each start command posts the notification and, unless the core
 * already reported success, launches the core on a worker thread using a freshly written
 * config.json. Network changes are debounced on the main looper, evict NetworkConfigManager's
 * connection pool and restart the core. The flags isRunning, isProxyReady, isStarting and
 * isStopRequested are shared between the command thread and worker threads, and they decide
 * whether starts and stops reach LibXray.
 */
package com.elnono.popitka2

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import libXray.LibXray

class XrayVpnService : Service() {

    companion object {
        private const val CHANNEL_ID = "DragonflyProxySilentChannel"
        /**
         * 28 * 1024 * 1024 = 29,360,128 bytes, passed to the core as maxMemory in the environment
         * JSON built at startup.
         */
        private const val MAX_XRAY_MEMORY_BYTES = 28 * 1024 * 1024L

        /**
         * Kept in the companion so other classes can read it through isProxyReady() without
         * binding. It becomes true only after the core's reply contains success, and it is cleared
         * on failure, restart and stop.
         */
        @Volatile
        private var isProxyReady = false

        fun isProxyReady(): Boolean = isProxyReady
    }

    @Volatile
    private var isRunning = false
    // Set while a core start is under way, so a second start command does not launch it again.
    private val isStarting = AtomicBoolean(false)
    // Set by a stop; a start that completes after it stops the core it started.
    @Volatile
    private var isStopRequested = false

    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private val recoveryHandler = Handler(Looper.getMainLooper())
    private var pendingRecoveryTask: Runnable? = null
    /**
     * Holds the default network last reported by the callback. It is null before the first
     * onAvailable and after that network is lost.
     */
    private var lastDefaultNetwork: android.net.Network? = null

    override fun onCreate() {
        super.onCreate()
        NetworkConfigManager.init(applicationContext)
        ensureDatFilesExtracted()
        createNotificationChannel()
        registerNetworkMonitor()
    }

    /**
     * Copies every .dat asset at the asset root into filesDir, which is later passed to the core
     * as datDir. A file that already exists with nonzero length is skipped, so a zero-length file
     * is extracted again. If assets.list returns null, nothing is copied.
     */
    private fun ensureDatFilesExtracted() {
        val assetManager = assets
        assetManager.list("")?.forEach { filename ->
            if (filename.endsWith(".dat")) {
                val outFile = File(filesDir, filename)
                if (!outFile.exists() || outFile.length() == 0L) {
                    try {
                        assetManager.open(filename).use { inputStream ->
                            FileOutputStream(outFile).use { outputStream ->
                                inputStream.copyTo(outputStream)
                            }
                        }
                    } catch (e: Exception) {
                        // A part-written file is removed, so the next start extracts it again.
                        outFile.delete()
                        Log.e("ARTSET_XRAY", "Ошибка распаковки $filename: ${e.message}")
                    }
                }
            }
        }
    }

    /**
     * Any intent other than STOP_PROXY starts the core, including the null intent delivered when
     * START_STICKY makes the system recreate the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "STOP_PROXY") {
            stopXray()
            stopSelf()
        } else {
            startXray()
        }
        return START_STICKY
    }

    /**
     * startForeground runs before the early return, so every start command posts the notification.
     * From Android 14 the DATA_SYNC type is passed explicitly.
     */
    private fun startXray() {
        val notification = createSilentNotification()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(2, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(2, notification)
        }

        if (isRunning && isProxyReady) {
            return
        }

        // Clearing the flag here means an earlier stop no longer cancels the start being launched
        // now.
        isStopRequested = false
        startXrayCoreThread()
    }

    private fun startXrayCoreThread() {
        // compareAndSet lets one caller through until the finally block resets the flag. A start
        // or restart arriving meanwhile returns here without effect.
        if (!isStarting.compareAndSet(false, true)) return
        Thread {
            try {
                val configFile = File(filesDir, "config.json")
                // The config is rewritten on every start, so the core reads NetworkConfigManager's
                // current settings.
                configFile.writeText(NetworkConfigManager.getXrayConfig())

                Log.i("ARTSET_XRAY", "Инициализация ядра...")

                // datDir is the same directory ensureDatFilesExtracted writes to. The JSON is
                // base64-encoded with NO_WRAP because runXray takes base64, and its reply is
                // decoded from base64 below.
                val setEnvJson = """{"datDir":"${filesDir.absolutePath}","configPath":"${configFile.absolutePath}","maxMemory":$MAX_XRAY_MEMORY_BYTES}"""
                val setEnvBase64 = Base64.encodeToString(setEnvJson.toByteArray(), Base64.NO_WRAP)

                val runXrayResult = LibXray.runXray(setEnvBase64)
                val decodedResult = String(Base64.decode(runXrayResult, Base64.DEFAULT))
                Log.i("ARTSET_XRAY", "Ответ ядра: $decodedResult")

                // Success is a plain substring match. A reply containing {"success":true,...}
                // counts as success, while "success": true with a space after the colon counts as
                // failure.
                if (decodedResult.contains("\"success\":true")) {
                    isRunning = true
                    isProxyReady = true
                    Log.i("ARTSET_XRAY", "✅ Xray работает в фоне!")
                } else {
                    isRunning = false
                    isProxyReady = false
                    Log.e("ARTSET_XRAY", "❌ Ошибка запуска: $decodedResult")
                }
            } catch (e: Exception) {
                isRunning = false
                isProxyReady = false
                Log.e("ARTSET_XRAY", "Критическая ошибка: ${e.message}")
            } finally {
                isStarting.set(false)
            }
            // This runs after isStarting is cleared. If a stop arrived while the core was starting
            // and the start succeeded, isRunning is now true, so stopXray actually stops the core.
            if (isStopRequested) stopXray()
        }.start()
    }

    /**
     * Stops the core on a new thread, clears the flags, waits 250 ms and then restarts through
     * startXrayCoreThread. If a start is already in progress, that call returns without launching
     * a second core.
     */
    private fun restartXrayCore() {
        Thread {
            try {
                Log.i("ARTSET_XRAY", "🔄 Перезапуск туннеля ядра...")

                try {
                    LibXray.stopXray()
                } catch (e: Exception) {
                    Log.w("ARTSET_XRAY", "Предупреждение остановки Xray: ${e.message}")
                }

                isRunning = false
                isProxyReady = false
                System.gc()

                Thread.sleep(250)

                startXrayCoreThread()
            } catch (e: Exception) {
                Log.e("ARTSET_XRAY", "Ошибка перезапуска Xray: ${e.message}")
            }
        }.start()
    }

    /**
     * Synchronized so the worker thread's post-start check and onDestroy cannot both stop the same
     * run. Whichever call comes second sees isRunning false.
     */
    @Synchronized
    private fun stopXray() {
        // When the core never reported success, no stop call is made to it; a start still under
        // way sees the request and stops the core once it runs.
        isStopRequested = true
        if (isRunning) {
            Log.i("ARTSET_XRAY", "Остановка ядра...")
            try {
                LibXray.stopXray()
            } catch (e: Exception) {
                Log.w("ARTSET_XRAY", "Предупреждение при остановке Xray: ${e.message}")
            }
            isRunning = false
            isProxyReady = false
            System.gc()
        }
    }

    private fun registerNetworkMonitor() {
        try {
            connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val manager = connectivityManager ?: return

            networkCallback = object : ConnectivityManager.NetworkCallback() {
                // For example, if Wi-Fi A is the first default network, it is only recorded. A
                // later switch to LTE B records B and schedules recovery.
                override fun onAvailable(network: android.net.Network) {
                    val previousNetwork = lastDefaultNetwork
                    if (previousNetwork == null) {
                        lastDefaultNetwork = network
                    } else if (network != previousNetwork) {
                        lastDefaultNetwork = network
                        scheduleNetworkRecovery()
                    }
                }

                override fun onLost(network: android.net.Network) {
                    // Only losing the tracked network schedules recovery; losing any other network
                    // is ignored.
                    if (network == lastDefaultNetwork) {
                        lastDefaultNetwork = null
                        scheduleNetworkRecovery()
                    }
                }
            }

            // The surrounding catch keeps a registration failure from breaking onCreate; in that
            // case the service simply runs without network recovery.
            manager.registerDefaultNetworkCallback(networkCallback!!)
        } catch (e: Exception) {
            Log.e("ARTSET_XRAY", "Не удалось зарегистрировать NetworkCallback: ${e.message}")
        }
    }

    private fun unregisterNetworkMonitor() {
        try {
            // The queued recovery task is removed first, so a pending restart cannot fire after
            // teardown.
            pendingRecoveryTask?.let { recoveryHandler.removeCallbacks(it) }
            networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        } catch (e: Exception) {
            Log.e("ARTSET_XRAY", "Ошибка отключения NetworkCallback: ${e.message}")
        }
        networkCallback = null
    }

    /**
     * Each event cancels the previously queued task. A loss at 0 ms followed by a new network at
     * 400 ms therefore gives a single restart at 1400 ms.
     */
    private fun scheduleNetworkRecovery() {
        pendingRecoveryTask?.let { recoveryHandler.removeCallbacks(it) }

        val task = Runnable {
            Log.i("ARTSET_XRAY", "⚡ Смена активной сети (VPN / Wi-Fi / LTE). Очистка соединений...")
            NetworkConfigManager.evictConnectionPool()
            restartXrayCore()
        }

        pendingRecoveryTask = task
        recoveryHandler.postDelayed(task, 1_000)
    }

    override fun onDestroy() {
        // The network monitor is unregistered before the core is stopped, so no recovery task can
        // restart the core after this point.
        unregisterNetworkMonitor()
        stopXray()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createSilentNotification(): android.app.Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity. FLAG_UPDATE_CURRENT reuses the same
        // PendingIntent, with request code 0, on each start.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Стрекоза Туннель")
            .setContentText("Фоновая синхронизация")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSilent(true)
            .setOngoing(true)
            .build()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. On older versions nothing is created and
        // the builder's channel id has no effect.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Фоновая служба сети",
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = "Невидимая фоновая служба Xray"
                setShowBadge(false)
                enableLights(false)
                enableVibration(false)
            }
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }
}
