package com.google.android.gms.location;

import android.location.Location;

/** Stand-in for Google Play Services' location LocationListener, which can't be had here. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
