package ai.miriro.reach;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Riceve il Rifiuta della notifica di squillo: toglie la notifica e avvisa
 * il server.
 */
public class SquilloRifiuta extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent i) {
        if (!Squillo.RIFIUTA.equals(i.getAction()) || i.getExtras() == null) {
            return;
        }
        Bundle b = i.getExtras();
        Squillo.togli(c, b.getString("codice", ""));
        Squillo.rifiutaSulServer(b);
    }
}
