/*
 * Stand-in for the Flutter engine: it holds the plugin registry and the messenger through which
 * the Dart side (here, a caller standing in for it) reaches the plugins' channels.
 */
package io.flutter.embedding.engine;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {

    private final BinaryMessenger binaryMessenger = new BinaryMessenger();
    private final PluginRegistry plugins;

    public FlutterEngine(Activity activity) {
        plugins = new PluginRegistry(activity, binaryMessenger);
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    public void destroy() {
        plugins.removeAll();
    }
}
