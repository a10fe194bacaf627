package com.esri.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import host.AndroidHost;
import host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** G12: the older tracking service tracks with an integer profile and forwards fixes to the app. */
@RunWith(HostRunner.class)
public class LocationServiceTest {

    /** The host app's receiver, extended as the class suggests. */
    static class AppReceiver extends LocationBroadcastReceiver {
        Integer profile;
        Location location;
        boolean onDemand;

        @Override
        protected void onTrackingProfileChange(Context context, int oldProfile, int newProfile) {
            profile = newProfile;
        }

        @Override
        protected void onLocationUpdate(Context context, Location location, boolean isOnDemand) {
            this.location = location;
            this.onDemand = isOnDemand;
        }
    }

    @Test
    public void tracksWithFineProfileAndAnswersOnDemand() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppReceiver receiver = new AppReceiver();
        app.registerReceiver(receiver, LocationBroadcastReceiver.getDefaultIntentFilter());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        LocationService.init(app, LocationService.TRACKING_PROFILE_FINE);
        assertEquals(LocationService.TRACKING_PROFILE_FINE, (int) AndroidHost.await(() -> receiver.profile));

        shadowOf(locationManager).simulateLocation(fix(34.05));
        AndroidHost.await(() -> receiver.location);
        assertEquals(34.05, receiver.location.getLatitude(), 1e-9);
        assertFalse(receiver.onDemand);

        LocationService.requestOnDemandUpdate(app);
        AndroidHost.idle();
        shadowOf(locationManager).simulateLocation(fix(34.06));
        AndroidHost.await(() -> receiver.onDemand ? receiver.location : null);
        assertTrue(receiver.onDemand);
        assertEquals(34.06, receiver.location.getLatitude(), 1e-9);
    }

    private static Location fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-117.19);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
