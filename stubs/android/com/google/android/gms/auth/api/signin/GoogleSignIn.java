/*
 * Stand-in for Google Sign-In's GoogleSignIn (play-services-auth, not available here): there is no
 * account picker and no Google server. The sign-in Intent from GoogleSignInClient is answered by
 * whoever handles it (a test) with a result Intent carrying the account as String extras:
 * "id" (required), "email", "displayName". Without an "id" the sign-in counts as cancelled.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleSignIn {

    /** The status code Google Sign-In reports when the user backs out of the sign-in flow. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    /**
     * Ignores both the activity and the options, unlike Google Sign-In, whose client requests only
     * what the options ask for, such as email, scopes or an ID token.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        if (TextUtils.isEmpty(id)) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        try {
            // GoogleSignInAccount is the real class from play-services-base; its only public
            // factory taking account fields is zaa(String), which reads the account's JSON form.
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("email", data.getStringExtra("email"));
            json.put("displayName", data.getStringExtra("displayName"));
            json.put("obfuscatedIdentifier", id);
            json.put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
            json.put("grantedScopes", new JSONArray());
            return Tasks.forResult(GoogleSignInAccount.zaa(json.toString()));
        } catch (JSONException e) {
            return Tasks.forException(
                    new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, e.getMessage())));
        }
    }
}
