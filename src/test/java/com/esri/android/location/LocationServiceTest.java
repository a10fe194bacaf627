/*
 * Exercises the older LocationService through a LocationBroadcastReceiver subclass, which records
 * the last profile, the last fix, its on-demand flag and a running count of fixes. The test starts
 * fine tracking, requests an on-demand fix, and then switches to adaptive, back to fine and
 * finally to off. After each switch it simulates locations and checks what reaches the receiver.
 * runFor advances the simulated clock one second at a time, so that each alarm-driven service
 * start is handled as it fires.
 */
package com.esri.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import host.AndroidHost;
import host.HostRunner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

/** The older tracking service tracks with an integer profile and forwards fixes to the app. */
@RunWith(HostRunner.class)
public class LocationServiceTest {

    /** The host app's receiver, extended as the class suggests. */
    static class AppReceiver extends LocationBroadcastReceiver {
        /**
         * Boxed so that null means no profile change has been received yet; the test's await keeps
         * polling until it is set.
         */
        Integer profile;
        Location location;
        boolean onDemand;
        /**
         * Incremented on every location update, so the test can check exactly how many fixes
         * arrive after a profile switch.
         */
        int fixes;

        @Override
        protected void onTrackingProfileChange(Context context, int oldProfile, int newProfile) {
            profile = newProfile;
        }

        @Override
        protected void onLocationUpdate(Context context, Location location, boolean isOnDemand) {
            this.location = location;
            this.onDemand = isOnDemand;
            fixes++;
        }
    }

    @Test
    public void tracksWithFineProfileAndAnswersOnDemand() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppReceiver receiver = new AppReceiver();
        // Registering with the default filter is what routes the service's broadcasts into this
        // receiver.
        app.registerReceiver(receiver, LocationBroadcastReceiver.getDefaultIntentFilter());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        LocationService.init(app, LocationService.TRACKING_PROFILE_FINE);
        assertEquals(LocationService.TRACKING_PROFILE_FINE, (int) AndroidHost.await(() -> receiver.profile));

        shadowOf(locationManager).simulateLocation(fix(34.05));
        AndroidHost.await(() -> receiver.location);
        assertEquals(34.05, receiver.location.getLatitude(), 1e-9);
        // A fix from ordinary tracking must arrive without the on-demand flag.
        assertFalse(receiver.onDemand);

        LocationService.requestOnDemandUpdate(app);
        // Lets the on-demand request be handled before the next fix is simulated.
        AndroidHost.idle();
        shadowOf(locationManager).simulateLocation(fix(34.06));
        // Returns null until a fix flagged as on demand has arrived, so any earlier ordinary fix
        // keeps the wait going.
        AndroidHost.await(() -> receiver.onDemand ? receiver.location : null);
        assertTrue(receiver.onDemand);
        assertEquals(34.06, receiver.location.getLatitude(), 1e-9);

        // Adaptive: after the first GPS fix's timeout the network fixes still arrive; a switch to
        // fine or off leaves no adaptive GPS request behind.
        LocationService.setTrackingProfile(app, LocationService.TRACKING_PROFILE_ADAPTIVE);
        AndroidHost.await(() -> receiver.profile == LocationService.TRACKING_PROFILE_ADAPTIVE ? true : null);
        // Seventy seconds are taken to pass the first GPS fix's timeout; after that, a network fix
        // must still get through.
        runFor(70);
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 34.07));
        AndroidHost.await(() -> receiver.location.getLatitude() == 34.07 ? true : null);
        assertEquals(LocationManager.NETWORK_PROVIDER, receiver.location.getProvider());
        LocationService.setTrackingProfile(app, LocationService.TRACKING_PROFILE_FINE);
        AndroidHost.await(() -> receiver.profile == LocationService.TRACKING_PROFILE_FINE ? true : null);
        // Five minutes let any alarm left over from adaptive mode fire before fixes are counted.
        runFor(300);
        int before = receiver.fixes;
        // Two GPS fixes ten seconds apart, at latitudes 34.08 and 34.09. The count must grow by
        // exactly two, one per fix.
        for (int i = 1; i <= 2; i++) {
            runFor(10);
            shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 34.07 + i / 100.0));
            AndroidHost.idle();
        }
        assertEquals(before + 2, receiver.fixes);
        LocationService.setTrackingProfile(app, LocationService.TRACKING_PROFILE_OFF);
        AndroidHost.await(() -> receiver.profile == LocationService.TRACKING_PROFILE_OFF ? true : null);
        // Once tracking is off and time has passed, a further GPS fix must leave the count
        // unchanged.
        runFor(300);
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 34.1));
        AndroidHost.idle();
        assertEquals(before + 2, receiver.fixes);
    }

    /** Lets the seconds pass one by one, so that each alarm's service start is handled when it fires. */
    private static void runFor(int seconds) {
        // Idling the host after each second handles the service starts triggered within that
        // second before the clock moves on.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            AndroidHost.idle();
        }
    }

    private static Location fix(double latitude) {
        return fix(LocationManager.GPS_PROVIDER, latitude);
    }

    private static Location fix(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        // Longitude and accuracy are fixed, so only the latitude and the provider tell the fixes
        // apart.
        location.setLongitude(-117.19);
        location.setAccuracy(5);
        // The fix is stamped with the simulated clocks' current time, which runFor advances.
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
