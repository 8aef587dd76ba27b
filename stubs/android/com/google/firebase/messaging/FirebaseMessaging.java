/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging, not available
 * here): no server, so a subscription succeeds at once.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        // Succeeds for any topic, even a name the real service rejects.
        return Tasks.forResult(null);
    }
}
