/*
 * Keeps an ongoing call notification on screen for as long as a call lasts, by running as a
 * foreground service of microphone type. onStartCommand first creates a silent, low-importance
 * channel if it is missing. It then builds a notification titled with the "nome" extra, with a
 * running chronometer, and promotes the service to the foreground. Tapping the notification brings
 * MainActivity back instead of opening a new copy.
 */
package ai.miriro.reach;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Servizio in primo piano (tipo microfono) che tiene la notifica della
 * chiamata in corso. Lo avvia inChiamata e lo ferma fineChiamata del plugin
 * Squillo.
 */
public class ChiamataService extends Service {

    static final String CANALE = "chiamata_in_corso";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no name, so the title falls back to the fixed text.
        String nome = intent != null ? intent.getStringExtra("nome") : null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // The channel is created only when absent. A channel's sound can't be changed after
            // creation, so clearing it here is what keeps it silent.
            if (nm.getNotificationChannel(CANALE) == null) {
                NotificationChannel c = new NotificationChannel(
                        CANALE, "Chiamata in corso",
                        NotificationManager.IMPORTANCE_LOW);
                c.setSound(null, null);
                nm.createNotificationChannel(c);
            }
        }

        Intent apri = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31, and FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing one with the same request code.
        PendingIntent su = PendingIntent.getActivity(this, 20224, apri,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new NotificationCompat.Builder(this, CANALE)
                .setSmallIcon(R.drawable.ic_stat_chiamata)
                .setContentTitle(nome != null && !nome.isEmpty() ? nome : "Chiamata in corso")
                .setContentText("Chiamata in corso")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setUsesChronometer(true)
                .setContentIntent(su)
                .build();

        // The microphone type exists only from API 30, so earlier versions pass 0, meaning no
        // declared type.
        int tipo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
        // Id 20225 is below 20480, the smallest id Squillo.id can return, so it never replaces an
        // incoming-call notification.
        ServiceCompat.startForeground(this, 20225, n, tipo);

        return START_NOT_STICKY;
    }
}
