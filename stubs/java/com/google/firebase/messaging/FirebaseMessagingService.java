// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the Service that Google's delivery service
// hands new tokens and received messages to; here whoever delivers (a test, a tool) calls these two directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
