package com.rendanix.swarm_app;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Main Android activity — minimal override that registers the app's own plugins.
 */
public final class MainActivity extends FlutterActivity {

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // The superclass call registers the generated plugins first; the app's own plugins are
        // then added to the same engine in the order listed.
        super.configureFlutterEngine(flutterEngine);

        // Register the app's own plugins in a fixed order.
        flutterEngine.getPlugins().add(new NetworkMonitorPlugin());
        flutterEngine.getPlugins().add(new BlePeripheralPlugin());
        flutterEngine.getPlugins().add(new SplitTunnelPlugin());
        flutterEngine.getPlugins().add(new I2pdPlugin());
        flutterEngine.getPlugins().add(new CoreServicePlugin());
    }
}
