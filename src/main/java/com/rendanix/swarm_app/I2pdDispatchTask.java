/*
 * Wraps one of two I2pdPlugin actions in a Runnable, holding the plugin and the
 * MethodChannel.Result until run() passes both to the static method that taskKind selects.
 */
package com.rendanix.swarm_app;

import io.flutter.plugin.common.MethodChannel;

/** Runs an I2pdPlugin action, selected by kind, against a pending result. */
public final class I2pdDispatchTask implements Runnable {

    public final int taskKind;
    public final I2pdPlugin plugin;
    public final MethodChannel.Result result;

    public I2pdDispatchTask(I2pdPlugin plugin, MethodChannel.Result result, int taskKind) {
        this.taskKind = taskKind;
        this.plugin = plugin;
        this.result = result;
    }

    @Override
    public final void run() {
        // Kind 0 stops and replies, and every other value, including negatives, falls through to
        // the status reply.
        switch (taskKind) {
            case 0:
                I2pdPlugin.stopI2pdAndReply(plugin, result);
                break;
            default:
                I2pdPlugin.replyStatus(plugin, result);
                break;
        }
    }
}
