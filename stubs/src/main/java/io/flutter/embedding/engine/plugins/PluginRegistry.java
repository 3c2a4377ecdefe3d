/*
 * Stand-in for the Flutter engine's plugin registry: adding a plugin attaches it to the engine and,
 * when it is ActivityAware, to the activity.
 */
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {

    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final ActivityPluginBinding activityBinding;

    public PluginRegistry(Activity activity, BinaryMessenger messenger) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger);
        activityBinding = new ActivityPluginBinding(activity);
    }

    /**
     * Flutter skips a plugin whose class is already registered; this stub adds and attaches a
     * duplicate again.
     */
    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    /**
     * Matches subclasses too, where Flutter looks up the exact class.
     */
    public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
        for (FlutterPlugin plugin : plugins) {
            if (pluginClass.isInstance(plugin)) return plugin;
        }
        return null;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return activityBinding.onActivityResult(requestCode, resultCode, data);
    }

    public void removeAll() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }
}
