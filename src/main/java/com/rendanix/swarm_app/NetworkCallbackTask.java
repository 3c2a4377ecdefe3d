/*
 * Wraps a NetworkMonitorCallback notification in a Runnable that carries its target plugin, and
 * run() calls the static notifier that taskKind selects.
 */
package com.rendanix.swarm_app;

/** Runs a network callback notification, selected by kind, for the plugin. */
public final class NetworkCallbackTask implements Runnable {

    public final int taskKind;
    public final NetworkMonitorPlugin plugin;

    public NetworkCallbackTask(NetworkMonitorPlugin plugin, int taskKind) {
        this.taskKind = taskKind;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0:
                NetworkMonitorCallback.notifyLost(plugin);
                break;
            // Only kind 0 reports a lost network, and every other value reports a capabilities
            // change.
            default:
                NetworkMonitorCallback.notifyCapabilitiesChanged(plugin);
                break;
        }
    }
}
