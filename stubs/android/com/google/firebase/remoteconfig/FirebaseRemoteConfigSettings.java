/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (firebase-config, not
 * available here): the builder takes the app's settings; no fetch reads them.
 */
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {

    public static final class Builder {

        public Builder setDeveloperModeEnabled(boolean enabled) {
            return this;
        }

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            // Accepts negative seconds, which the real builder rejects with
            // IllegalArgumentException.
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
