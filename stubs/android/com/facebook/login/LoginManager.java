/*
 * Stand-in for the Facebook SDK's LoginManager (facebook-android-sdk, not available here): no
 * Facebook app or server. logInWithReadPermissions starts an activity for result with the Intent
 * action ACTION_LOGIN and request code REQUEST_CODE, which no activity handles. Whoever answers it
 * (a test) returns RESULT_OK with String extras "id" (required), "name", "email"; the activity's
 * onActivityResult hands that to CallbackManager.onActivityResult, and the registered callback
 * gets onSuccess with an AccessToken for that user holding the requested permissions. Any other
 * answer to that request gives onCancel().
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.login.STAND_IN_LOGIN";
    public static final int REQUEST_CODE = 0xFB00;

    private static LoginManager instance;

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<>();
    private Set<String> requestedPermissions = Collections.emptySet();

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requestedPermissions = new HashSet<>(permissions);
        // Starts an Intent that no activity answers, whereas the SDK opens its own login activity
        // or the Facebook app.
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    /** Called through CallbackManager.onActivityResult; returns whether the result was a login's. */
    public boolean onActivityResult(CallbackManager callbackManager, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        FacebookCallback<LoginResult> callback = callbacks.get(callbackManager);
        if (callback == null) {
            return false;
        }
        String userId = data == null ? null : data.getStringExtra("id");
        // Every failure here becomes a cancel; the SDK reports login failures through onError,
        // which this never calls.
        if (resultCode != Activity.RESULT_OK || TextUtils.isEmpty(userId)) {
            callback.onCancel();
            return true;
        }
        AccessToken token = new AccessToken(userId, requestedPermissions,
                data.getStringExtra("name"), data.getStringExtra("email"));
        callback.onSuccess(new LoginResult(token));
        return true;
    }
}
