package com.rendanix.swarm_app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

/**
 * Flutter plugin for managing the i2pd (I2P) daemon on Android.
 *
 * Provides MethodChannel API (com.rendanix/i2pd):
 *   - startI2pd(dataDir)  → "ok", or an I2PD_START_FAILED error
 *   - stopI2pd()          → null
 *   - getStatus()         → { socksReady, samReady, transitTunnels }
 *   - onNetworkChanged(isConnected) → null
 *
 * Start, stop and status calls run on a single background thread; their
 * replies are posted back to the main thread.
 *
 * The daemon's config and state are kept in an "i2pd" subdirectory of dataDir.
 */
public final class I2pdPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private static final String CHANNEL = "com.rendanix/i2pd";

    private static final String TAG = "I2pdPlugin";

    private static final int SAM_PORT = 7656;

    private static final int SOCKS_PORT = 4447;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final AtomicBoolean isRunning = new AtomicBoolean(false);

    private MethodChannel channel;

    private Context context;

    private ConnectivityManager.NetworkCallback connectivityCallback;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        if (isRunning.get()) {
            executor.submit(this::stopI2pdOnDetach);
        }
        executor.shutdown();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "startI2pd": {
                String dataDir = call.argument("dataDir");
                if (dataDir == null) {
                    result.error("INVALID_ARG", "dataDir is required", null);
                    return;
                }
                executor.submit(() -> startI2pdAndReply(dataDir, result));
                break;
            }
            case "stopI2pd": {
                executor.submit(new I2pdDispatchTask(this, result, 0));
                break;
            }
            case "getStatus": {
                if (!isRunning.get()) {
                    replyDefaultStatus(result);
                } else {
                    executor.submit(new I2pdDispatchTask(this, result, 1));
                }
                break;
            }
            case "onNetworkChanged": {
                Boolean isConnected = call.argument("isConnected");
                boolean connected = isConnected != null ? isConnected : true;
                if (isRunning.get()) {
                    try {
                        I2pd.nativeOnNetworkStateChanged(connected);
                    } catch (Exception e) {
                        Log.w(TAG, "onNetworkChanged failed", e);
                    }
                }
                result.success(null);
                break;
            }
            default:
                result.notImplemented();
        }
    }

    private void startI2pdAndReply(String dataDir, MethodChannel.Result result) {
        String response = startI2pdInternal(dataDir);
        mainHandler.post(() -> {
            if ("ok".equals(response)) {
                result.success(response);
            } else {
                result.error("I2PD_START_FAILED", response, null);
            }
        });
    }

    static void stopI2pdAndReply(I2pdPlugin plugin, MethodChannel.Result result) {
        plugin.stopI2pdInternal();
        plugin.mainHandler.post(new I2pdResultTask(result, 1));
    }

    static void replyStopped(MethodChannel.Result result) {
        result.success(null);
    }

    static void replyDefaultStatus(MethodChannel.Result result) {
        result.success(Map.of(
            "socksReady", false,
            "samReady", false,
            "transitTunnels", 0
        ));
    }

    static void replyStatus(I2pdPlugin plugin, MethodChannel.Result result) {
        try {
            boolean socksReady     = I2pd.nativeGetSOCKSProxyState();
            boolean samReady       = I2pd.nativeGetSAMState();
            int transitTunnels     = I2pd.nativeGetTransitTunnelsCount();
            Map<String, Object> status = Map.of(
                "socksReady",     socksReady,
                "samReady",       samReady,
                "transitTunnels", transitTunnels
            );
            plugin.mainHandler.post(() -> result.success(status));
        } catch (Exception e) {
            plugin.mainHandler.post(new I2pdResultTask(result, 0));
        }
    }

    private void stopI2pdOnDetach() {
        stopI2pdInternal();
    }

    private String startI2pdInternal(String dataDir) {
        if (isRunning.get()) return "ok";
        try {
            File i2pdDir = new File(dataDir, "i2pd");
            i2pdDir.mkdirs();
            writeConfig(i2pdDir);
            FilesKt.writeText(new File(i2pdDir, "assets.ready"), "", StandardCharsets.UTF_8);
            I2pd.nativeSetDataDir(i2pdDir.getAbsolutePath());
            String response = I2pd.nativeStartDaemon();
            if ("ok".equals(response)) {
                isRunning.set(true);
                registerNetworkCallback();
                Log.i(TAG, "i2pd started successfully");
            } else {
                Log.e(TAG, "i2pd start failed: " + response);
            }
            return response;
        } catch (LinkageError e) {
            String msg = "i2pd native library not found: " + e.getMessage();
            Log.e(TAG, msg, e);
            return msg;
        } catch (Exception e) {
            String msg = "i2pd start error: " + e.getMessage();
            Log.e(TAG, msg, e);
            return msg;
        }
    }

    private void stopI2pdInternal() {
        if (!isRunning.get()) return;
        try {
            unregisterNetworkCallback();
            I2pd.nativeStopDaemon();
            isRunning.set(false);
            Log.i(TAG, "i2pd stopped");
        } catch (Exception e) {
            Log.w(TAG, "i2pd stop error", e);
            isRunning.set(false);
        }
    }

    private void registerNetworkCallback() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    if (isRunning.get()) {
                        try { I2pd.nativeOnNetworkStateChanged(true); } catch (Exception ignored) {}
                    }
                }
                @Override
                public void onLost(Network network) {
                    if (isRunning.get()) {
                        try { I2pd.nativeOnNetworkStateChanged(false); } catch (Exception ignored) {}
                    }
                }
            };
            cm.registerNetworkCallback(
                new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                cb);
            connectivityCallback = cb;
        } catch (Exception e) {
            Log.w(TAG, "Failed to register network callback", e);
        }
    }

    private void unregisterNetworkCallback() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null && connectivityCallback != null) {
                cm.unregisterNetworkCallback(connectivityCallback);
            }
            connectivityCallback = null;
        } catch (Exception ignored) {}
    }

    private void writeConfig(File dataDir) throws FileNotFoundException {
        File conf = new File(dataDir, "i2pd.conf");
        FilesKt.writeText(conf, StringsKt.trimIndent("\n# Auto-generated by Swarm — do not edit manually.\ndatadir = "
            + dataDir.getAbsolutePath()
            + "\nlog = file\nlogfile = " + dataDir.getAbsolutePath()
            + "/i2pd.log\nloglevel = warn\nipv4 = true\nipv6 = false\nbandwidth = L\n"
            + "\n[socksproxy]\nenabled = true\naddress = 127.0.0.1\nport = " + SOCKS_PORT + "\n"
            + "\n[sam]\nenabled = true\naddress = 127.0.0.1\nport = " + SAM_PORT + "\n"
            + "\n[http]\nenabled = false\n"
            + "\n[httpproxy]\nenabled = false\n"
            + "\n[upnp]\nenabled = false\n"
            + "\n[ntcp2]\nenabled = true\n"
            + "\n[ssu2]\nenabled = true\n"
            + "\n[reseed]\nverify = true\n"
        ), StandardCharsets.UTF_8);
    }
}
