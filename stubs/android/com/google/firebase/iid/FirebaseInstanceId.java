/*
 * Stand-in for Firebase Instance ID (firebase-iid, not available here): no Firebase server. The
 * token is a random value made on first use and kept in the app's SharedPreferences
 * ("firebase_instance_id_stand_in"), so it stays the same for the install.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "firebase_instance_id_stand_in";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            // Needs no initialized FirebaseApp, unlike the real getInstance, which throws
            // IllegalStateException without the default app.
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        Context context = currentApplication();
        if (context == null) {
            return Tasks.forException(new IllegalStateException("no application to keep the token in"));
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token;
        synchronized (this) {
            token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
        }
        return Tasks.forResult(new InstanceIdResult(token));
    }

    /** The running Application, as the real library finds it without being handed a Context. */
    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }
}
