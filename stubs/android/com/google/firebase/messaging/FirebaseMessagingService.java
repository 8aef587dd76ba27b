/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging, not
 * available here): a plain Service with the two hooks. Nothing delivers messages by itself; a test
 * calls onMessageReceived(new RemoteMessage(...)) or onNewToken(token) on the service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
