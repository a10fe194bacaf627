package com.esri.android.geotrigger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import host.HostRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** G10: the receiver hands each of the add-on's broadcasts to the listener that the host's context implements. */
@RunWith(HostRunner.class)
public class GeotriggerBroadcastReceiverTest {

    @Test
    public void dispatchesBroadcastsToTheHostsListeners() throws Exception {
        Application app = AddOn.setUp();
        AddOn.start(null, GeotriggerService.TRACKING_PROFILE_ROUGH);

        // As Android does for a receiver that the host registered: onReceive with the host's context.
        Host host = new Host(app);
        GeotriggerBroadcastReceiver receiver = new GeotriggerBroadcastReceiver();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            receiver.onReceive(host, broadcast);
        }
        assertEquals(List.of("ready", "off -> rough"), host.events);
    }

    /** A host context that listens to some of the add-on's events. */
    static class Host extends ContextWrapper implements GeotriggerBroadcastReceiver.ReadyListener,
            GeotriggerBroadcastReceiver.TrackingProfileChangeListener {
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
    }
}
