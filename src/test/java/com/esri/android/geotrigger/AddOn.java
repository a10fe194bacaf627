package com.esri.android.geotrigger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.esri.android.geotrigger.internal.GeotriggerDatabaseHelper;
import com.esri.android.geotrigger.internal.tracking.LocationFix;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;

import host.AndroidHost;
import host.TriggerApi;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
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

    /** Starts the service for client "client" and waits for the device to be READY; returns its id. */
    static String start(String senderId, String profile) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        GeotriggerService.init(app, "client", senderId, profile);
        if (AndroidHost.await(() -> broadcast(ACTION + "READY")) == null) {
            throw new AssertionError("the device never got READY");
        }
        return GeotriggerService.getDeviceId(app);
    }

    /** The last broadcast of this action (com.esri.android.geotrigger.action.*), or null. */
    static Intent broadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ((ACTION + action).equals(intent.getAction()) || action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /** The fixes queued for upload (not yet sent), oldest first; null while there are none. */
    static List<LocationFix> queue() {
        List<LocationFix> fixes = new ArrayList<>();
        try (SQLiteDatabase db = new GeotriggerDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
                Cursor cursor = db.query("fixes", null, "fix_sent = 0", null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                fixes.add(new LocationFix(cursor));
            }
        }
        return fixes.isEmpty() ? null : fixes;
    }
}
