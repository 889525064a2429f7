/*
 * Robolectric tests that feed data pushes to SquilloMessaggi as the messaging service would. They
 * then check the ringing notification, the events sent on the plugin's "squillo" listener, and the
 * exchanges with a local ServerSquillo. Before each test, the server is started on the port of
 * Squillo.BASE and the activity is built with the listener attached; after each test, the server
 * is stopped so the port is free for the next. Server answers come back off the main thread. So
 * controllo and aspetta advance the paused main looper and also sleep in real time until the
 * expected state appears.
 */
package ai.miriro.reach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Looper;
import android.os.SystemClock;

import ai.miriro.reach.server.ServerSquillo;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Calls as the pushes bring them, the ringing notification, and the server that follows them. */
@RunWith(RobolectricTestRunner.class)
public class SquilloTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final List<JSObject> eventi = new ArrayList<>();
    /**
     * Recreated for every test. Calls whose state was never set get a 404 from it.
     */
    private ServerSquillo server;

    @Before
    public void avvia() throws Exception {
        // Binds to the port taken from Squillo.BASE, so the app's requests reach this server.
        server = new ServerSquillo(URI.create(Squillo.BASE).getPort());
        // The plugin has to be loaded before any push arrives, or the events would have no
        // listener to reach.
        Robolectric.buildActivity(MainActivity.class).setup().get()
                .getPlugin("Squillo").addListener("squillo", eventi::add);
    }

    @After
    public void ferma() {
        // Frees the port. Without this, the next test's server could not bind to it.
        server.ferma();
    }

    /** A push of that tipo, from pairs of key and value. */
    private static void ricevi(String tipo, String... dati) {
        Map<String, String> d = new HashMap<>();
        d.put("tipo", tipo);
        // The values come in key-then-value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on dati[i + 1].
        for (int i = 0; i < dati.length; i += 2) {
            d.put(dati[i], dati[i + 1]);
        }
        // Each push goes to a freshly set-up service, as a separate delivery would.
        Robolectric.setupService(SquilloMessaggi.class).onMessageReceived(new RemoteMessage(d));
    }

    /**
     * An expiry as Unix seconds. fra(-1) gives a time already past.
     */
    private static String fra(int secondi) {
        return String.valueOf(System.currentTimeMillis() / 1000 + secondi);
    }

    private Notification notifica(String codice) {
        return shadowOf(nm).getNotification(Squillo.id(codice));
    }

    private JSObject ultimo() {
        return eventi.get(eventi.size() - 1);
    }

    private static void aspetta(BooleanSupplier fatto) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s in all. Each round idles the main looper, so
        // results posted from other threads get to run.
        for (int i = 0; i < 250 && !fatto.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never became true in time.
        assertTrue(fatto.getAsBoolean());
    }

    /** One check on the server, 2 s after the last: it ends with the next check due, or the call gone. */
    private void controllo(String codice) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Moves the paused main clock forward 2 s, running the check that is due then.
        main.idleFor(Duration.ofSeconds(2));
        // The next check should fall 2 s after now. For example, an uptime of 10_000 ms gives
        // 12_000.
        long prossimo = SystemClock.uptimeMillis() + 2000;
        // Done once the call is gone, or once the next task is scheduled exactly at prossimo,
        // which shows that this check's answer came back and the next one was queued.
        aspetta(() -> notifica(codice) == null || main.getNextScheduledTaskTime().toMillis() == prossimo);
    }

    @Test
    public void squilloRingsAsACall() {
        // A full push with every field, to check the title, text and intents built from it.
        ricevi("squillo", "codice", "c2", "scade", fra(60), "nome", "Anna", "numero", "333",
                "motivo", "Preventivo", "u", "u2", "k", "k2");
        Notification n = notifica("c2");
        assertEquals(Squillo.CANALE, n.getChannelId());
        assertNotNull(nm.getNotificationChannel(Squillo.CANALE));
        assertEquals("Anna", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Preventivo", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The timeout follows scade and must fall within its last minute. The lower bound of 55 s
        // leaves slack for the time spent between fra and posting.
        assertTrue(n.getTimeoutAfter() > 55_000 && n.getTimeoutAfter() <= 60_000);
        // The full-screen intent opens the call with the MOSTRA action.
        assertEquals(Squillo.MOSTRA, shadowOf(n.fullScreenIntent).getSavedIntent().getAction());

        PendingIntent risposta = n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class);
        PendingIntent rifiuto = n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class);
        assertEquals(Squillo.RISPONDI, shadowOf(risposta).getSavedIntent().getAction());
        // Refusing goes to the SquilloRifiuta broadcast receiver rather than opening the app.
        assertEquals(SquilloRifiuta.class.getName(), shadowOf(rifiuto).getSavedIntent().getComponent().getClassName());

        assertEquals("squilla", ultimo().optString("azione"));
        assertEquals("c2", ultimo().optJSONObject("dati").optString("codice"));
    }

    @Test
    public void titleAndTextFallBack() {
        // With no nome, the title falls back to numero, and with no motivo the text falls back to
        // a fixed phrase.
        ricevi("squillo", "codice", "numero", "scade", fra(60), "numero", "333");
        // With neither nome nor numero, the title is "Cliente".
        ricevi("squillo", "codice", "nessuno", "scade", fra(60));
        assertEquals("333", notifica("numero").extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chiamata in arrivo", notifica("numero").extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Cliente", notifica("nessuno").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void noCodiceOrExpiredShowsNothing() {
        // Three pushes are rejected: one without a codice, one that expired a second ago, and one
        // without scade.
        ricevi("squillo", "scade", fra(60), "nome", "Anna");
        ricevi("squillo", "codice", "scaduto", "scade", fra(-1));
        ricevi("squillo", "codice", "senza");
        assertEquals(0, shadowOf(nm).size());
        assertTrue(eventi.isEmpty());
    }

    @Test
    public void theServerEndsTheCall() throws Exception {
        ricevi("squillo", "codice", "c3", "scade", fra(60), "u", "u3", "k", "k3");
        // The server does not know c3 yet and answers 404, which must leave the call ringing.
        controllo("c3");
        assertNotNull("unknown to the server: asked again", notifica("c3"));
        // The server now says the call is still ringing, so the notification stays.
        server.imposta("c3", "squilla");
        controllo("c3");
        assertNotNull(notifica("c3"));

        // Any other state ends the call, and the "fine" event carries the state as esito.
        server.imposta("c3", "risposta altrove");
        controllo("c3");
        assertNull(notifica("c3"));
        assertEquals("fine", ultimo().optString("azione"));
        assertEquals("risposta altrove", ultimo().optJSONObject("dati").optString("esito"));
    }

    @Test
    public void finePushEndsTheCall() {
        ricevi("squillo", "codice", "c4", "scade", fra(60));
        // A "fine" push ends the call at once, without waiting for a server check.
        ricevi("fine", "codice", "c4");
        assertNull(notifica("c4"));
        assertEquals("fine", ultimo().optString("azione"));
        assertEquals("c4", ultimo().optJSONObject("dati").optString("codice"));
    }

    @Test
    public void rifiutaFromTheNotificationTellsTheServer() throws Exception {
        // The server must already know c5: for an unknown codice, the refusal is answered 404 and
        // nothing is marked.
        server.imposta("c5", "squilla");
        ricevi("squillo", "codice", "c5", "scade", fra(60), "u", "u5", "k", "k5");
        PendingIntent rifiuto = notifica("c5").extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class);
        // Fires the decline broadcast. Idling the main looper delivers it to the receiver.
        rifiuto.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifica("c5"));
        // The server request runs off the main thread, so the test polls until the server has
        // marked the call refused.
        aspetta(() -> ServerSquillo.RIFIUTATA.equals(server.stato("c5")));
    }
}
