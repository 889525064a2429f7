/* Stand-in for androidx.core's ServiceCompat: startForeground, handing on to android.app.Service. */
package androidx.core.app;

import android.app.Notification;
import android.app.Service;
import android.os.Build;

public class ServiceCompat {

    private ServiceCompat() {}

    public static void startForeground(Service service, int id, Notification notification,
            int foregroundServiceType) {
        // The type exists from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(id, notification, foregroundServiceType);
        } else {
            service.startForeground(id, notification);
        }
    }
}
