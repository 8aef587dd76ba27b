/*
 * Stand-in for Google Play services location's LocationServices (play-services-location, not
 * available here).
 */
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {

    private LocationServices() {
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
