package com.esri.android.geotrigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;

import com.esri.android.geotrigger.internal.util.GTLog;

/**
 * Turns SDK broadcasts into overridable callbacks. Each default callback forwards to the receiving
 * Context when it implements the matching listener interface, and otherwise only logs. onReceive
 * is final, so subclasses change behaviour by overriding the callbacks.
 */
public class GeotriggerBroadcastReceiver extends BroadcastReceiver {
    public final static String ACTION_TRACKING_PROFILE_CHANGED = "com.esri.android.geotrigger.action.TRACKING_PROFILE_CHANGED";
    public final static String ACTION_LOCATION_UPLOADED = "com.esri.android.geotrigger.action.LOCATION_UPLOADED";
    public final static String ACTION_SEND_UPDATES_FAIL = "com.esri.android.geotrigger.action.SEND_UPDATES_FAIL";

    public static final String EXTRA_OLD_PROFILE = "com.esri.android.geotrigger.extra.OLD_PROFILE";
    public static final String EXTRA_NEW_PROFILE = "com.esri.android.geotrigger.extra.NEW_PROFILE";
    public static final String EXTRA_COUNT = "com.esri.android.geotrigger.extra.COUNT";

    private static final String TAG = "GeotriggerBroadcastReceiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        // An action matching no branch is ignored.
        String action = intent.getAction();
        if (ACTION_TRACKING_PROFILE_CHANGED.equals(action)) {
            onTrackingProfileChange(context, intent.getStringExtra(EXTRA_OLD_PROFILE), intent.getStringExtra(EXTRA_NEW_PROFILE));
        } else if ("com.esri.android.geotrigger.action.LOCATION_UPDATE_RECEIVED".equals(action)) {
            // A missing location extra arrives as null, and a missing on-demand flag as false.
            onLocationUpdate(context, (Location) intent.getParcelableExtra("com.esri.android.geotrigger.extra.LOCATION"), intent.getBooleanExtra("com.esri.android.geotrigger.action.IS_ON_DEMAND", false));
        } else if (ACTION_LOCATION_UPLOADED.equals(action)) {
            // A missing count is reported as 0.
            onLocationUpload(context, intent.getIntExtra(EXTRA_COUNT, 0));
        } else if (ACTION_SEND_UPDATES_FAIL.equals(action)) {
            onLocationUploadFail(context);
        } else if ("com.esri.android.geotrigger.action.PUSH_MESSAGE_RECEIVED".equals(action)) {
            onPushMessage(context, intent.getBundleExtra("com.esri.android.geotrigger.extra.DATA"));
        } else if ("com.esri.android.geotrigger.action.PUSH_TOKEN_REGISTERED".equals(action)) {
            // Both push token actions read the same "push_token" extra. A missing token arrives as
            // null.
            onPushTokenRegister(context, intent.getStringExtra("push_token"));
        } else if ("com.esri.android.geotrigger.action.READY".equals(action)) {
            onReady(context);
        } else if ("com.esri.android.geotrigger.action.DEVICE_REGISTER_FAIL".equals(action)) {
            onDeviceRegisterFail(context);
        } else if ("com.esri.android.geotrigger.action.PUSH_TOKEN_REGISTER_FAIL".equals(action)) {
            onPushTokenRegisterFail(context, intent.getStringExtra("push_token"));
        } else if ("com.esri.android.geotrigger.action.CREATING_GEOFENCE".equals(action)) {
            // Missing coordinates default to -200, below every valid latitude and longitude, so
            // testing only the lower bounds catches them. A missing radius defaults to 100.
            String triggerId = intent.getStringExtra("com.esri.android.geotrigger.extra.GEOFENCE_ID");
            float radius = intent.getFloatExtra("com.esri.android.geotrigger.extra.GEOFENCE_RADIUS", 100f);
            double latitude = intent.getDoubleExtra("com.esri.android.geotrigger.extra.GEOFENCE_LATITUDE", -200);
            double longitude = intent.getDoubleExtra("com.esri.android.geotrigger.extra.GEOFENCE_LONGITUDE", -200);
            boolean isHop = intent.getBooleanExtra("com.esri.android.geotrigger.extra.GEOFENCE_IS_HOP", false);
            if (latitude >= -90 && longitude >= -180) { // skip when the coordinates are missing
                onGeofenceCreation(context, triggerId, latitude, longitude, radius, isHop);
            }
        } else if ("com.esri.android.geotrigger.action.GEOFENCE_REMOVED".equals(action)) {
            onGeofenceRemoved(context, intent.getStringExtra("com.esri.android.geotrigger.extra.GEOFENCE_ID"));
        }
    }

    /**
     * The default {@link IntentFilter} that defines all actions the {@link GeotriggerBroadcastReceiver} will react to.
     *
     * @return the default {@link IntentFilter}
     */
    public static IntentFilter getDefaultIntentFilter() {
        // Must list every action handled in onReceive. A receiver registered with this filter
        // never gets an action left out here.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(GeotriggerBroadcastReceiver.ACTION_TRACKING_PROFILE_CHANGED);
        intentFilter.addAction(GeotriggerBroadcastReceiver.ACTION_LOCATION_UPLOADED);
        intentFilter.addAction(GeotriggerBroadcastReceiver.ACTION_SEND_UPDATES_FAIL);
        intentFilter.addAction("com.esri.android.geotrigger.action.PUSH_MESSAGE_RECEIVED");
        intentFilter.addAction("com.esri.android.geotrigger.action.LOCATION_UPDATE_RECEIVED");
        intentFilter.addAction("com.esri.android.geotrigger.action.READY");
        intentFilter.addAction("com.esri.android.geotrigger.action.DEVICE_REGISTER_FAIL");
        intentFilter.addAction("com.esri.android.geotrigger.action.PUSH_TOKEN_REGISTER_FAIL");
        intentFilter.addAction("com.esri.android.geotrigger.action.PUSH_TOKEN_REGISTERED");
        intentFilter.addAction("com.esri.android.geotrigger.action.CREATING_GEOFENCE");
        intentFilter.addAction("com.esri.android.geotrigger.action.GEOFENCE_REMOVED");

        return intentFilter;
    }

    /**
     * Callback that runs when locations have been uploaded to the Geotrigger API.
     *
     * @param context a {@link Context} object.
     * @param count   the number of locations uploaded.
     */
    protected void onLocationUpload(final Context context, final int count) {
        // Forwarding works only when the Context given to onReceive implements the interface.
        // Otherwise the cast fails and the event is only logged. A ClassCastException thrown
        // inside the listener itself is caught and logged the same way.
        try {
            ((LocationUploadListener) context).onLocationUpload(count);
        } catch (ClassCastException e) {
            GTLog.logDebug(TAG, "Broadcast Received: Locations uploaded.");
            // optional implementation
        }
    }

    /**
     * Callback that runs when a Geotrigger push message is received.
     *
     * @param context a {@link Context} object.
     * @param data    a {@link Bundle} containing the push message.
     */
    protected void onPushMessage(final Context context, final Bundle data) {
        // Data is null when the broadcast carried no data extra.
        try {
            ((PushMessageListener) context).onPushMessage(data);
        } catch (ClassCastException e) {
            GTLog.logDebug(TAG, "Broadcast Received: Push message received.");
            // optional implementation
        }
    }

    /**
     * Callback that runs when a push registration token has been obtained.
     *
     * @param context a {@link Context} object.
     * @param token   the push token.
     */
    protected void onPushTokenRegister(final Context context, final String token) {
        // Forwards the token only when the Context implements PushTokenRegisterListener.
        try {
            ((PushTokenRegisterListener) context).onPushTokenRegister(token);
        } catch (ClassCastException e) {
            GTLog.logDebug(TAG, "Broadcast Received: Device registered for GCM.");
            // optional implementation
        }
    }

    /**
     * Callback that runs when the device is successfully registered.
     *
     * @param context a {@link Context} object.
     */
    protected void onReady(final Context context) {
        // Carries no payload; the broadcast alone signals that the device was registered.
        try {
            ((ReadyListener) context).onReady();
        } catch (ClassCastException e) {
            GTLog.logDebug(TAG, "Broadcast Received: Device registered.");
            // optional implementation
        }
    }

    /**
     * Callback that runs when the device registration fails.
     *
     * @param context a {@link Context} object.
     */
    protected void onDeviceRegisterFail(final Context context) {
        // Carries no payload; the listener learns only that registration failed.
        try {
            ((DeviceRegisterFailListener) context).onDeviceRegisterFail();
        } catch (ClassCastException e) {
            GTLog.logDebug(TAG, "Broadcast Received: Device registration failed.");
            // optional implementation
        }
    }

    /**
     * Callback that runs when the locations upload to the Geotrigger API fails.
     *
     * @param context a {@link Context} object.
     */
    protected void onLocationUploadFail(final Context context) {
        // Carries no payload, unlike the upload success event, which includes a count.
        try {
            ((LocationUploadFailListener) context).onLocationUploadFail();
        } catch (ClassCastException e) {
            GTLog.logDebug(TAG, "Broadcast Received: Location upload failed.");
            // optional implementation
        }
    }

    /**
     * Callback that runs when the push token registration fails.
     *
     * @param context a {@link Context} object.
     * @param token   the push token.
     */
    protected void onPushTokenRegisterFail(final Context context, final String token) {
        // The token is null when the broadcast carried no "push_token" extra.
        try {
            ((PushTokenRegisterFailListener) context).onPushTokenRegisterFail(token);
        } catch (ClassCastException e) {
            GTLog.logDebug(TAG, "Broadcast Received: GCM registration failed.");
            // optional implementation
        }
    }

    /**
     * Callback that runs when new location data is broadcast.
     *
     * @param context      a {@link Context} object.
     * @param location     the {@link Location}.
     * @param isOnDemand   true if the location update was the result of an on-demand request, and false otherwise.
     */
    protected void onLocationUpdate(Context context, Location location, boolean isOnDemand) {
        // Location may be null when the broadcast carried no location extra.
        try {
            ((LocationUpdateListener) context).onLocationUpdate(location, isOnDemand);
        } catch (ClassCastException e) {
            GTLog.logDebug(TAG, "Broadcast Received: Location changed.");
            // optional implementation
        }
    }

    /**
     * Callback that runs when the tracking profile changes.
     *
     * @param context    a {@link Context} object.
     * @param oldProfile the old tracking profile.
     * @param newProfile the new tracking profile.
     */
    protected void onTrackingProfileChange(final Context context, final String oldProfile, final String newProfile) {
        // Either profile name is null when its extra is missing.
        try {
            ((TrackingProfileChangeListener) context).onTrackingProfileChange(oldProfile, newProfile);
        } catch (ClassCastException e) {
            GTLog.logDebug(TAG, "Broadcast Received: Tracking profile changed.");
            // optional implementation
        }
    }

    /**
     * Callback that runs when a trigger geofence is created.
     *
     * @param context a {@link Context} object.
     * @param triggerId   the trigger ID.
     * @param latitude the trigger latitude.
     * @param longitude the trigger longitude.
     * @param radius the trigger radius.
     * @param isHop true if the created trigger geofence is a HoP trigger, and false otherwise.
     */
    protected void onGeofenceCreation(Context context, String triggerId, double latitude, double longitude, float radius, boolean isHop) {
        // Only reached when both coordinates passed the range check in onReceive. The radius may
        // be the default of 100.
        try {
            ((GeofenceCreationListener) context).onGeofenceCreated(triggerId, latitude, longitude, radius, isHop);
        } catch (ClassCastException e) {
            GTLog.logDebug(TAG, "Broadcast Received: Geofence creation.");
            // optional implementation
        }
    }

    /**
     * Callback that runs when a trigger geofence is removed.
     *
     * @param context a {@link Context} object.
     * @param triggerId the trigger ID.
     */
    protected void onGeofenceRemoved(Context context, String triggerId) {
        // The trigger ID is null when the broadcast carried no geofence ID extra.
        try {
            ((GeofenceRemovalListener) context).onGeofenceRemoved(triggerId);
        } catch (ClassCastException e) {
            GTLog.logDebug(TAG, "Broadcast Received: Geofence creation.");
            // optional implementation
        }
    }

    /**
     * Receive event when locations are uploaded.
     */
    public interface LocationUploadListener {
        /**
         * Callback that runs when locations have been uploaded to the Geotrigger API.
         *
         * @param count the number of locations uploaded.
         */
        void onLocationUpload(final int count);
    }

    /**
     * Receive event when a push message is received.
     */
    public interface PushMessageListener {
        /**
         * Callback that runs when a Geotrigger push message is received.
         *
         * @param data the push message payload.
         */
        void onPushMessage(final Bundle data);
    }

    /**
     * Receive event when a push registration token is obtained.
     */
    public interface PushTokenRegisterListener {
        /**
         * Callback that runs when a push registration token has been obtained.
         *
         * @param token the push token.
         */
        void onPushTokenRegister(final String token);
    }

    /**
     * Receive event when the device registration succeeds.
     */
    public interface ReadyListener {
        /**
         * Callback that runs when the device is successfully registered.
         */
        void onReady();
    }

    /**
     * Receive event when a device registration request fails.
     */
    public interface DeviceRegisterFailListener {
        /**
         * Callback that runs when the device registration fails.
         */
        void onDeviceRegisterFail();
    }

    /**
     * Receive event when a location upload fails.
     */
    public interface LocationUploadFailListener {
        /**
         * Callback that runs when the locations upload to the Geotrigger API fails.
         */
        void onLocationUploadFail();
    }

    /**
     * Receive event when a push registration fails.
     */
    public interface PushTokenRegisterFailListener {
        /**
         * Callback that runs when the push token registration fails.
         */
        void onPushTokenRegisterFail(final String token);
    }

    /**
     * Receive event when a new location is broadcast such as from On-Demand Tracking requests.
     */
    public interface LocationUpdateListener {
        /**
         * Callback that runs when new location data is broadcast.
         *
         * @param location          the {@link Location}.
         * @param isOnDemand        true if the location update was the result of an on-demand request, and false otherwise.
         */
        void onLocationUpdate(Location location, boolean isOnDemand);
    }

    /**
     * Receive event when the tracking profile changes.
     */
    public interface TrackingProfileChangeListener {
        /**
         * Callback that runs when the tracking profile changes.
         *
         * @param oldProfile the old tracking profile.
         * @param newProfile the new tracking profile.
         */
        void onTrackingProfileChange(final String oldProfile, final String newProfile);
    }

    /**
     * Implemented by the receiving Context to get geofence creation events. Called only when the
     * broadcast carried both coordinates.
     */
    public interface GeofenceCreationListener {
        void onGeofenceCreated(String triggerId, double latitude, double longitude, float radius, boolean isHop);
    }

    /**
     * Implemented by the receiving Context to get geofence removal events. triggerId is null when
     * the broadcast had no ID extra.
     */
    public interface GeofenceRemovalListener {
        void onGeofenceRemoved(String triggerId);
    }
}
