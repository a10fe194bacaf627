package com.esri.android.geotrigger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.LocationManager;

import host.HostRunner;
import host.TriggerApi;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The receiver hands each of the add-on's broadcasts to the listener that the host's context implements. */
@RunWith(HostRunner.class)
public class GeotriggerBroadcastReceiverTest {

    @Test
    public void dispatchesBroadcastsToTheHostsListeners() throws Exception {
        Application app = AddOn.setUp();
        String deviceId = AddOn.start(null, GeotriggerService.TRACKING_PROFILE_ADAPTIVE);
        // A reply names a region, and the next no longer does: the tracker creates its fence, then removes it.
        TriggerApi.addRegion(deviceId, "office", 34.06, -118.2437, 100);
        AddOn.adaptiveUpload(LocationManager.NETWORK_PROVIDER, 34.0522, -118.2437);
        TriggerApi.removeRegion("office");
        AddOn.leaveHopFence();
        AddOn.adaptiveUpload(LocationManager.GPS_PROVIDER, 34.0552, -118.2437);

        // As Android does for a receiver that the host registered: onReceive with the host's context.
        Host host = new Host(app);
        GeotriggerBroadcastReceiver receiver = new GeotriggerBroadcastReceiver();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            receiver.onReceive(host, broadcast);
        }
        assertEquals(List.of("ready", "off -> adaptive", "+hop_fence hop", "+office 34.06,-118.2437 100.0",
                "+fallback_fence hop", "+hop_fence hop", "-office"), host.events);
    }

    /** A host context that listens to some of the add-on's events. */
    static class Host extends ContextWrapper implements GeotriggerBroadcastReceiver.ReadyListener,
            GeotriggerBroadcastReceiver.TrackingProfileChangeListener, GeotriggerBroadcastReceiver.GeofenceCreationListener,
            GeotriggerBroadcastReceiver.GeofenceRemovalListener {
        final List<String> events = new ArrayList<>();

        Host(Context base) {
            super(base);
        }

        @Override
        public void onReady() {
            events.add("ready");
        }

        @Override
        public void onTrackingProfileChange(String oldProfile, String newProfile) {
            events.add(oldProfile + " -> " + newProfile);
        }

        @Override
        public void onGeofenceCreated(String triggerId, double latitude, double longitude, float radius, boolean isHop) {
            events.add("+" + triggerId + (isHop ? " hop" : " " + latitude + "," + longitude + " " + radius));
        }

        @Override
        public void onGeofenceRemoved(String triggerId) {
            events.add("-" + triggerId);
        }
    }
}
