/* Stand-in for an outside notification helper that R8 renamed in the app: it makes the core service's notification channel and settings. */
package com.dexterous.flutterlocalnotifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class c_2 {

    private static final String CHANNEL_ID = "swarm_core_v3";

    private c_2() {}

    public static NotificationChannel d() {
        return new NotificationChannel(CHANNEL_ID, "Swarm Core", NotificationManager.IMPORTANCE_LOW);
    }

    public static void x(NotificationChannel channel) {
        channel.setDescription("Keeps the Swarm network running");
    }

    public static void z(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void n(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void B(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void C(NotificationChannel channel) {
        channel.enableLights(false);
    }
}
