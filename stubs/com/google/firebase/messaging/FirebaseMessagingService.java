// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a Service whose onNewToken and
// onMessageReceived a subclass overrides; no push server exists here, so messages come only from
// whoever calls onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
