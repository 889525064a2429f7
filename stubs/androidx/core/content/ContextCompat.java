/* Stand-in for androidx.core's ContextCompat: startForegroundService, handing on to android.content.Context. */
package androidx.core.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {

    private ContextCompat() {}

    public static void startForegroundService(Context context, Intent intent) {
        // Context.startForegroundService exists from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
