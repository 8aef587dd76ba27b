/*
 * Stand-in for Firebase Remote Config (firebase-config, not available here): no server. The values
 * a fetch brings are only those a test set with setValuesForTest(Map); fetchAndActivate makes them
 * the active ones. A key with no active value reads as "". Fetches are local, so the settings
 * have nothing to throttle and are not kept.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;
    private static Map<String, String> fetchableValues = new HashMap<>();

    private Map<String, String> activeValues = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            // Needs no initialized FirebaseApp, unlike the real getInstance, which then throws
            // IllegalStateException.
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Replaces the values the next fetch brings (an empty map clears them). For tests only. */
    public static synchronized void setValuesForTest(Map<String, String> values) {
        fetchableValues = new HashMap<>(values);
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    /** Succeeds with true when the fetched values differ from the active ones they replace. */
    public Task<Boolean> fetchAndActivate() {
        Map<String, String> fetched;
        synchronized (FirebaseRemoteConfig.class) {
            fetched = new HashMap<>(fetchableValues);
        }
        boolean changed;
        synchronized (this) {
            changed = !fetched.equals(activeValues);
            activeValues = fetched;
        }
        return Tasks.forResult(changed);
    }

    public synchronized String getString(String key) {
        String value = activeValues.get(key);
        return value == null ? "" : value;
    }
}
