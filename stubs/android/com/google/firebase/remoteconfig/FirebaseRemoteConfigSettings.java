/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (firebase-config, not
 * available here).
 */
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {

    private final boolean developerModeEnabled;
    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        developerModeEnabled = builder.developerModeEnabled;
        minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
    }

    public static final class Builder {

        private boolean developerModeEnabled;
        private long minimumFetchIntervalInSeconds = 12 * 60 * 60;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            developerModeEnabled = enabled;
            return this;
        }

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            if (seconds < 0) {
                throw new IllegalArgumentException("negative fetch interval: " + seconds);
            }
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
