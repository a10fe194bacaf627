package com.esri.android.geotrigger;

import static com.esri.android.geotrigger.AddOn.EXTRA;
import static com.esri.android.geotrigger.AddOn.broadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.esri.android.geotrigger.internal.tracking.LocationFix;
import com.esri.android.geotrigger.internal.tracking.Tracker;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import host.AndroidHost;
import host.DevicePortal;
import host.Gcm;
import host.HostRunner;
import host.LocalServer;
import host.TriggerApi;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;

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

    /** init registers the device, broadcasts READY, registers for push and applies the tags and profile. */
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

    /** When the Android ID has changed, init registers with GCM again, and the new push token reaches the device record. */
    @Test
    public void initRegistersForPushAgainWhenTheAndroidIdChanged() throws Exception {
        String deviceId = AddOn.start("sender-g6", GeotriggerService.TRACKING_PROFILE_OFF);
        String first = AndroidHost.await(() -> broadcast("PUSH_TOKEN_REGISTERED")).getStringExtra("push_token");

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another-android-id");
        GeotriggerService.init(app, "client", "sender-g6", GeotriggerService.TRACKING_PROFILE_OFF);
        Intent registered = AndroidHost.await(() -> {
            Intent last = broadcast("PUSH_TOKEN_REGISTERED");
            return first.equals(last.getStringExtra("push_token")) ? null : last;
        });
        assertEquals(registered.getStringExtra("push_token"), DevicePortal.device(deviceId).pushToken);
        assertEquals(deviceId, GeotriggerService.getDeviceId(app));

        // GCM renews the registration on its own: the new id reaches the device record.
        String renewed = Gcm.renew("sender-g6");
        assertNotNull(AndroidHost.await(() -> renewed.equals(broadcast("PUSH_TOKEN_REGISTERED").getStringExtra("push_token")) ? true : null));
        assertEquals(renewed, DevicePortal.device(deviceId).pushToken);
        // GCM is unavailable for a registration: the service tries again after a delay.
        Gcm.failNextRegistration("SERVICE_NOT_AVAILABLE");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a third android-id");
        GeotriggerService.init(app, "client", "sender-g6", GeotriggerService.TRACKING_PROFILE_OFF);
        assertNotNull(AndroidHost.await(Duration.ofMillis(500), () -> {
            String token = DevicePortal.device(deviceId).pushToken;
            return renewed.equals(token) ? null : token;
        }));
    }

    /** A profile set by the app is applied (GPS updates for fine), saved and broadcast. */
    @Test
    public void setTrackingProfileAppliesSavesAndBroadcastsIt() throws Exception {
        GeotriggerService.setTrackingProfile(app, "FINE");

        Intent changed = AndroidHost.await(() -> broadcast("TRACKING_PROFILE_CHANGED"));
        assertEquals("off", changed.getStringExtra(EXTRA + "OLD_PROFILE"));
        assertEquals("fine", changed.getStringExtra(EXTRA + "NEW_PROFILE"));
        assertEquals("fine", GeotriggerService.getTrackingProfile(app));
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    /** An on-demand fix is queued with the battery's state and broadcast as on demand. */
    @Test
    public void onDemandFixIsQueuedAndBroadcast() throws Exception {
        shadowOf(locationManager).simulateLocation(AddOn.fix(LocationManager.GPS_PROVIDER, 34.0522, -118.2437));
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

    /** The queued fixes reach location/update; the reply's profile and regions are applied, and the upload broadcast. */
    @Test
    public void uploadSendsTheQueueAndAppliesTheReply() throws Exception {
        String deviceId = AddOn.start(null, GeotriggerService.TRACKING_PROFILE_FINE);
        TriggerApi.setTrackingProfile(deviceId, GeotriggerService.TRACKING_PROFILE_ADAPTIVE);
        TriggerApi.addRegion(deviceId, "office", 34.06, -118.2437, 100);
        AddOn.locate(AddOn.fix(LocationManager.GPS_PROVIDER, 34.0522, -118.2437));

        // Fine uploads every eight seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        Intent uploaded = AndroidHost.await(() -> broadcast("LOCATION_UPLOADED"));
        assertEquals(1, uploaded.getIntExtra(EXTRA + "COUNT", 0));
        assertEquals(34.0522, TriggerApi.fixes(deviceId).get(0).getDouble("latitude"), 1e-9);
        // The sent fix leaves the queue once the reply is in (the removal follows the broadcast).
        assertNotNull(AndroidHost.await(() -> AddOn.queue() == null ? true : null));
        assertEquals("adaptive", GeotriggerService.getTrackingProfile(app));
        Map<String, Geofence> fences = LocationClient.geofences();
        assertEquals(Set.of("hop_fence", "office", "fallback_fence"), fences.keySet());
        assertEquals(34.0522, fences.get("hop_fence").latitude, 1e-9);
        // The fallback fence reaches from the hop's centre to the far edge of the region; the hop to its near edge.
        assertEquals(200, fences.get("fallback_fence").radius - fences.get("hop_fence").radius, 0.01);
    }

    /** A failed upload is retried with growing delays: a retry sends the queue, and seven failures in a row are reported. */
    @Test
    public void uploadIsRetriedThenReportedAsFailed() throws Exception {
        String deviceId = AddOn.start(null, GeotriggerService.TRACKING_PROFILE_ROUGH);
        AddOn.locate(AddOn.fix(LocationManager.NETWORK_PROVIDER, 34.0522, -118.2437));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        network.setActiveNetworkInfo(null);

        // Rough uploads every five minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNotNull(AndroidHost.await(Duration.ofMillis(500), () -> broadcast("SEND_UPDATES_FAIL")));
        assertEquals(7, failedUploads());
        assertEquals(1, AddOn.queue().size());

        // The next pass fails while offline, at once and on its immediate retry; once back online,
        // its retry half a second later sends the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        AndroidHost.await(() -> failedUploads() > 7 ? true : null);
        AndroidHost.settle();
        network.setActiveNetworkInfo(online);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull("sent by a retry, before the next pass", AndroidHost.await(() -> broadcast("LOCATION_UPLOADED")));
        assertEquals(1, TriggerApi.fixes(deviceId).size());
    }

    /** Adaptive tracking: three fixes are uploaded; a reply without regions hops around the last fix. */
    @Test
    public void adaptiveReplyWithoutRegionsHopsAroundTheLastFix() throws Exception {
        AddOn.start(null, GeotriggerService.TRACKING_PROFILE_ADAPTIVE);

        assertEquals(3, AddOn.adaptiveUpload(LocationManager.NETWORK_PROVIDER, 34.05, -118.25).getIntExtra(EXTRA + "COUNT", 0));
        Geofence hop = AndroidHost.await(() -> LocationClient.geofences().get("hop_fence"));
        assertEquals(34.053, hop.latitude, 1e-9);
        assertEquals(1500, hop.radius, 0);
        assertEquals(Set.of("hop_fence"), LocationClient.geofences().keySet());
    }

    /** A reply saved while Play Services connects leaves the adaptive updates asked for meanwhile in place. */
    @Test
    public void replyWaitingForTheConnectionKeepsTheAdaptiveUpdates() throws Exception {
        Tracker tracker = GeotriggerUtils.getTracker(app, GeotriggerService.class);
        tracker.configureForProfile(GeotriggerService.TRACKING_PROFILE_ADAPTIVE);
        tracker.setAdaptiveInterval(new JSONObject("{\"hop\": {\"region\": {\"latitude\": 34.05, \"longitude\": -118.25, \"distance\": 200}}}"));
        AndroidHost.idle();
        assertEquals(200, LocationClient.geofences().get("hop_fence").radius, 0);
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
    }

    /** Without Play Services the legacy tracker adapts its interval to the reply's hop. */
    @Test
    public void legacyAdaptiveTakesTheIntervalFromTheReply() throws Exception {
        GooglePlayServicesUtil.makeUnavailable(app);
        GeotriggerService.setLegacyTrackingModeFallbackEnabled(app, true);
        String deviceId = AddOn.start(null, GeotriggerService.TRACKING_PROFILE_ADAPTIVE);
        // 1.9 km north, 100 m across: the hop to its edge takes a minute at the server's speed.
        TriggerApi.addRegion(deviceId, "far", 34.0522 + 1900 / 111195.0, -118.2437, 100);

        // The first fix is asked for 3 s after the switch; each fix is uploaded, and the next asked for a hop later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AddOn.locate(AddOn.fix(LocationManager.GPS_PROVIDER, 34.0522, -118.2437));
        assertNotNull(AndroidHost.await(() -> broadcast("LOCATION_UPLOADED")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AddOn.locate(AddOn.fix(LocationManager.GPS_PROVIDER, 34.0523, -118.2437));

        LocationFix sent = AndroidHost.await(() -> {
            List<LocationFix> fixes = AddOn.fixes("fix_sent = 1");
            return fixes != null && fixes.get(0).getLatitude() == 34.0523 ? fixes.get(0) : null;
        });
        assertEquals(60000, sent.getMinTime());
    }

    /** Without Play Services the service tracks through the legacy tracker, only where the app allows that fallback. */
    @Test
    public void legacyFallbackTracksWhereAllowed() throws Exception {
        GooglePlayServicesUtil.makeUnavailable(app);
        GeotriggerService.setTrackingProfile(app, GeotriggerService.TRACKING_PROFILE_FINE);
        AndroidHost.idle();
        assertNull(GeotriggerService.getTrackingProfile(app));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        GeotriggerService.stop(app);
        AndroidHost.idle();

        GeotriggerService.setLegacyTrackingModeFallbackEnabled(app, true);
        GeotriggerService.setTrackingProfile(app, GeotriggerService.TRACKING_PROFILE_FINE);
        assertNotNull(AndroidHost.await(() -> broadcast("TRACKING_PROFILE_CHANGED")));
        AddOn.locate(AddOn.fix(LocationManager.GPS_PROVIDER, 34.0522, -118.2437));
        Intent update = AndroidHost.await(() -> broadcast("LOCATION_UPDATE_RECEIVED"));
        assertEquals(34.0522, update.<Location>getParcelableExtra(EXTRA + "LOCATION").getLatitude(), 1e-9);
        assertEquals("fine", AndroidHost.await(AddOn::queue).get(0).getTrackingProfile());
    }

    /** Low battery pauses tracking and okay resumes it; killed by the system, the service comes back 6 s later; stopped, it stays off. */
    @Test
    public void pausesOnLowBatteryRestartsWhenKilledAndStops() throws Exception {
        String deviceId = AddOn.start(null, GeotriggerService.TRACKING_PROFILE_FINE);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        AndroidHost.idle();
        assertEquals(0, gpsListeners());
        assertEquals("fine", GeotriggerService.getTrackingProfile(app));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        AndroidHost.idle();
        assertEquals(1, gpsListeners());

        // After a minute's tracking the system kills the service: the restart alarm fires six seconds later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        AndroidHost.idle();
        AndroidHost.kill(GeotriggerService.class);
        AndroidHost.idle();
        assertNull(AndroidHost.service(GeotriggerService.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AndroidHost.idle();
        assertNotNull(AndroidHost.service(GeotriggerService.class));
        assertEquals(1, gpsListeners());

        // Adaptive, near a region: a pause removes the fences; after the resume, leaving the hop
        // reaches the tracker (high accuracy, from GPS), and the next reply's region is fenced again.
        TriggerApi.addRegion(deviceId, "office", 34.06, -118.2437, 100);
        GeotriggerService.setTrackingProfile(app, GeotriggerService.TRACKING_PROFILE_ADAPTIVE);
        AndroidHost.idle();
        AddOn.adaptiveUpload(LocationManager.NETWORK_PROVIDER, 34.0522, -118.2437);
        assertTrue(AndroidHost.await(() -> LocationClient.geofences().get("office")) != null);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        AndroidHost.idle();
        assertTrue(LocationClient.geofences().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        AndroidHost.idle();
        AddOn.leaveHopFence();
        assertEquals(1, gpsListeners());
        AddOn.adaptiveUpload(LocationManager.GPS_PROVIDER, 34.0552, -118.2437);
        assertTrue(AndroidHost.await(() -> LocationClient.geofences().get("office")) != null);

        GeotriggerService.stop(app);
        AndroidHost.idle();
        assertNull(AndroidHost.service(GeotriggerService.class));
        assertEquals("off", GeotriggerService.getTrackingProfile(app));
        assertEquals(0, gpsListeners());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    /**
     * The static settings write the add-on's preferences, and the code reads them: no push
     * notification while handling is off, pinning refuses a server whose key isn't pinned, and the
     * log level filters the log.
     */
    @Test
    public void settingsAreStoredAndTakeEffect() throws Exception {
        AddOn.start(null, GeotriggerService.TRACKING_PROFILE_OFF);
        GeotriggerService.setPushIcon(app, "ic_push");
        GeotriggerService.setPushSound(app, "chime.ogg");
        GeotriggerService.setVibrationEnabled(app, true);
        GeotriggerService.setPushNotificationHandlingEnabled(app, false);
        GeotriggerService.setSslCertPinningEnabled(app, true);
        Map<String, ?> preferences = PreferenceManager.getDefaultSharedPreferences(app).getAll();
        String key = "com.esri.android.geotrigger.util.preference.";
        assertEquals("ic_push", preferences.get(key + "PUSH_ICON"));
        assertEquals("chime.ogg", preferences.get(key + "PUSH_SOUND"));
        assertEquals(true, preferences.get(key + "SHOULD_VIBRATE"));
        assertEquals(false, preferences.get(key + "PUSH_NOTIFICATION_HANDLING_ENABLED"));
        assertEquals(true, preferences.get(key + "ENABLE_SSL_CERT_PINNING"));

        Bundle message = new Bundle();
        message.putString("text", "hello");
        Gcm.deliver(message);
        assertNotNull(AndroidHost.await(() -> broadcast("PUSH_MESSAGE_RECEIVED")));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        AtomicReference<Throwable> refused = new AtomicReference<>();
        GeotriggerApiClient.runRequest(app, "device/update", null, new GeotriggerApiListener() {
            @Override
            public void onSuccess(JSONObject response) {
                throw new AssertionError("pinning let an unpinned server through");
            }

            @Override
            public void onFailure(Throwable error) {
                refused.set(error);
            }
        });
        assertTrue(AndroidHost.await(refused::get).getCause() instanceof SSLException);

        GeotriggerService.setLoggingLevel(Log.ERROR);
        GeotriggerService.setTrackingProfile(app, "walking");
        GeotriggerService.setLoggingLevel(Log.DEBUG);
        GeotriggerService.setTrackingProfile(app, "running");
        assertEquals(List.of("Tracking profile 'running' is not valid."), ShadowLog.getLogs().stream()
                .filter(log -> log.msg.startsWith("Tracking profile")).map(log -> log.msg).collect(Collectors.toList()));
    }

    /** A profile set to off while tracking is paused for low battery stays off when the battery recovers. */
    @Test
    public void profileSetOffOnLowBatteryStaysOffWhenOkay() throws Exception {
        AddOn.start(null, GeotriggerService.TRACKING_PROFILE_FINE);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        AndroidHost.idle();
        GeotriggerService.setTrackingProfile(app, GeotriggerService.TRACKING_PROFILE_OFF);
        AndroidHost.idle();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        AndroidHost.idle();
        assertEquals(0, gpsListeners());
        assertEquals("off", GeotriggerService.getTrackingProfile(app));
    }

    private int gpsListeners() {
        return shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
    }

    private static long failedUploads() {
        return ShadowLog.getLogs().stream()
                .filter(log -> "Failed to upload queued locations to Geotrigger API!".equals(log.msg)).count();
    }
}
