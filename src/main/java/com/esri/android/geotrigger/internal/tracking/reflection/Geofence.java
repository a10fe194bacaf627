/*
 * Reflection wrappers for the Play services geofence type and its builder. Builder creates a
 * library builder, caches each setter's Method and forwards chained calls to it. build then
 * invokes the library build and wraps the result in a Geofence. The outer class reads the
 * transition and expiry constants once at class load and exposes the request id. getReflection
 * gives same-package code the raw library object, which LocationClient unwraps before registering
 * geofences.
 */
package com.esri.android.geotrigger.internal.tracking.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A utility class used to access methods inside com.google.android.gms.location.Geofence with reflection.
 *
 */
public final class Geofence {

    // Static Fields
    private static final String CLASS_PACKAGE = "com.google.android.gms.location.Geofence";
    /**
     * Field names for the static block. The transition constants are ints and NEVER_EXPIRE is a
     * long, matching the casts there.
     */
    private static final String GEOFENCE_TRANSITION_DWELL_FIELD_NAME = "GEOFENCE_TRANSITION_DWELL";
    public static int GEOFENCE_TRANSITION_DWELL;
    private static final String GEOFENCE_TRANSITION_ENTER_FIELD_NAME = "GEOFENCE_TRANSITION_ENTER";
    public static int GEOFENCE_TRANSITION_ENTER;
    private static final String GEOFENCE_TRANSITION_EXIT_FIELD_NAME = "GEOFENCE_TRANSITION_EXIT";
    public static int GEOFENCE_TRANSITION_EXIT;
    private static final String NEVER_EXPIRE_FIELD_NAME = "NEVER_EXPIRE";
    public static long NEVER_EXPIRE;

    static {
        try {
            final Class<?> mClass = Class.forName(CLASS_PACKAGE);
            GEOFENCE_TRANSITION_DWELL = (Integer) mClass.getDeclaredField(GEOFENCE_TRANSITION_DWELL_FIELD_NAME)
                    .get(null);
            GEOFENCE_TRANSITION_ENTER = (Integer) mClass.getDeclaredField(GEOFENCE_TRANSITION_ENTER_FIELD_NAME).get(
                    null);
            GEOFENCE_TRANSITION_EXIT = (Integer) mClass.getDeclaredField(GEOFENCE_TRANSITION_EXIT_FIELD_NAME).get(null);
            // Cast to Long, not Integer. A mismatched cast would throw ClassCastException, which
            // the catch turns into ExceptionInInitializerError.
            NEVER_EXPIRE = (Long) mClass.getDeclaredField(NEVER_EXPIRE_FIELD_NAME).get(null);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    // Fields
    private Object mGeofence;
    private Method mGetRequestIdMethod;

    /**
     * Unlike the constants, which are read once, this Method is looked up on every construction,
     * including each call to Builder.build. The object is not checked; it must be an instance of
     * the library class for getRequestId to work.
     */
    public Geofence(final Object geofence) throws ClassNotFoundException, NoSuchMethodException {
        this.mGeofence = geofence;
        Class<?> mClass = Class.forName(CLASS_PACKAGE);
        this.mGetRequestIdMethod = mClass.getMethod("getRequestId");
    }

    public String getRequestId() throws InvocationTargetException, IllegalAccessException {
        // Returns the id set through Builder.setRequestId, cast from the library's return value.
        // Id strings like this are what the id-list removeGeofences overload in LocationClient
        // accepts.
        return (String) this.mGetRequestIdMethod.invoke(this.mGeofence);
    }

    /**
     * Package-private, so only wrappers in this package can get at the raw library object.
     */
    Object getReflection() {
        return this.mGeofence;
    }

    /**
     * A utility class used to access methods inside com.google.android.gms.location.Geofence.Builder with reflection.
     *
     */
    public static final class Builder {

        // Static Fields
        private static final String CLASS_PACKAGE = "com.google.android.gms.location.Geofence$Builder";

        // Fields
        private Object mGeofenceBuilder;
        /**
         * Kept so the setters can be looked up on the same class that created mGeofenceBuilder.
         */
        private Class<?> mGeofenceBuilderClass;

        // Cached reflection methods
        private Method mBuildMethod;
        private Method mSetCircularRegionMethod;
        private Method mSetExpirationDurationMethod;
        private Method mSetLoiteringDelayMethod;
        private Method mSetNotificationResponsivenessMethod;
        private Method mSetRequestIdMethod;
        private Method mSetTransitionTypesMethod;

        public Builder() throws ClassNotFoundException, IllegalAccessException, InstantiationException,
                NoSuchMethodException {
            this.mGeofenceBuilderClass = Class.forName(CLASS_PACKAGE);
            // Class.newInstance calls the public no-argument constructor. It passes on any
            // exception that constructor throws, checked ones included, without wrapping.
            this.mGeofenceBuilder = this.mGeofenceBuilderClass.newInstance();
            this.mBuildMethod = this.mGeofenceBuilderClass.getMethod("build");
            // Parameter types must match the library signature exactly, primitives included. Here
            // that is double, double, float, so boxed types such as Double.class would not find
            // the method.
            this.mSetCircularRegionMethod = this.mGeofenceBuilderClass.getMethod("setCircularRegion", new Class[]{
                    double.class, double.class, float.class});
            this.mSetExpirationDurationMethod = this.mGeofenceBuilderClass.getMethod("setExpirationDuration",
                    new Class[]{long.class});
            this.mSetLoiteringDelayMethod = this.mGeofenceBuilderClass.getMethod("setLoiteringDelay",
                    new Class[]{int.class});
            this.mSetNotificationResponsivenessMethod = this.mGeofenceBuilderClass.getMethod(
                    "setNotificationResponsiveness", new Class[]{int.class});
            this.mSetRequestIdMethod = this.mGeofenceBuilderClass.getMethod("setRequestId",
                    new Class[]{String.class});
            this.mSetTransitionTypesMethod = this.mGeofenceBuilderClass.getMethod("setTransitionTypes",
                    new Class[]{int.class});
        }

        public Geofence build() throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, ClassNotFoundException {
            // Each call wraps whatever the library build returns at that moment. Later setter
            // calls change the same library builder, and the next build sees those changes.
            return new Geofence(this.mBuildMethod.invoke(this.mGeofenceBuilder));
        }

        public Builder setCircularRegion(final double latitude, final double longitude, final float radius)
                throws InvocationTargetException, IllegalAccessException {
            // invoke unboxes the arguments to double, double, float. The library's own return
            // value is dropped and this wrapper is returned, so chained calls stay on the wrapper.
            this.mSetCircularRegionMethod.invoke(this.mGeofenceBuilder, latitude, longitude, radius);
            return this;
        }

        public Builder setExpirationDuration(final long milliseconds) throws InvocationTargetException,
                IllegalAccessException {
            this.mSetExpirationDurationMethod.invoke(this.mGeofenceBuilder, milliseconds);
            return this;
        }

        public Builder setLoiteringDelay(final int milliseconds) throws InvocationTargetException,
                IllegalAccessException {
            // The boxed int is unboxed to match the int parameter found in the constructor lookup.
            this.mSetLoiteringDelayMethod.invoke(this.mGeofenceBuilder, milliseconds);
            return this;
        }

        public Builder setNotificationResponsiveness(final int milliseconds) throws InvocationTargetException,
                IllegalAccessException {
            this.mSetNotificationResponsivenessMethod.invoke(this.mGeofenceBuilder, milliseconds);
            return this;
        }

        public Builder setRequestId(final String requestId) throws InvocationTargetException,
                IllegalAccessException {
            this.mSetRequestIdMethod.invoke(this.mGeofenceBuilder, requestId);
            return this;
        }

        public Builder setTransitionTypes(final int transitionTypes) throws InvocationTargetException,
                IllegalAccessException {
            this.mSetTransitionTypesMethod.invoke(this.mGeofenceBuilder, transitionTypes);
            return this;
        }
    }

}
