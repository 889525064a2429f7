/*
 * Receives FCM data messages and the registration token. A "squillo" message becomes a ringing
 * notification through Squillo.mostra. A "fine" message cancels that codice's notification, which
 * also stops its polling, and forwards the payload to the web layer as a fine event. Other tipo
 * values are ignored, and a new token goes to the plugin.
 */
package ai.miriro.reach;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Riceve i messaggi FCM di tipo "squillo" e "fine" e il nuovo token.
 */
public class SquilloMessaggi extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        super.onMessageReceived(msg);

        Map<String, String> d = msg.getData();
        String tipo = d.get("tipo");

        if ("squillo".equals(tipo)) {
            Squillo.mostra(this, Squillo.dati(d));
        } else if ("fine".equals(tipo)) {
            Bundle b = Squillo.dati(d);
            Squillo.togli(this, b.getString("codice", ""));
            SquilloPlugin.evento("fine", b);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        SquilloPlugin.nuovoToken(token);
    }
}
