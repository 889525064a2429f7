/*
 * Robolectric tests that start MainActivity the way the launcher or a call notification would,
 * then drive the "Squillo" plugin by method name, as the web layer does. They check the plugin's
 * results, the lock-screen window flags, the posted notifications, the audio mode and the started
 * or stopped services. The events the plugin sends on "squillo" collect in eventi, through the
 * listener that avvia attaches after setup. An event raised while the activity is being created
 * can therefore only be read back through "pendente". The squilla and mostrata helpers prepare a
 * ringing call, so a test can start from that state.
 */
package ai.miriro.reach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;

/** The app as the launcher and the notifications start it, and the plugin as the web layer calls it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The Robolectric application. Notifications, the audio mode and started services are all read
     * from it through its shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this list starts empty every time and holds
     * only that test's events.
     */
    private final List<JSObject> eventi = new ArrayList<>();

    /**
     * The intent the home screen uses to open the app. The tests use it to mean "started with no
     * call in progress".
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * The intent a call notification's action carries: the action name, the call's codice and a
     * caller name.
     */
    private static Intent azione(String azione, String codice) {
        return new Intent(azione).putExtra("codice", codice).putExtra("nome", "Anna");
    }

    private ActivityController<MainActivity> avvia(Intent i) {
        // setup() runs the activity through create, start and resume before the listener is added.
        // Anything the activity reports during those steps is missed by eventi and has to be
        // fetched with pendente.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        // Every event the plugin sends on "squillo" from now on is appended to this test's eventi.
        c.get().getPlugin("Squillo").addListener("squillo", eventi::add);
        return c;
    }

    /**
     * "Squillo" is the plugin name the bridge keys its loaded plugins by. The returned call
     * carries whatever the method resolved.
     */
    private static PluginCall chiama(MainActivity a, String metodo, JSObject dati) {
        return a.callPluginMethod("Squillo", metodo, dati);
    }

    /**
     * The tests show that a read hands over the pending event and leaves nothing: a second read
     * gives an object of length 0.
     */
    private static JSObject pendente(MainActivity a) {
        return chiama(a, "pendente", new JSObject()).getResult();
    }

    private Notification squilla(String codice) {
        Bundle b = new Bundle();
        b.putString("codice", codice);
        // scade is Unix seconds as a string, one minute ahead. For example, a clock at 1_000_000
        // ms gives 1000 + 60, so "1060".
        b.putString("scade", String.valueOf(System.currentTimeMillis() / 1000 + 60));
        Squillo.mostra(app, b);
        return notifica(codice);
    }

    private Notification notifica(String codice) {
        // Looks the notification up under the id Squillo derives from the codice. Null means it is
        // not, or is no longer, posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Squillo.id(codice));
    }

    /** A call shown over the lock screen from its notification, its event already read. */
    private MainActivity mostrata(String codice) {
        // The ringing notification is posted first, so that opening the activity with MOSTRA
        // matches a real call.
        squilla(codice);
        MainActivity a = avvia(azione(Squillo.MOSTRA, codice)).get();
        // Reads the "mostra" event away, so a later pendente or event check in the caller sees
        // only what that test does.
        pendente(a);
        // A precondition for the callers: the lock-screen flag must be on here, so that a test can
        // then assert it was turned off.
        assertTrue(shadowOf(a).getShowWhenLocked());
        return a;
    }

    @Test
    public void launcherLoadsThePluginAndChangesNothingElse() {
        ActivityController<MainActivity> c = avvia(launcher());
        assertTrue(c.get().getPlugin("Squillo") instanceof SquilloPlugin);
        // The launcher start must not show the activity over the lock screen.
        assertFalse(shadowOf(c.get()).getShowWhenLocked());
        // Empties whatever the first start left pending, so the check after newIntent covers only
        // what the second launcher intent adds.
        pendente(c.get());
        c.newIntent(launcher());
        assertEquals(0, pendente(c.get()).length());
        assertTrue(eventi.isEmpty());
    }

    @Test
    public void mostraOnColdStartShowsOverTheLockScreen() {
        // A cold start straight from the full-screen intent: the activity is built with the MOSTRA
        // intent itself.
        MainActivity a = avvia(azione(Squillo.MOSTRA, "c6")).get();
        assertTrue(shadowOf(a).getShowWhenLocked());
        assertTrue(shadowOf(a).getTurnScreenOn());
        // The listener was attached after creation, so the "mostra" event is read from the pending
        // slot rather than from eventi.
        JSObject ev = pendente(a);
        assertEquals("mostra", ev.optString("azione"));
        assertEquals("c6", ev.optJSONObject("dati").optString("codice"));
    }

    @Test
    public void rispondiThroughOnNewIntentRemovesTheRinging() {
        // The activity is already running, so the call arrives through onNewIntent rather than
        // onCreate.
        ActivityController<MainActivity> c = avvia(launcher());
        assertTrue(squilla("c6r") != null);
        c.newIntent(azione(Squillo.RISPONDI, "c6r"));
        // Answering must take down the ringing notification.
        assertNull(notifica("c6r"));
        assertTrue(shadowOf(c.get()).getShowWhenLocked());
        // The activity is live with its listener attached, so the answer reaches eventi as well as
        // the pending slot.
        assertEquals("rispondi", eventi.get(eventi.size() - 1).optString("azione"));
        assertEquals("rispondi", pendente(c.get()).optString("azione"));
    }

    @Test
    public void pendingEventIsGivenOnce() {
        MainActivity a = avvia(azione(Squillo.MOSTRA, "c7")).get();
        assertEquals("mostra", pendente(a).optString("azione"));
        // A second read finds nothing, so an action cannot be handled twice by the web layer.
        assertEquals(0, pendente(a).length());
    }

    @Test
    public void registraGivesTheToken() {
        MainActivity a = avvia(launcher()).get();
        JSObject r = chiama(a, "registra", new JSObject()).getResult();
        assertEquals("fcm", r.optString("tipo"));
        assertEquals("android", r.optString("app"));
        // Only checks that some token is given; its value is not examined.
        assertFalse(r.optString("token").isEmpty());
    }

    @Test
    public void newTokenReachesTheWebLayer() {
        MainActivity a = avvia(launcher()).get();
        List<JSObject> token = new ArrayList<>();
        a.getPlugin("Squillo").addListener("token", token::add);
        // A fresh messaging service receives a new token. It must reach a listener on the already
        // loaded plugin.
        Robolectric.setupService(SquilloMessaggi.class).onNewToken("t9");
        assertEquals("t9", token.get(0).optString("token"));
    }

    @Test
    public void missingPermissionsAreAskedThenAnswered() {
        MainActivity a = avvia(launcher()).get();
        PluginCall c = chiama(a, "permessi", new JSObject());
        // No result yet: the call stays open until the permission answer arrives.
        assertNull(c.getResult());
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // Both permissions are requested in a single dialog, microphone first, then notifications.
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
                List.of(r.requestedPermissions));

        // The microphone grant is also recorded in the application, so a later permission check
        // agrees with the result array below.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Stands in for the user's answer in the system dialog. The bridge hands it on to the
        // plugin's saved callback, which then resolves the waiting call.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
                new int[]{ PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        assertTrue(c.getResult().optBoolean("microfono"));
        assertFalse(c.getResult().optBoolean("notifiche"));
        // Only the presence of schermoIntero is checked, not its value.
        assertTrue(c.getResult().has("schermoIntero"));
    }

    @Test
    public void grantedPermissionsAreAnsweredAtOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = avvia(launcher()).get();
        JSObject r = chiama(a, "permessi", new JSObject()).getResult();
        // With both permissions already granted, no dialog is shown and the call resolves at once.
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertTrue(r.optBoolean("microfono"));
        assertTrue(r.optBoolean("notifiche"));
    }

    @Test
    public void impostazioniSchermoOpensTheFullScreenSetting() {
        MainActivity a = avvia(launcher()).get();
        // A non-null result shows the call resolved after starting the settings screen.
        assertTrue(chiama(a, "impostazioniSchermo", new JSObject()).getResult() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, i.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:ai.miriro.reach", i.getDataString());
    }

    @Test
    public void inChiamataStartsTheOngoingCall() {
        MainActivity a = avvia(launcher()).get();
        // A call rings first, so the test can check that going into the call clears its
        // notification.
        squilla("c12");
        chiama(a, "inChiamata", new JSObject().put("codice", "c12").put("nome", "Anna"));
        assertNull(notifica("c12"));
        // Going into the call switches the audio mode to in-communication.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, app.getSystemService(AudioManager.class).getMode());

        // Takes the intent the plugin used to start the service. Replaying it with buildService
        // lets the test read the foreground notification. In startCommand(0, 1), 0 is the flags
        // and 1 the start id.
        Intent avvio = shadowOf(app).getNextStartedService();
        assertEquals(ChiamataService.class.getName(), avvio.getComponent().getClassName());
        ChiamataService s = Robolectric.buildService(ChiamataService.class, avvio).create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Anna", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ChiamataService.CANALE, n.getChannelId());
        // Tapping the ongoing-call notification must bring back MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void fineChiamataEndsTheCall() {
        // Starts from a call shown over the lock screen, so the test can check that ending it
        // clears the window flags.
        MainActivity a = mostrata("c13");
        chiama(a, "inChiamata", new JSObject().put("codice", "c13"));
        chiama(a, "fineChiamata", new JSObject());
        // Ending the call stops the service and restores the normal audio mode.
        assertEquals(ChiamataService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AudioManager.MODE_NORMAL, app.getSystemService(AudioManager.class).getMode());
        assertFalse(shadowOf(a).getShowWhenLocked());
        assertFalse(shadowOf(a).getTurnScreenOn());
    }

    @Test
    public void rifiutaRemovesTheRinging() {
        MainActivity a = mostrata("c14");
        // A non-null result shows the refusal resolved.
        assertTrue(chiama(a, "rifiuta", new JSObject().put("codice", "c14")).getResult() != null);
        assertNull(notifica("c14"));
        // Refusing drops the lock-screen flag that mostrata set.
        assertFalse(shadowOf(a).getShowWhenLocked());
    }

    @Test
    public void altoparlanteChoosesTheBuiltInSpeaker() {
        MainActivity a = avvia(launcher()).get();
        AudioManager am = app.getSystemService(AudioManager.class);
        AudioDeviceInfo auricolare = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo altoparlante = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        // Offers the earpiece and the speaker as the available communication devices, so choosing
        // one has a clear answer.
        shadowOf(am).setAvailableCommunicationDevices(List.of(auricolare, altoparlante));

        chiama(a, "altoparlante", new JSObject().put("si", true));
        // With si true, the built-in speaker is chosen rather than the earpiece.
        assertEquals(altoparlante, am.getCommunicationDevice());
        chiama(a, "altoparlante", new JSObject().put("si", false));
        // With si false, the test expects no communication device to be chosen at all.
        assertNull(am.getCommunicationDevice());
    }
}
