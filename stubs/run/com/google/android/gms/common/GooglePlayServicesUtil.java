package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play Services' GooglePlayServicesUtil, which can't be had here: it reports
 * Play Services available, unless a test has made them unavailable for its application.
 */
public final class GooglePlayServicesUtil {

    private static Context unavailableFor;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return context.getApplicationContext() == unavailableFor ? ConnectionResult.SERVICE_MISSING
                : ConnectionResult.SUCCESS;
    }

    /** Makes Play Services missing for this context's application, as on a device without them. */
    public static void makeUnavailable(Context context) {
        unavailableFor = context.getApplicationContext();
    }
}
