/*
 * Keeps a foreground service alive with a status notification, a partial wake lock, a Wi-Fi lock
 * and a repeating watchdog alarm, and restores them after the process or task is killed. Callers
 * use the companion's start, stop and updateStatus, which send intents that onStartCommand
 * dispatches by action. The watchdog intent carries no action, so its firings and sticky restarts
 * both land in the null branch. The in-memory flags isRunning and userStopped link these entry
 * points to the lifecycle callbacks, and userStopped blocks every restart path.
 */
package com.rendanix.swarm_app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.widget.RemoteViews

/**
 * Swarm Core Foreground Service.
 *
 * Lifecycle:
 * - ACTION_START → acquire WakeLock, startForeground
 * - ACTION_STOP  → release WakeLock, stop
 * - ACTION_UPDATE → update status in notification
 * - START_STICKY → OS restarts if killed
 * - onTaskRemoved → watchdog alarm
 */
class SwarmCoreService : Service() {

    companion object {
        private const val TAG = "SwarmCoreService"
        private const val NOTIF_CHANNEL_ID = "swarm_core_v3"
        private const val NOTIF_ID = 2
        const val ACTION_START = "com.rendanix.core.START"
        const val ACTION_STOP = "com.rendanix.core.STOP"
        const val ACTION_UPDATE = "com.rendanix.core.UPDATE"
        const val EXTRA_STATUS = "status"
        /**
         * Ten minutes: 10 × 60 × 1000 = 600,000 ms, used both as the first delay and as the repeat
         * interval.
         */
        private const val WATCHDOG_INTERVAL_MS = 10 * 60 * 1000L
        /**
         * Scheduling and cancelling must build their PendingIntent with this same code and the
         * same action-less intent, or cancel would not match the scheduled alarm.
         */
        private const val WATCHDOG_ALARM_CODE = 9001

        /**
         * Volatile so that a write made on one thread is visible to readers on another; in a fresh
         * process both flags start out false again.
         */
        @Volatile
        var isRunning = false
            private set

        @Volatile
        var userStopped = false
            private set

        fun start(context: Context) {
            // Clearing userStopped first re-enables the restart paths that stop disabled.
            userStopped = false
            val intent = Intent(context, SwarmCoreService::class.java).apply {
                action = ACTION_START
            }
            // From API 26 the start has to go through startForegroundService, and the ACTION_START
            // branch then calls startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            // Set before the intent is delivered, so the onDestroy that follows this stop already
            // sees it and skips rescheduling.
            userStopped = true
            val intent = Intent(context, SwarmCoreService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }

        /**
         * Only rebuilds the notification and does not touch locks or alarms; the status text alone
         * picks the layout in buildNotification.
         */
        fun updateStatus(context: Context, status: String) {
            val intent = Intent(context, SwarmCoreService::class.java).apply {
                action = ACTION_UPDATE
                putExtra(EXTRA_STATUS, status)
            }
            context.startService(intent)
        }
    }

    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    /**
     * The service is started only, never bound; returning null refuses binding.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Runs once per service instance before the first onStartCommand, so the channel is
        // registered before any notification is posted.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                Log.i(TAG, "Starting foreground service")
                isRunning = true
                // Passing "Connected" here renders the Connecting layout, because
                // buildNotification looks for "peers" to show Protected.
                startForeground(NOTIF_ID, buildNotification("Connected"))
                acquireWakeLock()
                acquireWifiLock()
                scheduleWatchdogAlarm()
            }
            ACTION_STOP -> {
                Log.i(TAG, "Stopping foreground service")
                isRunning = false
                // When this came from stop, userStopped is already true, so the onDestroy
                // triggered by stopSelf does not re-arm the cancelled watchdog.
                cancelWatchdogAlarm()
                releaseWifiLock()
                releaseWakeLock()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            ACTION_UPDATE -> {
                val status = intent.getStringExtra(EXTRA_STATUS) ?: "Connected"
                val notifManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // Posting under the same NOTIF_ID replaces the foreground notification in place,
                // and setOnlyAlertOnce keeps the update silent.
                notifManager.notify(NOTIF_ID, buildNotification(status))
            }
            null -> {
                // Restarted by OS (START_STICKY) after process death, or a watchdog firing. Only a
                // restart, with the service not running, relaunches the app.
                if (!userStopped) {
                    // In a fresh process isRunning reads false, so a sticky restart relaunches the
                    // app, while a watchdog firing in a live service only refreshes state.
                    if (!isRunning) {
                        Log.w(TAG, "Service restarted after process death — relaunching app")
                        val launch = packageManager.getLaunchIntentForPackage(packageName)
                        launch?.apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(this)
                        }
                    }
                    // Set to true in both cases, so later watchdog firings in this process skip
                    // the relaunch.
                    isRunning = true
                    startForeground(NOTIF_ID, buildNotification("Reconnecting…"))
                    // The acquire methods return early when a lock is already held, so repeated
                    // watchdog firings do not stack locks, and renew a wake lock that timed out.
                    acquireWakeLock()
                    acquireWifiLock()
                    scheduleWatchdogAlarm()
                }
            }
        }
        // START_STICKY makes the system recreate the service after killing it and call
        // onStartCommand with a null intent, which reaches the null branch above.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        if (userStopped) return  // user explicitly stopped — never restart
        Log.w(TAG, "onTaskRemoved — scheduling restart")
        // Instead of restarting at once, the alarm brings the service back through the null branch
        // once it fires.
        scheduleWatchdogAlarm()
    }

    override fun onDestroy() {
        Log.w(TAG, "onDestroy called, userStopped=$userStopped")
        // Locks are released here as well, because the system can destroy the service without
        // ACTION_STOP having run.
        isRunning = false
        releaseWifiLock()
        releaseWakeLock()
        if (!userStopped) {
            Log.w(TAG, "Service killed unexpectedly, scheduling restart via alarm")
            scheduleWatchdogAlarm()
        }
        super.onDestroy()
    }

    private fun scheduleWatchdogAlarm() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // FLAG_IMMUTABLE is mandatory for PendingIntents on API 31 and above, and
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for this request code.
        val alarmIntent = PendingIntent.getService(
            this,
            WATCHDOG_ALARM_CODE,
            Intent(this, SwarmCoreService::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Scheduling with an equal PendingIntent replaces any earlier alarm, so repeated calls
        // keep a single alarm whose next firing moves to ten minutes from now;
        // ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device.
        alarmManager.setRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + WATCHDOG_INTERVAL_MS,
            WATCHDOG_INTERVAL_MS,
            alarmIntent,
        )
    }

    private fun cancelWatchdogAlarm() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(
            PendingIntent.getService(
                this,
                WATCHDOG_ALARM_CODE,
                Intent(this, SwarmCoreService::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        )
    }

    // ── Wake Lock ──

    @Suppress("DEPRECATION")
    private fun acquireWakeLock() {
        // The check uses isHeld, so a lock that lapsed after its eight-hour timeout is replaced by
        // a new one on the next watchdog pass.
        if (wakeLock?.isHeld == true) return
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "swarm:core",
        ).also { it.acquire(8 * 60 * 60 * 1000L) } // 8 hour timeout
        Log.i(TAG, "WakeLock acquired")
    }

    private fun acquireWifiLock() {
        // Unlike the wake lock, only the reference is checked, because this lock has no timeout.
        if (wifiLock != null) return
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "swarm:wifi").also {
            // Not reference counted, so the single release in releaseWifiLock frees it however
            // many times acquire ran.
            it.setReferenceCounted(false)
            it.acquire()
        }
        Log.i(TAG, "WifiLock acquired")
    }

    private fun releaseWifiLock() {
        wifiLock?.let {
            if (it.isHeld) {
                it.release()
                Log.i(TAG, "WifiLock released")
            }
        }
        // Nulling the field lets the next acquireWifiLock create a new lock, and a second release
        // pass, such as ACTION_STOP followed by onDestroy, finds nothing to do.
        wifiLock = null
    }

    private fun releaseWakeLock() {
        wakeLock?.let {
            if (it.isHeld) {
                it.release()
                Log.i(TAG, "WakeLock released")
            }
        }
        wakeLock = null
    }

    // ── Notification ──

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            M0.c_2.k()
            val channel: NotificationChannel = com.dexterous.flutterlocalnotifications.c_2.d()
            com.dexterous.flutterlocalnotifications.c_2.x(channel)
            com.dexterous.flutterlocalnotifications.c_2.z(channel)
            com.dexterous.flutterlocalnotifications.c_2.n(channel)
            com.dexterous.flutterlocalnotifications.c_2.B(channel)
            com.dexterous.flutterlocalnotifications.c_2.C(channel)

            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(status: String): Notification {
        // Tapping the notification opens the app's launch activity; request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
        val openIntent = PendingIntent.getActivity(
            this, 0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val collapsed = RemoteViews(packageName, R.layout.notification_swarm)

        // The checks run in the order below and the first match wins: "Reconnecting… 3 peers"
        // contains "peers" and shows as Protected, while plain "Connected" matches none of them
        // and shows as Connecting.
        val isConnected = status.contains("peers")
        val isReconnecting = status.contains("Reconnecting")
        val isDisconnected = status.contains("Disconnected")

        if (isConnected) {
            collapsed.setImageViewResource(R.id.notif_status_dot, R.drawable.notif_status_dot)
            collapsed.setTextViewText(R.id.notif_state, "Protected")
            collapsed.setTextColor(R.id.notif_state, 0xFF4CAF50.toInt()) // green
            // The text before the first " · " goes to the peers slot and the next piece to speed,
            // so "5 peers · 1.2 MB/s" gives "5 peers" and "1.2 MB/s". Without a separator the
            // speed slot stays empty, and any third piece is dropped.
            val parts = status.split(" · ")
            collapsed.setTextViewText(R.id.notif_peers, parts[0])
            collapsed.setTextViewText(R.id.notif_speed, if (parts.size > 1) parts[1] else "")
        } else if (isReconnecting) {
            collapsed.setImageViewResource(R.id.notif_status_dot, R.drawable.notif_status_dot_yellow)
            collapsed.setTextViewText(R.id.notif_state, "Reconnecting")
            collapsed.setTextColor(R.id.notif_state, 0xFFFFC107.toInt()) // yellow
            collapsed.setTextViewText(R.id.notif_peers, status)
            collapsed.setTextViewText(R.id.notif_speed, "")
        } else if (isDisconnected) {
            collapsed.setImageViewResource(R.id.notif_status_dot, R.drawable.notif_status_dot_red)
            collapsed.setTextViewText(R.id.notif_state, "Disconnected")
            collapsed.setTextColor(R.id.notif_state, 0xFFF44336.toInt()) // red
            collapsed.setTextViewText(R.id.notif_peers, "Tap to reconnect")
            collapsed.setTextViewText(R.id.notif_speed, "")
        } else {
            collapsed.setImageViewResource(R.id.notif_status_dot, R.drawable.notif_status_dot)
            collapsed.setTextViewText(R.id.notif_state, "Connecting")
            collapsed.setTextColor(R.id.notif_state, 0xFF4CAF50.toInt())
            collapsed.setTextViewText(R.id.notif_peers, status)
            collapsed.setTextViewText(R.id.notif_speed, "")
        }

        val builder = Notification.Builder(this, NOTIF_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif_swarm)
            .setOngoing(true)
            .setContentIntent(openIntent)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true)
            .setCustomContentView(collapsed)
            .setStyle(Notification.DecoratedCustomViewStyle())

        // From API 31 the system may hold back a foreground service notification for a few
        // seconds; FOREGROUND_SERVICE_IMMEDIATE shows this one at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }

        return builder.build()
    }

}
