/*
 * Stand-in for the Facebook SDK's GraphRequest (facebook-android-sdk, not available here): no
 * network. A "me" request is answered, on the main thread after executeAsync(), with the requested
 * fields that the access token carries: "id" always, "name" if known, "email" if known and the
 * "email" permission was granted. Without a "fields" parameter it answers id and name.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    /**
     * Answers from the token without any network call and returns nothing, unlike the SDK, which
     * queries the Graph API and returns the running task.
     */
    public void executeAsync() {
        final JSONObject me = answer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse());
                }
            }
        });
    }

    private JSONObject answer() {
        if (token == null) {
            return null;
        }
        String fields = parameters.getString("fields", "id,name");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                // "picture.type(large)" and the like name a field with options; only the name counts.
                String name = field.trim().split("[.{]", 2)[0];
                if (name.equals("id")) {
                    me.put("id", token.getUserId());
                } else if (name.equals("name") && token.name != null) {
                    me.put("name", token.name);
                } else if (name.equals("email") && token.email != null
                        && token.getPermissions().contains("email")) {
                    me.put("email", token.email);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return me;
    }
}
