/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Google's push service, which
 * can't be reached here): the service whose callbacks the push service calls for each data push
 * and for each new token of this install.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
