/*
 * Stand-in for Google Maps' GoogleMap (play-services-maps, not available here): keeps the camera
 * position. moveCamera() moves it at once and, as the real map, reports the move later from the main
 * thread's queue to the listeners set by then: first "move started" (reason: developer animation),
 * then "idle".
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

public class GoogleMap {

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /** Reason given to OnCameraMoveStartedListener for a move made by the app's own call. */
    private static final int REASON_DEVELOPER_ANIMATION = 3;

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private boolean myLocationEnabled;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraIdleListener idleListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Runs on any thread, unlike the real map, which throws when called off the main thread.
     */
    public void moveCamera(CameraUpdate update) {
        float zoom = Float.isNaN(update.zoom) ? cameraPosition.zoom : update.zoom;
        cameraPosition = new CameraPosition(update.target, zoom);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (moveStartedListener != null) {
                moveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
            }
            if (idleListener != null) {
                idleListener.onCameraIdle();
            }
        });
    }

    /** Returns whether the style was taken; the stand-in has no map features to restyle. */
    public boolean setMapStyle(MapStyleOptions style) {
        // Gives true even for null or unparsable JSON, where the real map gives false when it
        // cannot parse the style.
        return true;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Like the real map, refuses to show the user's location without a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    private boolean hasPermission(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
