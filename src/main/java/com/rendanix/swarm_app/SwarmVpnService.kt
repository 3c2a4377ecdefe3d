/*
 * Runs a foreground VPN service that captures device traffic on a TUN interface and passes its
 * file descriptor to a native tun2socks bridge, which forwards the traffic to a SOCKS5 proxy on
 * 127.0.0.1. onStartCommand handles the start and stop intents. All tunnel work (building the
 * interface, starting or stopping the bridge, teardown) is queued on one single-thread worker, so
 * those steps run one at a time. A separate scheduler probes the proxy port: after repeated
 * failures it tears the tunnel down so traffic goes direct, and a later successful probe rebuilds
 * it. Per-app rules and bypass apps are read from SharedPreferences every time the interface is
 * built.
 */
package com.rendanix.swarm_app

import compat.ReceiverCompat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.util.Log

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONArray

/**
 * VPN service that routes device traffic through a local SOCKS5 proxy via tun2socks.
 *
 * Architecture:
 *   App traffic → tun0 (TUN device) → tun2socks → SOCKS5 127.0.0.1:PORT
 *
 * Features:
 * - Split-tunnel (per-app include/exclude mode)
 * - Foreground notification with status updates
 * - Rebuild tunnel without killing the service
 * - JNI tun2socks bridge
 * - Network and Doze watchers that trigger a SOCKS5 health check
 * - Gov bypass — exclude listed apps from the tunnel
 * - SOCKS5 health check — verify proxy alive, auto-bypass on failure
 * - Fixed TUN MTU (8500)
 */
class SwarmVpnService : VpnService() {

    companion object {
        const val ACTION_START = "com.rendanix.vpn.START"
        const val ACTION_STOP = "com.rendanix.vpn.STOP"
        /**
         * onStartCommand reads these on ACTION_START. A missing extra keeps the current value, so
         * a rebuild intent keeps the port and credentials; a first start falls back to 1080 and
         * empty strings, which leaves the auth block out of the tun2socks config.
         */
        const val EXTRA_SOCKS_PORT = "socks_port"
        const val EXTRA_SOCKS_USERNAME = "socks_username"
        const val EXTRA_SOCKS_PASSWORD = "socks_password"

        private const val NOTIF_CHANNEL_ID = "swarm_vpn_channel"
        private const val NOTIF_ID = 1
        private const val TAG = "SwarmVpnService"
        /**
         * Passed both to the TUN builder and to the tun2socks config, so the two sides use the
         * same packet size.
         */
        private const val TUN_MTU = 8500
        private const val TUN_IP = "10.0.0.2"
        private const val TUN_ROUTE = "0.0.0.0"
        private const val TUN_DNS = "1.1.1.1"
        /**
         * With a 10 s fixed delay, a threshold of 3 and a 2 s probe timeout, a dead proxy is
         * detected about 30 s after the checker starts if connects are refused at once (probes at
         * 10, 20, 30 s). It takes about 36 s if every probe times out (10–12, 22–24, 34–36 s).
         */
        private const val HEALTH_CHECK_INTERVAL_S = 10L
        private const val HEALTH_FAIL_THRESHOLD = 3
        private const val HEALTH_PROBE_TIMEOUT_MS = 2000

        // SharedPreferences keys
        private const val PREFS_NAME = "split_tunnel_prefs"
        /**
         * KEY_MODE holds "include", "exclude" or anything else, which is treated as disabled.
         * KEY_RULES holds a JSON array of objects with appId and isActive.
         */
        private const val KEY_MODE = "split_tunnel_mode"
        private const val KEY_RULES = "split_tunnel_rules"

        /**
         * Flag for the UI layer. It is set as soon as a start intent arrives, before the tunnel
         * exists, and cleared on stop, revoke, destroy and in shutdown.
         */
        @Volatile
        var isRunning = false
            private set

        /** Signal a live rebuild from the UI layer. */
        fun rebuild(context: Context) {
            // Sends an ordinary ACTION_START. It becomes a rebuild only because
            // startOrRebuildTunnel finds running already true.
            val intent = Intent(context, SwarmVpnService::class.java).apply {
                action = ACTION_START
                putExtra("rebuild", true)
            }
            context.startService(intent)
        }

        // Bodies of the runnables and thread factories that the service hands its work to.
        @JvmStatic fun shutdownFromStart(service: SwarmVpnService) = service.shutdown()
        @JvmStatic fun startOrRebuildTunnel(service: SwarmVpnService) = service.startOrRebuildTunnel()
        @JvmStatic fun runHealthCheck(service: SwarmVpnService) = service.checkSocks5Health()
        @JvmStatic fun rebuildIfRunning(service: SwarmVpnService) {
            if (service.running.get()) service.rebuildTunnel()
        }
        @JvmStatic fun runBypassTunnel(service: SwarmVpnService) = service.bypassTunnel()
        @JvmStatic fun shutdownOnDestroy(service: SwarmVpnService) = service.shutdown()
        @JvmStatic fun shutdownOnRevoke(service: SwarmVpnService) = service.shutdown()
        @JvmStatic fun newWorkerThread(r: Runnable) = Thread(r, "SwarmVPN-Worker").apply { isDaemon = true }
        @JvmStatic fun newHealthThread(r: Runnable) = Thread(r, "SwarmVPN-Health").apply { isDaemon = true }

        /** The bridge thread's body: blocks in nativeStart, then restarts the bridge after a crash. */
        @JvmStatic fun runTun2Socks(detachedFd: Int, service: SwarmVpnService, config: String) {
            with(service) {
                Log.i(TAG, "tun2socks starting on fd=$detachedFd, socks=127.0.0.1:$socksPort")
                tun2socksStarting.set(false)
                // Blocks until the bridge stops, either through nativeStop or an internal failure.
                val result = Tun2Socks.nativeStart(config, detachedFd)
                Log.i(TAG, "tun2socks exited with code=$result")
                // If we didn't intentionally stop, retry after a delay
                if (running.get()) {
                    try { Thread.sleep(2000) } catch (ie: InterruptedException) { return }
                    if (running.get()) {
                        Log.w(TAG, "tun2socks died unexpectedly, restarting...")
                        startTun2Socks()
                    }
                }
            }
        }
    }

    /**
     * buildTunnel replaces this descriptor, bypassTunnel and shutdown close it and set it to null,
     * and startTun2Socks refuses to start while it is null.
     */
    private var tunFd: ParcelFileDescriptor? = null
    private var tunnelThread: Thread? = null
    /**
     * Set when the bridge thread is launched and cleared only by shutdown. It chooses between
     * first start and rebuild, lets the bridge thread tell an intended stop from a crash, and
     * gates every health probe.
     */
    private val running = AtomicBoolean(false)
    private var socksPort = 1080
    private var socksUsername = ""
    private var socksPassword = ""

    /**
     * Start, rebuild, bypass and shutdown are all posted here, so they run one at a time in
     * arrival order.
     */
    private val executor = Executors.newSingleThreadExecutor(SwarmVpnThreadFactory(0))

    /**
     * Probes run on their own thread, so a 2 s connect timeout never blocks the worker or the main
     * thread.
     */
    private val healthScheduler = Executors.newSingleThreadScheduledExecutor(SwarmVpnThreadFactory(1))
    private var healthFuture: ScheduledFuture<*>? = null
    /**
     * Counts consecutive failed probes; any successful probe resets it to 0.
     */
    private val healthFailCount = AtomicInteger(0)
    /**
     * True while the tunnel is torn down because the proxy looked dead. compareAndSet on this flag
     * ensures only one bypass and one restore are queued per transition.
     */
    private val tunnelBypassed = AtomicBoolean(false)

    private var networkCallbackRegistered = false
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Acts only when the tunnel is bypassed. It clears the failure count and probes 2 s later,
        // so a recovered proxy brings the tunnel back without waiting for the next periodic check.
        override fun onAvailable(network: Network) {
            Log.i(TAG, "Network available: $network")
            if (tunnelBypassed.get() && running.get()) {
                healthFailCount.set(0)
                healthScheduler.schedule(SwarmVpnServiceTask(this@SwarmVpnService, 2), 2, TimeUnit.SECONDS)
            }
        }
        override fun onLost(network: Network) {
            // Loss only logs; the periodic probes handle an unreachable proxy.
            Log.i(TAG, "Network lost: $network")
        }
    }

    private var dozeReceiverRegistered = false
    private val dozeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only leaving idle triggers a probe, 1 s later, and only while running is true.
            // Unlike the network callback, it probes whether or not the tunnel is bypassed.
            if (intent.action == PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED) {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                if (!pm.isDeviceIdleMode) {
                    Log.i(TAG, "Exiting Doze mode — checking SOCKS5 health")
                    if (running.get()) {
                        healthScheduler.schedule(SwarmVpnServiceTask(this@SwarmVpnService, 2), 1, TimeUnit.SECONDS)
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as delivered on a sticky restart, starts nothing.
        if (intent == null) return START_NOT_STICKY
        when (intent.action) {
            ACTION_START -> {
                socksPort = intent.getIntExtra(EXTRA_SOCKS_PORT, socksPort)
                socksUsername = intent.getStringExtra(EXTRA_SOCKS_USERNAME) ?: socksUsername
                socksPassword = intent.getStringExtra(EXTRA_SOCKS_PASSWORD) ?: socksPassword
                startForeground(NOTIF_ID, buildNotification("Traffic routed through Swarm"))
                isRunning = true
                // Both registrations are guarded by flags, so repeated start or rebuild intents
                // never register twice.
                registerNetworkCallback()
                registerDozeReceiver()
                // Building the interface and joining threads can block, so this runs on the worker
                // rather than the calling thread.
                executor.execute(SwarmVpnServiceTask(this, 1))
                return START_STICKY
            }
            ACTION_STOP -> {
                isRunning = false
                executor.execute(SwarmVpnServiceTask(this, 0))
            }
        }
        // ACTION_STOP and unknown actions end up here.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        // shutdown is queued before executor.shutdown(), so it still runs; executor.shutdown only
        // refuses new tasks. shutdownNow on the health scheduler interrupts any probe in progress.
        executor.execute(SwarmVpnServiceTask(this, 5))
        executor.shutdown()
        healthScheduler.shutdownNow()
        super.onDestroy()
    }

    override fun onRevoke() {
        Log.i(TAG, "VPN revoked by system")
        isRunning = false
        // The system withdrew VPN permission, so teardown goes through the same queued shutdown as
        // ACTION_STOP.
        executor.execute(SwarmVpnServiceTask(this, 6))
        super.onRevoke()
    }

    // -------------------------------------------------------------------------
    // Tunnel lifecycle
    // -------------------------------------------------------------------------

    private fun startOrRebuildTunnel() {
        // running is set only by startTun2Socks. A start whose bridge never launched, for example
        // because establish returned null, is therefore retried as a full build.
        if (running.get()) {
            rebuildTunnel()
        } else {
            // On a first start, the health checker is scheduled here once; later rebuilds keep its
            // existing schedule.
            buildTunnel()
            startTun2Socks()
            startHealthChecker()
        }
    }

    private val tun2socksStarting = AtomicBoolean(false)

    private fun rebuildTunnel() {
        // Stop existing tun2socks native bridge
        try {
            // Makes the blocking nativeStart on the bridge thread return; the join then waits at
            // most 3 s for that thread.
            Tun2Socks.nativeStop()
        } catch (e: Exception) {
            // Ignore — may not be running
        }
        // The stop is intended: the interrupt keeps the bridge thread from restarting itself on
        // the old descriptor. bypassTunnel does the same.
        tunnelThread?.interrupt()
        try { tunnelThread?.join(3000) } catch (ie: InterruptedException) { }
        tunnelThread = null
        // Clears the start guard so the startTun2Socks call below is not rejected as a duplicate.
        tun2socksStarting.set(false)

        // Every rebuild ends bypass mode and restarts the failure count, whether the UI or a
        // recovered probe requested it.
        tunnelBypassed.set(false)
        healthFailCount.set(0)

        buildTunnel()
        startTun2Socks()
    }

    private fun buildTunnel() {
        // Close existing TUN fd before re-creating
        tunFd?.close()

        // One /32 address, a default IPv4 route, the DNS server given to tunnelled apps, and the
        // MTU shared with the bridge config.
        val builder = Builder()
            .setSession("Swarm VPN")
            .addAddress(TUN_IP, 32)
            .addRoute(TUN_ROUTE, 0)
            .addDnsServer(TUN_DNS)
            .setMtu(TUN_MTU)
            .setBlocking(false)

        // Apply split-tunnel rules from SharedPreferences
        val allowedAny = applyPerAppRules(builder)

        // Exclude our own package to prevent routing loops. Once an app is allowed, every other
        // app, ours included, is already outside the tunnel, and Android refuses disallowing it.
        if (!allowedAny) try { builder.addDisallowedApplication(packageName) } catch (e: Exception) {
            Log.w(TAG, "Could not exclude own package: ${e.message}")
        }

        // Exclude gov bypass apps from tunnel
        applyGovBypass(builder)

        // establish returns null when the app is not prepared as a VPN or its permission was
        // revoked. The service then tears itself down, and startTun2Socks finds tunFd null.
        tunFd = builder.establish()
        if (tunFd == null) {
            Log.e(TAG, "Failed to establish TUN interface")
            shutdown()
        }
    }

    /**
     * Read split-tunnel mode/rules from SharedPreferences and apply to VPN builder.
     * Returns whether an app was allowed, which leaves every other app outside the tunnel.
     */
    private fun applyPerAppRules(builder: Builder): Boolean {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val mode = prefs.getString(KEY_MODE, "disabled") ?: "disabled"
        val rules = loadRules(prefs)
        // loadRules returns only active, non-empty app ids, and the set drops duplicates. Example:
        // "include" with rules [a active, b inactive] tunnels only a, while "exclude" with the
        // same rules tunnels every app except a.
        val packages = rules.map { it.first }.toSet()
        var allowedAny = false

        when (mode) {
            "include" -> {
                // Only include specified packages in tunnel; everything else bypasses
                for (pkg in packages) {
                    try {
                        builder.addAllowedApplication(pkg)
                        allowedAny = true
                    } catch (e: Exception) {
                        Log.w(TAG, "Could not add allowed app $pkg: ${e.message}")
                    }
                }
            }
            "exclude" -> {
                // Exclude specified packages; everything else routes through tunnel
                for (pkg in packages) {
                    try {
                        builder.addDisallowedApplication(pkg)
                    } catch (e: Exception) {
                        Log.w(TAG, "Could not add disallowed app $pkg: ${e.message}")
                    }
                }
            }
            // "disabled" or anything else → no per-app rules
        }
        return allowedAny
    }

    /**
     * Exclude gov bypass apps from the tunnel.
     * Reads packages from SharedPreferences "split_tunnel_prefs" key "gov_bypass_apps"
     * (JSON array of package names).
     */
    private fun applyGovBypass(builder: Builder) {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // With no stored value, no extra apps are excluded.
        val govApps = prefs.getString("gov_bypass_apps", null) ?: return

        try {
            val json = JSONArray(govApps)
            for (i in 0 until json.length()) {
                val pkg = json.optString(i, "")
                // Skips empty entries and this app's own package, which buildTunnel disallows
                // unless an included app already keeps it outside the tunnel.
                if (pkg.isNotEmpty() && pkg != packageName) {
                    try {
                        builder.addDisallowedApplication(pkg)
                    } catch (e: Exception) {
                        Log.w(TAG, "Could not exclude gov bypass app $pkg: ${e.message}")
                    }
                }
            }
            // The logged count is the array length, including entries skipped or rejected above.
            Log.i(TAG, "Applied gov bypass for ${json.length()} apps")
        } catch (e: Exception) {
            // Malformed JSON drops all bypass entries but still lets the tunnel be built.
            Log.w(TAG, "Failed to parse gov bypass apps: ${e.message}")
        }
    }

    /** Returns active rules as (appId, isActive) pairs. */
    private fun loadRules(prefs: SharedPreferences): List<Pair<String, Boolean>> {
        // A missing isActive counts as active, and pairs with an empty appId or isActive false are
        // filtered out. Any parse error, such as a non-object element, discards every rule and
        // returns an empty list.
        val raw = prefs.getString(KEY_RULES, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                Pair(
                    obj.optString("appId", ""),
                    obj.optBoolean("isActive", true),
                )
            }.filter { it.first.isNotEmpty() && it.second }
        } catch (_: Exception) {
            emptyList()
        }
    }

    // =========================================================================
    // SOCKS5 health check — detect dead proxy and bypass tunnel
    // =========================================================================

    private fun startHealthChecker() {
        // Cancels the previous schedule first, so repeated starts never run two periodic checks.
        stopHealthChecker()
        healthFailCount.set(0)
        tunnelBypassed.set(false)
        Log.i(TAG, "Starting SOCKS5 health checker (interval=${HEALTH_CHECK_INTERVAL_S}s, threshold=$HEALTH_FAIL_THRESHOLD)")
        // With a fixed delay, the next probe starts 10 s after the previous one finishes, so
        // probes never overlap.
        healthFuture = healthScheduler.scheduleWithFixedDelay(SwarmVpnServiceTask(this, 2), HEALTH_CHECK_INTERVAL_S, HEALTH_CHECK_INTERVAL_S, TimeUnit.SECONDS)
    }

    fun checkSocks5Health() {
        // Probes arriving before the bridge starts or after shutdown do nothing.
        if (!running.get()) return
        val alive = probeSocks5()
        if (alive) {
            // On success the count is reset. Only when the tunnel is bypassed is the flag flipped
            // back and one rebuild queued.
            val prevFails = healthFailCount.getAndSet(0)
            if (tunnelBypassed.compareAndSet(true, false)) {
                Log.i(TAG, "SOCKS5 recovered after $prevFails failures — restoring tunnel")
                updateNotification("Traffic routed through Swarm")
                // running is checked again on the worker because a shutdown may have been queued
                // ahead of this task.
                executor.execute(SwarmVpnServiceTask(this, 3))
            }
        } else {
            // Failures 1 and 2 only count; the third queues a bypass. Later failures keep
            // counting, but compareAndSet fails, so no second bypass is queued.
            val fails = healthFailCount.incrementAndGet()
            if (fails >= HEALTH_FAIL_THRESHOLD && tunnelBypassed.compareAndSet(false, true)) {
                Log.w(TAG, "SOCKS5 dead ($fails consecutive failures) — bypassing tunnel to restore connectivity")
                updateNotification("Swarm disconnected — direct internet")
                executor.execute(SwarmVpnServiceTask(this, 4))
            }
        }
    }

    private fun probeSocks5(): Boolean {
        var sock: Socket? = null
        return try {
            sock = Socket()
            // protect keeps this socket out of the VPN, so the probe reaches the proxy port
            // directly.
            protect(sock)
            // Tests only that a TCP connect succeeds; no SOCKS5 handshake is sent, so any listener
            // on the port counts as alive.
            sock.connect(
                InetSocketAddress("127.0.0.1", socksPort),
                HEALTH_PROBE_TIMEOUT_MS
            )
            true
        } catch (e: Exception) {
            false
        } finally {
            try { sock?.close() } catch (_: Exception) { }
        }
    }

    /**
     * Stops the bridge and closes the interface without stopping the service. running stays true,
     * so health checks continue and a successful probe calls rebuildTunnel.
     */
    private fun bypassTunnel() {
        try { Tun2Socks.nativeStop() } catch (e: Exception) { /* ignore */ }
        tunnelThread?.interrupt()
        try { tunnelThread?.join(3000) } catch (ie: InterruptedException) { }
        tunnelThread = null
        try { tunFd?.close() } catch (_: Exception) { }
        tunFd = null
        Log.i(TAG, "Tunnel bypassed — phone traffic now direct")
    }

    // =========================================================================
    // Network callback
    // =========================================================================

    private fun registerNetworkCallback() {
        if (networkCallbackRegistered) return
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            // On S and later, callbacks for the best-matching internet network are delivered on
            // the main looper; earlier versions track the system default network.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                cm.registerBestMatchingNetworkCallback(request, networkCallback, Handler(mainLooper))
            } else {
                @Suppress("DEPRECATION")
                cm.registerDefaultNetworkCallback(networkCallback)
            }
            networkCallbackRegistered = true
            Log.i(TAG, "Network callback registered")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to register network callback: ${e.message}")
        }
    }

    private fun unregisterNetworkCallback() {
        if (!networkCallbackRegistered) return
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) { }
        // The flag is cleared even if unregistering throws, so a later start can register again.
        networkCallbackRegistered = false
    }

    // =========================================================================
    // Doze receiver — re-check SOCKS5 health when leaving Doze
    // =========================================================================

    private fun registerDozeReceiver() {
        if (dozeReceiverRegistered) return
        // Listens only for Doze-mode changes; the flag keeps repeated starts from registering
        // twice.
        ReceiverCompat.registerReceiver(this, dozeReceiver, IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED))
        dozeReceiverRegistered = true
        Log.i(TAG, "Doze receiver registered")
    }

    private fun unregisterDozeReceiver() {
        if (!dozeReceiverRegistered) return
        try {
            unregisterReceiver(dozeReceiver)
        } catch (_: Exception) { }
        // Cleared even if unregistering throws, as with the network callback.
        dozeReceiverRegistered = false
    }

    // =========================================================================
    // Tun2Socks bridge
    // =========================================================================

    private fun buildTun2socksConfig(): String {
        // Support authenticated SOCKS5; single quotes are doubled for YAML single-quoted values.
        val authBlock = if (socksUsername.isNotEmpty()) {
            "\n  username: '${socksUsername.replace("'", "''")}'\n  password: '${socksPassword.replace("'", "''")}'"
        } else ""
        // Builds YAML for the bridge: the shared MTU, the loopback proxy port, UDP mode 'udp', and
        // credentials only when a username is set. Example: username a'b is written as 'a''b'. An
        // empty password alongside a username is written as ''.
        return """
tunnel:
  mtu: $TUN_MTU

socks5:
  port: $socksPort
  address: 127.0.0.1
  udp: 'udp'$authBlock

misc:
  log-level: warn
  task-stack-size: 81920
""".trimIndent()
    }

    private fun startTun2Socks() {
        val fd = tunFd
        // tunFd is null after bypassTunnel or a failed establish, so nothing is started.
        if (fd == null) {
            Log.e(TAG, "startTun2Socks: tunFd is null, cannot start")
            return
        }

        // Prevent duplicate tun2socks starts
        if (!tun2socksStarting.compareAndSet(false, true)) {
            // The guard is set just above and cleared when the new thread starts running, so a
            // second call between those two points returns here.
            Log.w(TAG, "startTun2Socks: already starting, skipping duplicate call")
            return
        }

        // Wait for any previous tun2socks thread to fully exit (with a hard cap)
        val prevThread = tunnelThread
        // The old thread is stopped and given up to 3 s. After that, the new thread starts whether
        // or not the old one has exited.
        if (prevThread != null && prevThread.isAlive) {
            Log.i(TAG, "Waiting for previous tun2socks thread to exit...")
            try { Tun2Socks.nativeStop() } catch (e: Exception) {}
            try { prevThread.join(3000) } catch (ie: InterruptedException) {} // max 3s wait before starting new one
        }
        tunnelThread = null

        // Set before the thread exists, so that when nativeStart returns, the thread treats the
        // exit as unintended unless shutdown has cleared this flag.
        running.set(true)
        val config = buildTun2socksConfig()
        // Native code gets only the raw int. The ParcelFileDescriptor stays in tunFd and is closed
        // by buildTunnel, bypassTunnel or shutdown, never by this thread.
        val detachedFd = fd.fd

        tunnelThread = Thread(
            DispatchRunnable(detachedFd, this, config),
            "SwarmVPN-Tun2Socks"
        ).apply {
            // A daemon thread does not keep the process alive on its own.
            isDaemon = true
            start()
        }
    }

    // =========================================================================
    // Teardown
    // =========================================================================

    private fun shutdown() {
        // Clearing running first makes the bridge thread treat its exit as intended and makes
        // pending probes return. After that come listeners and the health checker, then the bridge
        // with a 3 s join, then the interface, and finally the foreground state and the service
        // itself.
        running.set(false)
        isRunning = false
        unregisterNetworkCallback()
        unregisterDozeReceiver()
        stopHealthChecker()

        // Stop native tun2socks bridge
        try {
            Tun2Socks.nativeStop()
        } catch (e: Exception) {
            Log.w(TAG, "nativeStop error: ${e.message}")
        }
        // Wait for the bridge thread to finish
        try { tunnelThread?.join(3000) } catch (ie: InterruptedException) { }
        tunnelThread = null

        // Close TUN interface
        try { tunFd?.close() } catch (_: Exception) { }
        tunFd = null

        tunnelBypassed.set(false)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun stopHealthChecker() {
        // cancel(false) does not interrupt a probe already running; it only stops future runs.
        healthFuture?.cancel(false)
        healthFuture = null
    }

    private fun createNotificationChannel() {
        // Notification channels exist only on O and later; older versions use the channel-less
        // builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIF_CHANNEL_ID, "Swarm VPN",
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = "VPN tunnel status" }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    private fun updateNotification(text: String) {
        try {
            val nm = getSystemService(NotificationManager::class.java)
            // Reposting with the foreground notification's id replaces its text in place.
            nm.notify(NOTIF_ID, buildNotification(text))
        } catch (_: Exception) { }
    }

    private fun buildNotification(text: String = "Traffic is being routed through Swarm network"): Notification {
        // Build a PendingIntent that opens the app when the user taps the
        // VPN notification.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val contentPendingIntent = launchIntent?.let {
            // With no launch intent, the notification is built without a tap action.
            // FLAG_UPDATE_CURRENT refreshes any existing PendingIntent with request code 0.
            PendingIntent.getActivity(
                this, 0, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setOngoing keeps the notification from being dismissed while the service is in the
            // foreground.
            Notification.Builder(this, NOTIF_CHANNEL_ID)
                .setContentTitle("Swarm VPN Active")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notif_swarm)
                .setOngoing(true)
                .apply {
                    if (contentPendingIntent != null) setContentIntent(contentPendingIntent)
                }
                .build()
        } else {
            // Before O: the same content without a channel.
            @Suppress("DEPRECATION")
            Notification.Builder(this)
                .setContentTitle("Swarm VPN Active")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notif_swarm)
                .setOngoing(true)
                .apply {
                    if (contentPendingIntent != null) setContentIntent(contentPendingIntent)
                }
                .build()
        }
    }
}
