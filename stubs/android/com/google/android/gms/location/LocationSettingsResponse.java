/*
 * Stand-in for Google Play services location's LocationSettingsResponse (play-services-location,
 * not available here): the result of a successful settings check; it carries nothing.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
