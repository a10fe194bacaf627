/*
 * Mirrors the location status code constants of the Google Play services class named by
 * CLASS_PACKAGE, reading them by reflection once when this class initializes, so callers can
 * compare status ints without linking against that library at compile time.
 */
package com.esri.android.geotrigger.internal.tracking.reflection;

public final class LocationStatusCodes {
    private static final String CLASS_PACKAGE = "com.google.android.gms.location.LocationStatusCodes";
    private static final String ERROR_FIELD_NAME = "ERROR";
    private static final String GEOFENCE_NOT_AVAILABLE_FIELD_NAME = "GEOFENCE_NOT_AVAILABLE";
    private static final String GEOFENCE_TOO_MANY_GEOFENCES_FIELD_NAME = "GEOFENCE_TOO_MANY_GEOFENCES";
    private static final String GEOFENCE_TOO_MANY_PENDING_INTENTS_FIELD_NAME = "GEOFENCE_TOO_MANY_PENDING_INTENTS";
    private static final String SUCCESS_FIELD_NAME = "SUCCESS";

    public static int ERROR;
    public static int GEOFENCE_NOT_AVAILABLE;
    public static int GEOFENCE_TOO_MANY_GEOFENCES;
    public static int GEOFENCE_TOO_MANY_PENDING_INTENTS;
    public static int SUCCESS;
    static {
        try {
            Class<?> locationStatusCodesClass = Class.forName(CLASS_PACKAGE);
            // Field.get(null) reads a static field and returns its value boxed, and the cast then
            // unboxes it into the int field.
            ERROR = (Integer) locationStatusCodesClass.getDeclaredField(ERROR_FIELD_NAME).get(null);
            GEOFENCE_NOT_AVAILABLE = (Integer) locationStatusCodesClass.getDeclaredField(GEOFENCE_NOT_AVAILABLE_FIELD_NAME).get(null);
            GEOFENCE_TOO_MANY_GEOFENCES = (Integer) locationStatusCodesClass.getDeclaredField(GEOFENCE_TOO_MANY_GEOFENCES_FIELD_NAME).get(null);
            GEOFENCE_TOO_MANY_PENDING_INTENTS = (Integer) locationStatusCodesClass.getDeclaredField(GEOFENCE_TOO_MANY_PENDING_INTENTS_FIELD_NAME).get(null);
            SUCCESS = (Integer) locationStatusCodesClass.getDeclaredField(SUCCESS_FIELD_NAME).get(null);
        } catch (Exception ex) {
            // Any failure, such as the class or one of the fields being absent, aborts class
            // initialization, so the first use of these constants throws and later uses fail with
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(ex);
        }
    }

    private LocationStatusCodes() {
    }
}
