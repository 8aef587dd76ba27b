/*
 * Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth, not available here): the
 * sign-in Intent only names the action ACTION_SIGN_IN; no activity of this app or of the system
 * handles it. A test answers it (see GoogleSignIn.getSignedInAccountFromIntent).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }
}
