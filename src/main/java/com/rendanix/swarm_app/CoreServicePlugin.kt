/*
 * Exposes a Flutter method channel named com.rendanix/core_service through which Dart code starts,
 * stops and relabels the core foreground service, and opens notification and battery-optimization
 * settings. When the engine attaches the plugin, it stores the application context and installs
 * itself as the channel's handler; detaching clears both. onMethodCall routes each call by method
 * name and answers through result: null for most calls, a Boolean for the battery query,
 * notImplemented for unknown names.
 */
package com.rendanix.swarm_app

import Q.Q_2

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter plugin — registers com.rendanix/core_service MethodChannel.
 */
class CoreServicePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Both stay null outside the attach/detach window; onMethodCall reads context and fails with
     * NO_CONTEXT when it is null.
     */
    private var channel: MethodChannel? = null
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The application context is kept rather than an activity, so every settings screen
        // launched below needs FLAG_ACTIVITY_NEW_TASK.
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.rendanix/core_service")
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Unregistering the handler before dropping the references stops further calls from
        // reaching a plugin whose context is about to be cleared.
        channel?.setMethodCallHandler(null)
        channel = null
        context = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val ctx = context ?: run {
            result.error("NO_CONTEXT", "Context not available", null)
            return
        }
        when (call.method) {
            "start" -> {
                SwarmCoreService.start(ctx)
                result.success(null)
            }
            "stop" -> {
                SwarmCoreService.stop(ctx)
                result.success(null)
            }
            "updateStatus" -> {
                // A missing or null status argument falls back to "Connected", which contains none
                // of the keywords buildNotification matches, so it shows as the Connecting layout.
                val status = call.argument<String>("status") ?: "Connected"
                SwarmCoreService.updateStatus(ctx, status)
                result.success(null)
            }
            "ensureNotificationsEnabled" -> {
                // Android 13+ — open the app's notification settings if the permission is not granted
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                            putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        ctx.startActivity(intent)
                    }
                } else {
                    // Android < 13 — check if notifications are disabled
                    val nm = Q_2(ctx).b
                    // Below Android 13 there is no runtime permission to check, so only the
                    // app-level notification switch decides whether settings open.
                    if (!nm.areNotificationsEnabled()) {
                        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                            putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        ctx.startActivity(intent)
                    }
                }
                // Success is returned whether or not settings were opened, so this call tells the
                // caller nothing about the permission state.
                result.success(null)
            }
            "requestBatteryOptimizationExemption" -> {
                val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                if (!pm.isIgnoringBatteryOptimizations(ctx.packageName)) {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        // This settings action expects the target app as a package URI of the form
                        // package:<name>.
                        data = Uri.parse("package:${ctx.packageName}")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    ctx.startActivity(intent)
                }
                result.success(null)
            }
            "isIgnoringBatteryOptimizations" -> {
                val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                // The answer goes back to Dart as a plain Boolean, so the caller can re-check
                // after requestBatteryOptimizationExemption, which itself returns null.
                result.success(pm.isIgnoringBatteryOptimizations(ctx.packageName))
            }
            else -> result.notImplemented()
        }
    }
}
