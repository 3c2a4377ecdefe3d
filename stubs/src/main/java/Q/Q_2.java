/* Stand-in for an outside notification helper that R8 renamed in the app: made from a Context, it holds the NotificationManager. */
package Q;

import android.app.NotificationManager;
import android.content.Context;

public final class Q_2 {

    public final NotificationManager b;

    public Q_2(Context context) {
        b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
