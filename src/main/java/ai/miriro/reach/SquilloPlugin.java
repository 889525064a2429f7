/*
 * Bridges the call flow to the web layer. Static evento and nuovoToken let the notification code,
 * the activity and the FCM service emit events through the instance captured in load. The plugin
 * methods let the page fetch the FCM token, read a pending event, check permissions, and start or
 * end the in-call state. inChiamata starts ChiamataService and switches audio to communication
 * mode; fineChiamata reverses both and removes lock-screen display.
 */
package ai.miriro.reach;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Plugin Capacitor delle chiamate. Gli eventi "mostra" e "rispondi" possono
 * arrivare prima che il web layer ascolti, perciò l'ultimo si tiene in
 * pendente e lo si consegna su richiesta.
 */
@CapacitorPlugin(
        name = "Squillo",
        permissions = {
                @Permission(alias = "microfono", strings = { Manifest.permission.RECORD_AUDIO }),
                @Permission(alias = "notifiche", strings = { Manifest.permission.POST_NOTIFICATIONS })
        }
)
public class SquilloPlugin extends Plugin {

    // Set in load and null until then, so events raised earlier are not delivered live.
    private static SquilloPlugin istanza;
    // Holds only the last mostra or rispondi event; a newer one overwrites it.
    private static JSObject pendente;

    @Override
    public void load() {
        istanza = this;
    }

    // Copies only String values; a null bundle gives empty dati. The result has the shape {azione,
    // dati}.
    static JSObject comeJs(String azione, Bundle b) {
        JSObject dati = new JSObject();
        if (b != null) {
            for (String k : b.keySet()) {
                Object v = b.get(k);
                if (v instanceof String) {
                    dati.put(k, (String) v);
                }
            }
        }
        JSObject ev = new JSObject();
        ev.put("azione", azione);
        ev.put("dati", dati);
        return ev;
    }

    static void evento(String azione, Bundle b) {
        JSObject ev = comeJs(azione, b);
        // squilla and fine are not kept, so a page that starts late sees only an action the user
        // took.
        if (azione.equals("mostra") || azione.equals("rispondi")) {
            pendente = ev;
        }
        if (istanza != null) {
            istanza.notifyListeners("squillo", ev);
        }
    }

    // A token refreshed before load is lost here, but registra can still fetch the current one.
    static void nuovoToken(String token) {
        if (istanza == null) {
            return;
        }
        JSObject ev = new JSObject();
        ev.put("token", token);
        istanza.notifyListeners("token", ev);
    }

    /**
     * Trasforma l'intent di una notifica (Rispondi o tap) in evento per il
     * web layer.
     */
    static void daIntent(Intent i) {
        if (i == null || i.getAction() == null) {
            return;
        }
        Bundle b = i.getExtras();
        if (Squillo.RISPONDI.equals(i.getAction())) {
            evento("rispondi", b);
        } else if (Squillo.MOSTRA.equals(i.getAction())) {
            evento("mostra", b);
        }
    }

    // A failed or empty token task rejects with "token"; an exception from the Firebase calls
    // rejects with "firebase".
    @PluginMethod
    public void registra(PluginCall call) {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(t -> {
                        if (!t.isSuccessful() || t.getResult() == null) {
                            call.reject("token");
                            return;
                        }
                        JSObject r = new JSObject();
                        r.put("tipo", "fcm");
                        r.put("token", t.getResult());
                        r.put("app", "android");
                        call.resolve(r);
                    });
        } catch (Exception e) {
            /* Firebase non disponibile */
            call.reject("firebase");
        }
    }

    // Read and clear, so each pending event is delivered once; when there is none, the call
    // resolves with an empty object.
    @PluginMethod
    public void pendente(PluginCall call) {
        JSObject ev = pendente;
        pendente = null;
        call.resolve(ev != null ? ev : new JSObject());
    }

    @PluginMethod
    public void permessi(PluginCall call) {
        boolean mic = getPermissionState("microfono") == PermissionState.GRANTED;
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions count
        // it as granted.
        boolean serve = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        boolean notifiche = !serve || getPermissionState("notifiche") == PermissionState.GRANTED;
        if (!mic || !notifiche) {
            // Both aliases are requested even if only one is missing; dopoPermessi then reports
            // the resulting states.
            requestPermissionForAliases(new String[]{ "microfono", "notifiche" },
                    call, "dopoPermessi");
            return;
        }
        dopoPermessi(call);
    }

    @PermissionCallback
    private void dopoPermessi(PluginCall call) {
        JSObject r = new JSObject();
        r.put("microfono", getPermissionState("microfono") == PermissionState.GRANTED);
        boolean serve = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        r.put("notifiche", !serve || getPermissionState("notifiche") == PermissionState.GRANTED);
        /* per lo schermo intero si controlla soltanto, senza chiedere nulla */
        boolean pieno = true;
        // canUseFullScreenIntent exists from API 34; earlier versions count full screen as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            pieno = getContext().getSystemService(NotificationManager.class)
                    .canUseFullScreenIntent();
        }
        r.put("schermoIntero", pieno);
        call.resolve(r);
    }

    /** Da API 34 apre le impostazioni delle notifiche a schermo intero. */
    @PluginMethod
    public void impostazioniSchermo(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Intent i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getContext().getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        }
        call.resolve();
    }

    @PluginMethod
    public void inChiamata(PluginCall call) {
        Context c = getContext();

        // Answering stops the ringing and its polling before the call service starts.
        String codice = call.getString("codice", "");
        if (!codice.isEmpty()) {
            Squillo.togli(c, codice);
        }

        Intent i = new Intent(c, ChiamataService.class)
                .putExtra("nome", call.getString("nome", ""));
        // Any failure starting the service is ignored, so the audio mode is still set and the call
        // resolves.
        try {
            ContextCompat.startForegroundService(c, i);
        } catch (Exception e) {
        }

        c.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_COMMUNICATION);
        call.resolve();
    }

    @PluginMethod
    public void fineChiamata(PluginCall call) {
        Context c = getContext();
        c.stopService(new Intent(c, ChiamataService.class));

        AudioManager am = c.getSystemService(AudioManager.class);
        // Speaker routing is cleared before audio returns to normal mode.
        altoparlante(am, false);
        am.setMode(AudioManager.MODE_NORMAL);

        if (getActivity() != null) {
            // Window changes run on the UI thread, and the cast expects the hosting activity to be
            // MainActivity.
            getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).sopraIlBlocco(false));
        }
        call.resolve();
    }

    @PluginMethod
    public void rifiuta(PluginCall call) {
        // Removes only the local notification and lock-screen display; nothing is sent to the
        // server.
        Squillo.togli(getContext(), call.getString("codice", ""));
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).sopraIlBlocco(false));
        }
        call.resolve();
    }

    @PluginMethod
    public void altoparlante(PluginCall call) {
        altoparlante(getContext().getSystemService(AudioManager.class),
                call.getBoolean("si", false));
        call.resolve();
    }

    // From API 31, routing uses communication devices. Off clears the choice; on selects the
    // built-in speaker if it is listed and otherwise leaves routing unchanged. Older versions
    // toggle speakerphone.
    private static void altoparlante(AudioManager am, boolean si) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!si) {
                am.clearCommunicationDevice();
                return;
            }
            for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    am.setCommunicationDevice(d);
                    return;
                }
            }
        } else {
            am.setSpeakerphoneOn(si);
        }
    }
}
