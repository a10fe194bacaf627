/*
 * Wraps a Google Play services connection result through reflection, so the program has no
 * compile-time reference to that library. When the class loads, the static block copies the
 * library's status constants into public int fields, and initialization fails if the library class
 * or any field is missing. Each instance holds one library result object. That object is either
 * wrapped as given or built from an error code and a PendingIntent. The instance then caches the
 * library's Method handles once, so each accessor is a single invoke whose result is cast or
 * unboxed. Reflection failures are not caught here; they reach the caller as checked exceptions.
 */
package com.esri.android.geotrigger.internal.tracking.reflection;

import android.app.Activity;
import android.app.PendingIntent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A utility class used to access methods inside com.google.android.gms.common.ConnectionResult with reflection.
 *
 */
public final class ConnectionResult {

    // Static Fields
    private static final String CLASS_PACKAGE = "com.google.android.gms.common.ConnectionResult";
    /**
     * Each name string must match a static field of the library class exactly. The int beside it
     * receives that field's value in the static block, so callers compare codes against these
     * fields rather than literal numbers.
     */
    private static final String DATE_INVALID_FIELD_NAME = "DATE_INVALID";
    public static int DATE_INVALID;
    private static final String DEVELOPER_ERROR_FIELD_NAME = "DEVELOPER_ERROR";
    public static int DEVELOPER_ERROR;
    private static final String INTERNAL_ERROR_FIELD_NAME = "INTERNAL_ERROR";
    public static int INTERNAL_ERROR;
    private static final String INVALID_ACCOUNT_FIELD_NAME = "INVALID_ACCOUNT";
    public static int INVALID_ACCOUNT;
    private static final String LICENSE_CHECK_FAILED_FIELD_NAME = "LICENSE_CHECK_FAILED";
    public static int LICENSE_CHECK_FAILED;
    private static final String NETWORK_ERROR_FIELD_NAME = "NETWORK_ERROR";
    public static int NETWORK_ERROR;
    private static final String RESOLUTION_REQUIRED_FIELD_NAME = "RESOLUTION_REQUIRED";
    public static int RESOLUTION_REQUIRED;
    private static final String SERVICE_DISABLED_FIELD_NAME = "SERVICE_DISABLED";
    public static int SERVICE_DISABLED;
    private static final String SERVICE_INVALID_FIELD_NAME = "SERVICE_INVALID";
    public static int SERVICE_INVALID;
    private static final String SERVICE_MISSING_FIELD_NAME = "SERVICE_MISSING";
    public static int SERVICE_MISSING;
    private static final String SERVICE_VERSION_UPDATE_REQUIRED_FIELD_NAME = "SERVICE_VERSION_UPDATE_REQUIRED";
    public static int SERVICE_VERSION_UPDATE_REQUIRED;
    private static final String SIGN_IN_REQUIRED_FIELD_NAME = "SIGN_IN_REQUIRED";
    public static int SIGN_IN_REQUIRED;
    private static final String SUCCESS_FIELD_NAME = "SUCCESS";
    public static int SUCCESS;

    static {
        // Any failure, such as a missing class or field or a value that is not an Integer, becomes
        // ExceptionInInitializerError. The first use of this class then fails, and later uses in
        // the same class loader get NoClassDefFoundError.
        try {
            // get(null) reads a static field, and the Integer it returns is unboxed by the cast
            // into the int field.
            final Class<?> mClass = Class.forName(CLASS_PACKAGE);
            DATE_INVALID = (Integer) mClass.getDeclaredField(DATE_INVALID_FIELD_NAME).get(null);
            DEVELOPER_ERROR = (Integer) mClass.getDeclaredField(DEVELOPER_ERROR_FIELD_NAME).get(null);
            INTERNAL_ERROR = (Integer) mClass.getDeclaredField(INTERNAL_ERROR_FIELD_NAME).get(null);
            INVALID_ACCOUNT = (Integer) mClass.getDeclaredField(INVALID_ACCOUNT_FIELD_NAME).get(null);
            LICENSE_CHECK_FAILED = (Integer) mClass.getDeclaredField(LICENSE_CHECK_FAILED_FIELD_NAME).get(null);
            NETWORK_ERROR = (Integer) mClass.getDeclaredField(NETWORK_ERROR_FIELD_NAME).get(null);
            RESOLUTION_REQUIRED = (Integer) mClass.getDeclaredField(RESOLUTION_REQUIRED_FIELD_NAME).get(null);
            SERVICE_DISABLED = (Integer) mClass.getDeclaredField(SERVICE_DISABLED_FIELD_NAME).get(null);
            SERVICE_INVALID = (Integer) mClass.getDeclaredField(SERVICE_INVALID_FIELD_NAME).get(null);
            SERVICE_MISSING = (Integer) mClass.getDeclaredField(SERVICE_MISSING_FIELD_NAME).get(null);
            SERVICE_VERSION_UPDATE_REQUIRED = (Integer) mClass.getDeclaredField(
                    SERVICE_VERSION_UPDATE_REQUIRED_FIELD_NAME).get(null);
            SIGN_IN_REQUIRED = (Integer) mClass.getDeclaredField(SIGN_IN_REQUIRED_FIELD_NAME).get(null);
            SUCCESS = (Integer) mClass.getDeclaredField(SUCCESS_FIELD_NAME).get(null);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    // Fields
    private Class<?> mConnectionResultClass;
    /**
     * The library object every accessor works on. Each cached Method is invoked against it, and
     * toString delegates to it.
     */
    private Object mConnectionResult;

    // Cached reflection methods
    private Method mGetErrorCodeMethod;
    /**
     * These handles are resolved on the class named by CLASS_PACKAGE, so invoking them on an
     * object of another class throws IllegalArgumentException.
     */
    private Method mGetResolutionMethod;
    private Method mHasResolutionMethod;
    private Method mIsSuccessMethod;
    private Method mStartResolutionForResultMethod;

    /**
     * Wraps an existing connection result object.
     *
     * @throws NoSuchMethodException
     * @throws ClassNotFoundException
     */
    public ConnectionResult(final Object connectionResult) throws NoSuchMethodException, ClassNotFoundException {
        // The argument is not type-checked here, and a wrong object only fails when an accessor is
        // invoked. mConnectionResultClass is still null at this point, so prepareMethods loads it.
        this.mConnectionResult = connectionResult;
        prepareMethods();
    }

    /**
     * Creates a connection result with the given errorCode value.
     *
     * @param errorCode     The ConnectionResult result code.
     * @param pendingIntent A PendingIntent linked to the given error.
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     */
    public ConnectionResult(final int errorCode, final PendingIntent pendingIntent) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // The constructor is found by its exact (int, PendingIntent) parameter types. If it
        // throws, newInstance wraps the exception in InvocationTargetException.
        this.mConnectionResultClass = Class.forName(CLASS_PACKAGE);
        Constructor constructor = this.mConnectionResultClass.getConstructor(int.class, PendingIntent.class);
        this.mConnectionResult = constructor.newInstance(errorCode, pendingIntent);
        prepareMethods();
    }

    /**
     * Prepares all methods to be called by caching method references.
     *
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     */
    private void prepareMethods() throws ClassNotFoundException, NoSuchMethodException {

        // Only the wrapping constructor reaches this with a null class; the creating constructor
        // has already loaded it, so each instance loads the class once.
        if (mConnectionResultClass == null) {
            this.mConnectionResultClass = Class.forName(CLASS_PACKAGE);
        }

        this.mGetErrorCodeMethod = this.mConnectionResultClass.getMethod("getErrorCode");
        this.mGetResolutionMethod = this.mConnectionResultClass.getMethod("getResolution");
        this.mHasResolutionMethod = this.mConnectionResultClass.getMethod("hasResolution");
        this.mIsSuccessMethod = this.mConnectionResultClass.getMethod("isSuccess");
        // getMethod also finds inherited public methods. A renamed or removed method therefore
        // fails at construction with NoSuchMethodException, not at first use.
        this.mStartResolutionForResultMethod = this.mConnectionResultClass.getMethod("startResolutionForResult",
                new Class[]{Activity.class, int.class});
    }

    /**
     * Returns the result code.
     *
     */
    public int getErrorCode() throws InvocationTargetException, IllegalAccessException {
        // invoke boxes the library's int return value, and the cast unboxes it back.
        return (Integer) this.mGetErrorCodeMethod.invoke(this.mConnectionResult);
    }

    /**
     * Returns a PendingIntent that can resolve the error.
     *
     */
    public PendingIntent getResolution() throws InvocationTargetException, IllegalAccessException {
        // Cast only: whatever the library returns is passed through unchanged, null included.
        return (PendingIntent) this.mGetResolutionMethod.invoke(this.mConnectionResult);
    }

    /**
     * Indicates whether this result has a resolution.
     *
     * @return true if this result has a resolution; otherwise false.
     */
    public boolean hasResolution() throws InvocationTargetException, IllegalAccessException {
        // The boolean comes back boxed as Boolean and is unboxed by the cast.
        return (Boolean) this.mHasResolutionMethod.invoke(this.mConnectionResult);
    }

    /**
     * Indicates whether the result code indicates success.
     *
     * @return true if the wrapped result reports success.
     */
    public boolean isSuccess() throws InvocationTargetException, IllegalAccessException {
        return (Boolean) this.mIsSuccessMethod.invoke(this.mConnectionResult);
    }

    /**
     * Starts the resolution of this result from the given activity with the given request code.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws InvocationTargetException,
            IllegalAccessException {
        // requestCode is boxed for invoke and unboxed again to fit the int parameter. Any
        // exception the library method throws arrives wrapped in InvocationTargetException.
        this.mStartResolutionForResultMethod.invoke(this.mConnectionResult, activity, requestCode);
    }

    @Override
    public String toString() {
        // Text comes from the library object itself, so log output follows its format. If the
        // wrapped object is null, this throws NullPointerException.
        return this.mConnectionResult.toString();
    }

}
