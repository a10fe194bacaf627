package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for Google Play Services' GooglePlayServicesClient, which can't be had here: the
 * callbacks through which a client reports its connection.
 */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
