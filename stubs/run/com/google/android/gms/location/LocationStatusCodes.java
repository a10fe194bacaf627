package com.google.android.gms.location;

/**
 * Stand-in for Google Play Services' LocationStatusCodes, which can't be had here: the status
 * codes of geofence requests.
 */
public final class LocationStatusCodes {

    public static final int SUCCESS = 0;
    public static final int ERROR = 1;
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
    public static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;

    private LocationStatusCodes() {
    }
}
