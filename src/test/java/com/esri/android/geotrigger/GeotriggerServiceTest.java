package com.esri.android.geotrigger;

import static com.esri.android.geotrigger.AddOn.ACTION;
import static com.esri.android.geotrigger.AddOn.EXTRA;
import static com.esri.android.geotrigger.AddOn.broadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.esri.android.geotrigger.internal.tracking.LocationFix;

import host.AndroidHost;
import host.DevicePortal;
import host.HostRunner;
import host.LocalServer;
import host.TriggerApi;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The add-on's service, from the host app's calls to what reaches the servers and the app. */
@RunWith(HostRunner.class)
public class GeotriggerServiceTest {

    private Application app;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        app = AddOn.setUp();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** G1: init registers the device, broadcasts READY, registers for push and applies the tags and profile. */
    @Test
    public void initRegistersTheDeviceThenAppliesTagsProfileAndPush() throws Exception {
        GeotriggerService.init(app, "client-g1", "sender-g1", new String[] {"g1"}, GeotriggerService.TRACKING_PROFILE_FINE);

        assertNotNull(AndroidHost.await(() -> broadcast("READY")));
        String deviceId = GeotriggerService.getDeviceId(app);
        assertEquals("client-g1", LocalServer.last("/registerDevice").params.get("client_id"));
        assertEquals(Set.of("device:" + deviceId, "g1"),
                AndroidHost.await(() -> TriggerApi.tags(deviceId).contains("g1") ? TriggerApi.tags(deviceId) : null));
        Intent changed = AndroidHost.await(() -> broadcast("TRACKING_PROFILE_CHANGED"));
        assertEquals("off", changed.getStringExtra(EXTRA + "OLD_PROFILE"));
        assertEquals("fine", changed.getStringExtra(EXTRA + "NEW_PROFILE"));
        Intent registered = AndroidHost.await(() -> broadcast("PUSH_TOKEN_REGISTERED"));
        assertTrue(registered.getStringExtra("push_token").startsWith("gcm-sender-g1-"));
        assertEquals(registered.getStringExtra("push_token"), DevicePortal.device(deviceId).pushToken);
    }

    /** G3: a profile set by the app is applied (GPS updates for fine), saved and broadcast. */
    @Test
    public void setTrackingProfileAppliesSavesAndBroadcastsIt() throws Exception {
        GeotriggerService.setTrackingProfile(app, "FINE");

        Intent changed = AndroidHost.await(() -> broadcast("TRACKING_PROFILE_CHANGED"));
        assertEquals("off", changed.getStringExtra(EXTRA + "OLD_PROFILE"));
        assertEquals("fine", changed.getStringExtra(EXTRA + "NEW_PROFILE"));
        assertEquals("fine", GeotriggerService.getTrackingProfile(app));
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    /** G4: an on-demand fix is queued with the battery's state and broadcast as on demand. */
    @Test
    public void onDemandFixIsQueuedAndBroadcast() throws Exception {
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 34.0522, -118.2437));
        GeotriggerService.requestOnDemandUpdate(app);

        Intent update = AndroidHost.await(() -> broadcast("LOCATION_UPDATE_RECEIVED"));
        assertTrue(update.getBooleanExtra("com.esri.android.geotrigger.action.IS_ON_DEMAND", false));
        assertEquals(34.0522, update.<Location>getParcelableExtra(EXTRA + "LOCATION").getLatitude(), 1e-9);
        List<LocationFix> queue = AndroidHost.await(AddOn::queue);
        assertEquals(1, queue.size());
        assertEquals(-118.2437, queue.get(0).getLongitude(), 1e-9);
        assertEquals(80, queue.get(0).getBattery());
        assertEquals("discharging", queue.get(0).getBatteryState());
    }

    static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
