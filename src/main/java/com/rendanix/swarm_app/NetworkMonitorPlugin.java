/*
 * Reports the device's network state to Dart, both as a one-shot reply and as a stream.
 * getCurrentNetworkStatus reads the active network's capabilities, maps its transport to a type
 * (cellular is refined through TelephonyManager), buckets the estimated downstream bandwidth into
 * a quality level, and adds roaming, metered and connection-class fields. The same map answers
 * getCurrentStatus and is pushed on the event channel. onListen stores the sink, registers a
 * NetworkMonitorCallback that is given this plugin, and emits an initial value; onCancel and
 * detach clear the sink and unregister that callback.
 */
package com.rendanix.swarm_app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Flutter plugin providing real-time network quality metrics to the Dart layer,
 * derived from Android's ConnectivityManager and NetworkCapabilities APIs.
 *
 * **MethodChannel** ``com.rendanix/network_monitor``:
 *   - ``getCurrentStatus()`` → Map<String, Any>
 *
 * **EventChannel** ``com.rendanix/network_events``:
 *   Emits a status map whenever the network state changes.
 *
 * Status map keys:
 *   - ``type``: ``"wifi"`` | ``"2g"`` | ``"3g"`` | ``"lte"`` |
 *               ``"5g"`` | ``"ethernet"`` | ``"none"``
 *   - ``quality``: ``"excellent"`` | ``"good"`` | ``"fair"`` | ``"poor"``
 *   - ``isRoaming``: Boolean
 *   - ``isMetered``: Boolean
 *   - ``connectionClass``: ``"wifi"`` | ``"ethernet"`` | ``"local_mobile"`` |
 *                          ``"foreign_mobile"`` | ``"unknown"`` (only when connected)
 *
 * Requires ``ACCESS_NETWORK_STATE`` permission.
 */
public final class NetworkMonitorPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler,
        EventChannel.StreamHandler {

    private static final String METHOD_CHANNEL = "com.rendanix/network_monitor";

    private static final String EVENT_CHANNEL  = "com.rendanix/network_events";

    private MethodChannel methodChannel;

    private EventChannel eventChannel;

    /**
     * Set only between onListen and onCancel and package-private rather than private; a null value
     * means no Dart listener is attached.
     */
    EventChannel.EventSink eventSink;

    private ConnectivityManager connectivityManager;

    private ConnectivityManager.NetworkCallback networkCallback;

    private Context context;

    /**
     * Bound to the main looper and package-private like eventSink.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    // -------------------------------------------------------------------------
    // FlutterPlugin
    // -------------------------------------------------------------------------

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        // Stays null when there is no context, and every later method then treats the device as
        // disconnected.
        connectivityManager = context != null
            ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)
            : null;

        methodChannel = new MethodChannel(binding.getBinaryMessenger(), METHOD_CHANNEL);
        methodChannel.setMethodCallHandler(this);

        eventChannel = new EventChannel(binding.getBinaryMessenger(), EVENT_CHANNEL);
        eventChannel.setStreamHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        // Releases the system callback even if Dart never cancelled the stream; calling this with
        // nothing registered is harmless because unregisterCallback checks for null.
        unregisterCallback();
        context = null;
    }

    // -------------------------------------------------------------------------
    // MethodChannel
    // -------------------------------------------------------------------------

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("getCurrentStatus".equals(call.method)) {
            result.success(getCurrentNetworkStatus());
        } else {
            result.notImplemented();
        }
    }

    // -------------------------------------------------------------------------
    // EventChannel
    // -------------------------------------------------------------------------

    @Override
    public void onListen(Object arguments, EventChannel.EventSink sink) {
        eventSink = sink;
        // If there is no ConnectivityManager nothing is registered, so the listener only receives
        // the initial "none" map below.
        registerCallback();
        // Emit the current state immediately so the listener gets an initial value
        if (eventSink != null) {
            eventSink.success(getCurrentNetworkStatus());
        }
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
        unregisterCallback();
    }

    // -------------------------------------------------------------------------
    // Network status computation
    // -------------------------------------------------------------------------

    Map<String, Object> getCurrentNetworkStatus() {
        // The disconnected map has four keys; connectionClass is only added when capabilities are
        // available.
        if (connectivityManager == null) {
            return Map.of(
                "type", "none",
                "quality", "poor",
                "isRoaming", false,
                "isMetered", false
            );
        }
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities caps = network != null
            ? connectivityManager.getNetworkCapabilities(network)
            : null;

        // Reached both when there is no active network and when the system returns no capabilities
        // for it.
        if (caps == null) {
            return Map.of(
                "type", "none",
                "quality", "poor",
                "isRoaming", false,
                "isMetered", false
            );
        }

        String type;
        // Wi-Fi is checked first, so a network that reports both Wi-Fi and cellular transports is
        // typed "wifi".
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            type = "wifi";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            type = "ethernet";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            type = getCellularType();
        } else {
            // Any other transport (for example a VPN-only or Bluetooth network) is also reported
            // as "wifi".
            type = "wifi";
        }

        // Both flags are the inverse of a NOT_ capability, so a network lacking the capability
        // counts as metered or roaming.
        boolean isMetered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        boolean isRoaming = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);

        // Quality from estimated bandwidth (kbps)
        int downLinkKbps = caps.getLinkDownstreamBandwidthKbps();
        String quality;
        // Thresholds are inclusive and compared in kbps: 50,000 gives "excellent", 25,000 gives
        // "good", 1,000 gives "fair" and 999 gives "poor".
        if (downLinkKbps >= 50_000) {
            quality = "excellent";
        } else if (downLinkKbps >= 10_000) {
            quality = "good";
        } else if (downLinkKbps >= 1_000) {
            quality = "fair";
        } else {
            quality = "poor";
        }

        // Map.of rejects null values; type, quality and connectionClass are never null here.
        return Map.of(
            "type", type,
            "quality", quality,
            "isRoaming", isRoaming,
            "isMetered", isMetered,
            "connectionClass", classifyConnection(type, isRoaming)
        );
    }

    private String getCellularType() {
        TelephonyManager tm = (TelephonyManager)
            (context != null ? context.getSystemService(Context.TELEPHONY_SERVICE) : null);
        // Without a telephony service the cellular network is assumed to be LTE.
        if (tm == null) return "lte";
        try {
            // Can throw SecurityException when the app lacks phone-state permission, which the
            // catch below turns into "lte".
            int networkType = tm.getDataNetworkType();
            switch (networkType) {
                // NR is reported as "5g"; this case exists only for the data network type, not for
                // NSA signalling.
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5g";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "lte";
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2g";
                default:
                    // Unlisted or unknown network type codes fall back to "lte", the same as a
                    // missing TelephonyManager.
                    return "lte";
            }
        } catch (SecurityException e) {
            return "lte";
        }
    }

    private String classifyConnection(String type, boolean isRoaming) {
        switch (type) {
            case "wifi":
                return "wifi";
            case "2g":
            case "3g":
            case "lte":
            case "5g":
                // Every cellular type is split only on the roaming flag: for example "3g" while
                // roaming gives "foreign_mobile", and "5g" at home gives "local_mobile".
                return isRoaming ? "foreign_mobile" : "local_mobile";
            case "ethernet":
                return "ethernet";
            default:
                return "unknown";
        }
    }

    // -------------------------------------------------------------------------
    // ConnectivityManager callback
    // -------------------------------------------------------------------------

    private void registerCallback() {
        if (connectivityManager == null) return;
        // Each call creates a fresh callback object and stores it in networkCallback, which
        // unregisterCallback later releases.
        networkCallback = new NetworkMonitorCallback(this);

        NetworkRequest request = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build();
        // Only networks with internet capability trigger the callback.
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    private void unregisterCallback() {
        if (networkCallback != null && connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        // Cleared even when the manager is null, so a repeated unregister does not try to release
        // the same callback twice.
        networkCallback = null;
    }
}
