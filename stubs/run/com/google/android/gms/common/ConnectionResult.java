package com.google.android.gms.common;

/**
 * Stand-in for Google Play Services' ConnectionResult, which can't be had here: the result codes
 * that the availability check reads.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
