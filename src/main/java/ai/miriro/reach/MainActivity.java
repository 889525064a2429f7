/*
 * Hosts the Capacitor web app and routes notification intents to the Squillo plugin. Both the
 * launch intent and any later intent delivered to the running instance pass through chiamata.
 * Intents whose action lacks the squillo prefix are ignored. The others make the activity show
 * over the lock screen, clear the ringing notification on Rispondi, and go to
 * SquilloPlugin.daIntent.
 */
package ai.miriro.reach;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin must be registered before super.onCreate builds the bridge.
        registerPlugin(SquilloPlugin.class);
        super.onCreate(savedInstanceState);
        // Covers a notification that launched the activity from scratch.
        chiamata(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With SINGLE_TOP, a tap reaches a running activity here rather than in onCreate.
        chiamata(intent);
    }

    /**
     * Gestisce gli intent che arrivano dalla notifica di squillo (tap, schermo
     * intero o Rispondi) e li passa al plugin.
     */
    private void chiamata(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        if (!intent.getAction().startsWith("ai.miriro.reach.squillo.")) {
            return;
        }

        // Every squillo action, MOSTRA included, turns this on; the plugin's fineChiamata and
        // rifiuta turn it off again.
        sopraIlBlocco(true);

        if (Squillo.RISPONDI.equals(intent.getAction())
                && intent.getExtras() != null) {
            // Only Rispondi cancels the ringing here. A plain tap leaves the notification ringing.
            Squillo.togli(this, intent.getExtras().getString("codice", ""));
        }

        SquilloPlugin.daIntent(intent);
    }

    /**
     * Mostra l'attività sopra il blocco schermo e accende lo schermo, oppure
     * toglie entrambe le cose.
     */
    void sopraIlBlocco(boolean si) {
        // API 27 added these activity methods; older versions use window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(si);
            setTurnScreenOn(si);
        } else if (si) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }
}
