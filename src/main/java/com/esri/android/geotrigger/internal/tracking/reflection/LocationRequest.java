/*
 * Builds a Play services location request through reflection. The static block copies the priority
 * constants when the class loads. The constructor creates a library request with its no-argument
 * constructor and caches the three setters. Each setter forwards one value and returns this for
 * chaining. LocationClient.requestLocationUpdates takes the raw request back out through
 * getReflection.
 */
package com.esri.android.geotrigger.internal.tracking.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A utility class used to access methods inside com.google.android.gms.location.LocationRequest with reflection.
 *
 */
public final class LocationRequest {

    // Static Fields
    private static final String CLASS_PACKAGE = "com.google.android.gms.location.LocationRequest";
    /**
     * Names of the priority constants, read once in the static block. Callers pass the copied ints
     * to setPriority.
     */
    private static final String PRIORITY_BALANCED_POWER_ACCURACY_FIELD_NAME = "PRIORITY_BALANCED_POWER_ACCURACY";
    public static int PRIORITY_BALANCED_POWER_ACCURACY;
    private static final String PRIORITY_HIGH_ACCURACY_FIELD_NAME = "PRIORITY_HIGH_ACCURACY";
    public static int PRIORITY_HIGH_ACCURACY;
    private static final String PRIORITY_LOW_POWER_FIELD_NAME = "PRIORITY_LOW_POWER";
    public static int PRIORITY_LOW_POWER;
    private static final String PRIORITY_NO_POWER_FIELD_NAME = "PRIORITY_NO_POWER";
    public static int PRIORITY_NO_POWER;

    static {
        try {
            final Class<?> mClass = Class.forName(CLASS_PACKAGE);
            // A missing field or wrong type turns into ExceptionInInitializerError, so the first
            // use of this class fails.
            PRIORITY_BALANCED_POWER_ACCURACY = (Integer) mClass.getDeclaredField(PRIORITY_BALANCED_POWER_ACCURACY_FIELD_NAME).get(null);
            PRIORITY_HIGH_ACCURACY = (Integer) mClass.getDeclaredField(PRIORITY_HIGH_ACCURACY_FIELD_NAME).get(null);
            PRIORITY_LOW_POWER = (Integer) mClass.getDeclaredField(PRIORITY_LOW_POWER_FIELD_NAME).get(null);
            PRIORITY_NO_POWER = (Integer) mClass.getDeclaredField(PRIORITY_NO_POWER_FIELD_NAME).get(null);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    // Fields
    private Object mLocationRequest;

    // Cached reflection methods
    private Method mSetPriorityMethod;
    private Method mSetIntervalMethod;
    private Method mSetFastestIntervalMethod;

    public LocationRequest() throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, NoSuchFieldException {
        final Class<?> mClass = Class.forName(CLASS_PACKAGE);
        // Each wrapper owns one library request, and every setter changes that same object in
        // place.
        this.mLocationRequest = mClass.newInstance();
        this.mSetPriorityMethod = mClass.getMethod("setPriority", new Class[]{int.class});
        // Both intervals are long parameters, so the lookup must use long.class; int.class would
        // throw NoSuchMethodException.
        this.mSetIntervalMethod = mClass.getMethod("setInterval", new Class[]{long.class});
        this.mSetFastestIntervalMethod = mClass.getMethod("setFastestInterval", new Class[]{long.class});
    }

    public LocationRequest setPriority(final int priority) throws InvocationTargetException, IllegalAccessException {
        // The library's own return value is dropped and this wrapper is returned, so chains stay
        // on the wrapper.
        this.mSetPriorityMethod.invoke(this.mLocationRequest, priority);
        return this;
    }

    public LocationRequest setInterval(final long millis) throws InvocationTargetException, IllegalAccessException {
        this.mSetIntervalMethod.invoke(this.mLocationRequest, millis);
        return this;
    }

    public LocationRequest setFastestInterval(final long millis) throws InvocationTargetException, IllegalAccessException {
        this.mSetFastestIntervalMethod.invoke(this.mLocationRequest, millis);
        return this;
    }

    /**
     * Package-private handoff of the raw request to LocationClient.
     */
    Object getReflection() {
        return this.mLocationRequest;
    }

}
