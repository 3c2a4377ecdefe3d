/*
 * Wraps a reply that needs no plugin instance in a Runnable, and run() answers the stored Result
 * through an I2pdPlugin helper or notImplemented, depending on taskKind.
 */
package com.rendanix.swarm_app;

import io.flutter.plugin.common.MethodChannel;

/** Replies to a pending result with a reply selected by kind. */
public final class I2pdResultTask implements Runnable {

    public final int taskKind;
    public final MethodChannel.Result result;

    public I2pdResultTask(MethodChannel.Result result, int taskKind) {
        this.taskKind = taskKind;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0:
                I2pdPlugin.replyDefaultStatus(result);
                break;
            case 1:
                I2pdPlugin.replyStopped(result);
                break;
            // Any kind other than 0 or 1 answers notImplemented, so an unknown kind still sends a
            // reply rather than leaving the result pending.
            default:
                result.notImplemented();
                break;
        }
    }
}
