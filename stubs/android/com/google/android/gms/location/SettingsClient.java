/*
 * Stand-in for Google Play services location's SettingsClient (play-services-location, not
 * available here): checks the requests against the device's own location providers. A
 * high-accuracy request needs the GPS provider on; any other needs GPS or network. When a request
 * is not met the task fails with a ResolvableApiException (RESOLUTION_REQUIRED) whose resolution
 * opens the system location settings screen.
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {

    private final Activity activity;

    SettingsClient(Activity activity) {
        this.activity = activity;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager != null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        boolean satisfied = true;
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            if (locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                satisfied &= gps;
            } else {
                satisfied &= gps || network;
            }
        }
        if (satisfied) {
            return Tasks.forResult(new LocationSettingsResponse());
        }

        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Unlike the real resolution dialog, which reports RESULT_OK once the user turns location
        // on, the settings screen sets no result, so the caller sees RESULT_CANCELED even after
        // enabling location.
        PendingIntent resolution = PendingIntent.getActivity(activity, 0, settings, PendingIntent.FLAG_IMMUTABLE);
        Status status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                "Location settings do not meet the request", resolution);
        return Tasks.forException(new ResolvableApiException(status));
    }
}
