/*
 * Stand-in for Google Play services location's LocationSettingsRequest (play-services-location,
 * not available here): the location requests whose needs SettingsClient checks. setNeedBle is
 * accepted but not checked.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationSettingsRequest {

    private final List<LocationRequest> locationRequests;

    private LocationSettingsRequest(List<LocationRequest> locationRequests) {
        this.locationRequests = Collections.unmodifiableList(new ArrayList<>(locationRequests));
    }

    List<LocationRequest> getLocationRequests() {
        return locationRequests;
    }

    public static final class Builder {

        private final List<LocationRequest> locationRequests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            if (request == null) {
                throw new NullPointerException("request");
            }
            locationRequests.add(request);
            return this;
        }

        public Builder setNeedBle(boolean needBle) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(locationRequests);
        }
    }
}
