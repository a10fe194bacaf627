package com.esri.android.geotrigger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.esri.android.geotrigger.internal.GeotriggerDatabaseHelper;
import com.esri.android.geotrigger.internal.tracking.LocationFix;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;

import host.AndroidHost;
import host.TriggerApi;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

/** What the add-on's tests share: starting the service with a registered device, and reading what it sent and stored. */
final class AddOn {

    static final String ACTION = "com.esri.android.geotrigger.action.";
    static final String EXTRA = "com.esri.android.geotrigger.extra.";

    private AddOn() {
    }

    /**
     * Serves the trigger API and returns this test's application. Each test is a new app process,
     * so the add-on's database helper, made once per process, is made anew.
     */
    static Application setUp() throws Exception {
        TriggerApi.install();
        ReflectionHelpers.setStaticField(GeotriggerUtils.class, "DATABASE_HELPER", null);
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the service for client "client" and waits until the device is READY and tracks; returns its id. */
    static String start(String senderId, String profile) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        GeotriggerService.init(app, "client", senderId, profile);
        if (AndroidHost.await(() -> broadcast(ACTION + "TRACKING_PROFILE_CHANGED")) == null) {
            throw new AssertionError("the device never got READY with its profile");
        }
        return GeotriggerService.getDeviceId(app);
    }

    /** The last broadcast of this action (com.esri.android.geotrigger.action.*), or null. */
    static Intent broadcast(String action) {
        Intent intent = AndroidHost.lastBroadcast(ACTION + action);
        return intent != null ? intent : AndroidHost.lastBroadcast(action);
    }

    /** The fixes queued for upload (not yet sent), oldest first; null while there are none. */
    static List<LocationFix> queue() {
        return fixes("fix_sent = 0");
    }

    /** The fixes in the queue's table that match the selection, oldest first; null when there are none. */
    static List<LocationFix> fixes(String selection) {
        List<LocationFix> fixes = new ArrayList<>();
        try (SQLiteDatabase db = new GeotriggerDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
                Cursor cursor = db.query("fixes", null, selection, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                fixes.add(new LocationFix(cursor));
            }
        }
        return fixes.isEmpty() ? null : fixes;
    }

    /** Adaptive tracking uploads every third fix: sends three, 15 s apart and a little north each, and waits for the upload. */
    static Intent adaptiveUpload(String provider, double latitude, double longitude) throws InterruptedException {
        Intent before = broadcast("LOCATION_UPLOADED");
        for (int i = 1; i <= 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            locate(fix(provider, latitude + i / 1000.0, longitude));
        }
        return AndroidHost.await(() -> broadcast("LOCATION_UPLOADED") != before ? broadcast("LOCATION_UPLOADED") : null);
    }

    /** Play Services tells the tracker that the device left its hop fence. */
    static void leaveHopFence() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.esri.android.geotrigger.hop_fence").setPackage(app.getPackageName()));
        AndroidHost.idle();
    }

    static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * The fix reaches the location listeners; waits until the add-on has queued it. On a device
     * the upload the fix may ask for comes a system call later; here the host would deliver it at
     * once, ahead of the queue's writer.
     */
    static void locate(Location fix) throws InterruptedException {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 1000 && fixes("fix_sent = 0 AND latitude = " + fix.getLatitude()) == null; i++) {
            Thread.sleep(10);
        }
    }
}
