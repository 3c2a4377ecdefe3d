/* Stand-in for an outside helper that R8 renamed in the app: asks for the foreground notification at once. */
package M0;

import android.app.Notification;

public final class d_2 {

    private d_2() {}

    public static void k(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
}
