/*
 * Turns an incoming-call payload into a ringing CallStyle notification and keeps it in step with
 * the server. mostra drops payloads that have no codice or whose scade time has passed. Otherwise
 * it stores the payload in the shared attive map, posts the notification under an id derived from
 * codice, and starts polling. controlla checks the server every two seconds and removes the call
 * once the server reports a state other than squilla, or once scade passes. togli is the common
 * removal path, also used by the plugin, the activity and the FCM service.
 */
package ai.miriro.reach;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Mostra la chiamata in arrivo come notifica CallStyle (schermo intero,
 * Rispondi / Rifiuta) e ne segue lo stato sul server finché resta attiva.
 *
 * Rifiuta manda un broadcast a SquilloRifiuta; Rispondi e il tap aprono
 * MainActivity.
 */
public class Squillo {

    static final String CANALE = "chiamate_clienti";
    static final String MOSTRA = "ai.miriro.reach.squillo.MOSTRA";
    static final String RISPONDI = "ai.miriro.reach.squillo.RISPONDI";
    static final String RIFIUTA = "ai.miriro.reach.squillo.RIFIUTA";

    // The system property squillo.base points a run at another server.
    static final String BASE = System.getProperty("squillo.base", "https://app.example");

    /**
     * Payloads of ringing calls, keyed by codice. The presence of an entry is what keeps polling
     * alive, so removing it stops the loop at its next check.
     */
    static final Map<String, Bundle> attive = new HashMap<>();

    /**
     * Main-looper handler; polling delays and the handling of their results run here.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Gives an id in 20480..120479. The remainder lies strictly within plus or minus 100000, so
     * Math.abs cannot overflow. Example: hashCode -123456 gives remainder -23456, abs 23456, id
     * 43936. The same codice always maps to the same id, so togli can cancel without storing it.
     */
    static int id(String codice) {
        return 20480
                + Math.abs(codice.hashCode() % 100000);
    }

    static void canale(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Sound and vibration of an existing channel can't be changed from code, so an existing
        // channel is left as it is.
        if (nm.getNotificationChannel(CANALE) != null) {
            return;
        }

        NotificationChannel ch = new NotificationChannel(
                CANALE, "Chiamate dei clienti",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Clienti passati dall'assistente telefonico");
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        ch.enableVibration(true);
        // The pattern waits 0 ms, vibrates 800, pauses 600, vibrates 800 and pauses 600.
        ch.setVibrationPattern(new long[]{ 0, 800, 600, 800, 600 });
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    /**
     * Copies every data pair as a string. The Bundle then serves both as intent extras and as
     * event data for the plugin.
     */
    static Bundle dati(Map<String, String> d) {
        Bundle b = new Bundle();
        for (Map.Entry<String, String> e : d.entrySet()) {
            b.putString(e.getKey(), e.getValue());
        }
        return b;
    }

    /**
     * Returns nome if it is non-empty, else numero, else "Cliente".
     */
    static String chi(Bundle b) {
        String n = b.getString("nome", "");
        if (!n.isEmpty()) {
            return n;
        }
        String num = b.getString("numero", "");
        return num.isEmpty() ? "Cliente" : num;
    }

    static void mostra(Context c, Bundle b) {
        String codice = b.getString("codice", "");
        if (codice.isEmpty()) {
            return;
        }

        /* niente squilli già scaduti */
        long scade = 0;
        // scade is in seconds. A missing or unparsable value leaves 0, so restano is negative and
        // the call is dropped. Example: a scade 30 s after now gives restano 30000 ms.
        try {
            scade = Long.parseLong(b.getString("scade", "0")) * 1000L;
        } catch (Exception e) {
        }
        long restano = scade - System.currentTimeMillis();
        if (restano <= 0) {
            return;
        }

        // On API 26+ the channel must exist before notify is called.
        canale(c);
        // A repeated payload with the same codice replaces the entry and reuses the same id, so
        // the notification is updated rather than duplicated.
        attive.put(codice, b);
        int id = id(codice);

        /* Tap e schermo intero aprono l'app con l'azione MOSTRA. */
        PendingIntent apri = attivita(c, MOSTRA, b, id);
        // Request codes id, id+1 and id+2 keep one call's three PendingIntents apart. Rifiuto is a
        // broadcast, so declining does not open the app.
        PendingIntent risposta = attivita(c, RISPONDI, b, id + 1);
        PendingIntent rifiuto = PendingIntent.getBroadcast(c, id + 2,
                new Intent(c, SquilloRifiuta.class).setAction(RIFIUTA).putExtras(b),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String motivo = b.getString("motivo", "");
        Person chiamante = new Person.Builder()
                .setName(chi(b)).setImportant(true).build();

        // setTimeoutAfter(restano) lets the system dismiss the notification at scade. The
        // full-screen intent reuses apri, so on a locked screen it opens MainActivity with MOSTRA.
        Notification notifica = new NotificationCompat.Builder(c, CANALE)
                .setSmallIcon(R.drawable.ic_stat_chiamata)
                .setContentTitle(chi(b))
                .setContentText(motivo.isEmpty() ? "Chiamata in arrivo" : motivo)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setTimeoutAfter(restano)
                .setContentIntent(apri)
                .setFullScreenIntent(apri, true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                .setVibrate(new long[]{ 0, 800, 600, 800, 600 })
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(
                        chiamante, rifiuto, risposta))
                .build();
        notifica.flags |= Notification.FLAG_INSISTENT; /* il suono si ripete finché
                                                         * la notifica resta
                                                         */
        c.getSystemService(NotificationManager.class).notify(id, notifica);

        /* Se l'app è già aperta il web layer lo sa subito. */
        SquilloPlugin.evento("squilla", b);

        // Polling keeps the application context, which lives as long as the process.
        controlla(c.getApplicationContext(), codice);
    }

    /**
     * NEW_TASK lets a non-activity context start the activity. SINGLE_TOP routes to onNewIntent
     * when MainActivity is already on top.
     */
    static PendingIntent attivita(Context c, String azione, Bundle b, int richiesta) {
        Intent i = new Intent(c, MainActivity.class)
                .setAction(azione)
                .putExtras(b)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(c, richiesta, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Removing the entry stops polling for this codice. Cancelling by the derived id needs no
     * stored state.
     */
    static void togli(Context c, String codice) {
        attive.remove(codice);
        c.getSystemService(NotificationManager.class).cancel(id(codice));
    }

    /**
     * Each round waits 2 s and skips if the call is gone. It queries the server on a new thread,
     * then re-checks attive on the main thread, since togli may have run during the request.
     */
    private static void controlla(Context c, String codice) {
        main.postDelayed(() -> {
            Bundle b = attive.get(codice);
            if (b == null) {
                return;
            }
            new Thread(() -> {
                String stato = stato(b);
                main.post(() -> {
                    if (!attive.containsKey(codice)) {
                        return;
                    }
                    /* finché lo stato è ignoto o ancora "squilla" si ricontrolla, fino alla scadenza */
                    if (stato == null || stato.equals("squilla")) {
                        // This parse succeeds because mostra stores only payloads whose scade
                        // parsed to a future time. It reads the current entry, so a newer
                        // payload's scade extends polling.
                        long scade = Long.parseLong(attive.get(codice).getString("scade")) * 1000L;
                        if (System.currentTimeMillis() < scade) {
                            controlla(c, codice);
                        } else {
                            togli(c, codice);
                        }
                        return;
                    }
                    // Any other state ends the call. The notification is removed and a fine event
                    // is sent, with esito added to a copy of the payload.
                    togli(c, codice);
                    Bundle chiuso = new Bundle(b);
                    chiuso.putString("esito", stato);
                    SquilloPlugin.evento("fine", chiuso);
                });
            }).start();
        }, 2000);
    }

    /**
     * Network or JSON errors and a missing field all give null, which the loop treats as still
     * ringing.
     */
    private static String stato(Bundle b) {
        try {
            JSONObject s = chiedi("GET", "/api/squillo/stato", b);
            return s != null ? s.optString("stato", null) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs on its own thread; any failure is dropped and not retried.
     */
    static void rifiutaSulServer(Bundle b) {
        new Thread(() -> {
            try {
                chiedi("POST", "/api/squillo/rifiuto", b);
            } catch (Exception e) {
            }
        }).start();
    }

    /**
     * Sends codice, u and k as URL-encoded query parameters for both GET and POST, with no body.
     */
    private static JSONObject chiedi(String metodo, String pagina, Bundle b) throws Exception {
        String url = BASE + pagina + "?codice=" + enc(b.getString("codice", ""))
                + "&u=" + enc(b.getString("u", ""))
                + "&k=" + enc(b.getString("k", ""));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(metodo);
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        // Any status other than 200 gives null, which the polling treats as unknown and retries.
        // The connection is closed whatever the answer.
        try {
            if (c.getResponseCode() != 200) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(c.getInputStream()))) {
                String riga;
                while ((riga = r.readLine()) != null) {
                    sb.append(riga);
                }
            }
            // Lines are joined without separators. This is harmless for JSON, where a line break
            // can only be whitespace between tokens.
            return new JSONObject(sb.toString());
        } finally {
            c.disconnect();
        }
    }

    /**
     * Java guarantees UTF-8 support, so the empty-string fallback is not reached in practice.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
