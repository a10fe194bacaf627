/*
 * Feeds simulated GPS fixes through Robolectric's shadow LocationManager. It checks that the map's
 * LocationDisplayManager and the older LocationService take these fixes up and project them into
 * spatial reference 102100. With auto-pan on, it also checks that each centers the map there. The
 * fix helper advances the main looper a second, stamps each fix with the current wall-clock and
 * elapsed-realtime times, sends it, and idles so listeners run before the asserts. The second test
 * seeds last-known locations for two providers before starting the service and checks which one it
 * shows.
 */
package com.esri.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.esri.android.map.LocationDisplayManager.AutoPanMode;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import host.AndroidHost;
import host.HostRunner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The location display follows the device's fixes and pans the map to them; so does the older LocationService. */
@RunWith(HostRunner.class)
public class LocationDisplayTest {

    @Test
    public void followsTheDevicesLocation() throws Exception {
        Activity activity = Maps.activity();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        MapView map = Maps.loaded(activity);
        LocationDisplayManager display = map.getLocationDisplayManager();
        // With LOCATION auto-pan the map recenters on the fix the display shows, and the center
        // check below relies on this.
        display.setAutoPanMode(AutoPanMode.LOCATION);
        display.start();
        assertTrue(display.isStarted());
        fix(locations, 10, 50);
        fix(locations, 11, 51);
        Point expected = GeometryEngine.project(11, 51, SpatialReference.create(102100));
        // The second fix at (11, 51) replaces the first. The display keeps the raw latitude, and
        // also the point projected into map units.
        assertEquals(51, display.getLocation().getLatitude(), 0);
        assertEquals(expected.getX(), display.getPoint().getX(), 1e-6);
        // Auto-pan has moved the map center to the fix's projected y.
        assertEquals(expected.getY(), map.getCenter().getY(), 1e-6);
        // A fix less accurate than the last one is shown once minutes have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location later = new Location(LocationManager.GPS_PROVIDER);
        later.setLongitude(12);
        later.setLatitude(52);
        later.setAccuracy(30);
        // The wall time is three minutes past now and the accuracy is 30, against the earlier
        // fixes' 5. The elapsed-realtime stamp stays current.
        later.setTime(System.currentTimeMillis() + Duration.ofMinutes(3).toMillis());
        later.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(later);
        AndroidHost.idle();
        assertEquals(52, display.getLocation().getLatitude(), 0);
        display.stop();
        assertFalse(display.isStarted());

        // A second map on the same activity exercises the older LocationService with auto-pan on,
        // fed through the same LocationManager.
        MapView older = Maps.loaded(activity);
        LocationService service = older.getLocationService();
        service.setAutoPan(true);
        service.start();
        fix(locations, -3, 40);
        assertTrue(service.isStarted());
        Point point = GeometryEngine.project(-3, 40, SpatialReference.create(102100));
        assertEquals(point.getX(), service.getPoint().getX(), 1e-6);
        // Auto-pan has moved this map's center to the projected x of (-3, 40).
        assertEquals(point.getX(), older.getCenter().getX(), 1e-6);
        service.stop();
        assertFalse(service.isStarted());
    }

    @Test
    public void olderServiceKeepsItsFixOverAnHoursOldOne() throws Exception {
        Activity activity = Maps.activity();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLongitude(-3);
        network.setLatitude(40);
        network.setAccuracy(20);
        network.setTime(System.currentTimeMillis());
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLongitude(2);
        gps.setLatitude(48);
        gps.setAccuracy(5);
        // The GPS fix is more accurate, at 5 against the network fix's 20, but it is three hours
        // old.
        gps.setTime(System.currentTimeMillis() - Duration.ofHours(3).toMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);

        LocationService service = Maps.loaded(activity).getLocationService();
        service.start();
        Point point = GeometryEngine.project(-3, 40, SpatialReference.create(102100));
        // The shown point is the current network fix at (-3, 40), not the older GPS fix at (2,
        // 48).
        assertEquals(point.getX(), service.getPoint().getX(), 1e-6);
        service.stop();
    }

    /** A GPS fix from the device, a second after the one before. */
    private static void fix(LocationManager locations, double longitude, double latitude) {
        // The looper advances first, so each fix's time and SystemClock stamp fall a second after
        // the fix before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(longitude);
        fix.setLatitude(latitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The idle after simulateLocation lets work posted to the main looper run before the
        // caller's asserts.
        shadowOf(locations).simulateLocation(fix);
        AndroidHost.idle();
    }
}
