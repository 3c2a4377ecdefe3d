/*
 * Sends network-status events on the plugin's event sink. notifyCapabilitiesChanged sends the
 * plugin's current status, and notifyLost sends a fixed status for no connection. Both read the
 * plugin's shared eventSink and send nothing while it is null.
 */
package com.rendanix.swarm_app;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.Map;

/**
 * The network callback that NetworkMonitorPlugin.registerCallback registers. Connectivity callbacks
 * arrive on a system thread, so each one posts its event to the plugin's main-thread handler.
 */
final class NetworkMonitorCallback extends ConnectivityManager.NetworkCallback {

    private final NetworkMonitorPlugin plugin;

    NetworkMonitorCallback(NetworkMonitorPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        // Neither the network nor its capabilities go to the task, only the plugin and the code 1.
        plugin.mainHandler.post(new NetworkCallbackTask(plugin, 1));
    }

    @Override
    public void onLost(Network network) {
        // Code 0 here, unlike the 1 posted for a capabilities change.
        plugin.mainHandler.post(new NetworkCallbackTask(plugin, 0));
    }

    static void notifyCapabilitiesChanged(NetworkMonitorPlugin plugin) {
        if (plugin.eventSink != null) plugin.eventSink.success(plugin.getCurrentNetworkStatus());
    }

    static void notifyLost(NetworkMonitorPlugin plugin) {
        if (plugin.eventSink != null) {
            // Map.of makes an immutable map with these four fixed entries.
            plugin.eventSink.success(Map.of(
                "type", "none",
                "quality", "poor",
                "isRoaming", false,
                "isMetered", false
            ));
        }
    }
}
