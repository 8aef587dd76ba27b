/*
 * Stand-in for the Facebook SDK's CallbackManager (facebook-android-sdk, not available here):
 * passes activity results on to LoginManager, which answers the callback registered with this
 * manager.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public final class CallbackManager {

    private CallbackManager() {
    }

    /** Returns whether the result belonged to a Facebook login. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return LoginManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    public static final class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
