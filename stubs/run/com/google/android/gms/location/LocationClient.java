/*
 * Location calls go straight to the platform LocationManager, and geofence calls go to two static
 * maps shared by every client of one application, which are cleared when a new application
 * appears.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Services' LocationClient (fused location and geofencing), which can't
 * be had here. It connects at once on the main looper, takes its locations from the platform
 * LocationManager (Robolectric's in the tests): high accuracy from GPS, other priorities from the
 * network provider. It holds the geofences added for the application, as Play Services does,
 * and reports each request as a success.
 */
public class LocationClient {

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }

    private static Context application;
    private static final Map<String, Geofence> GEOFENCES = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> GEOFENCE_INTENTS = new HashMap<>();

    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();
    private boolean connecting;
    private boolean connected;

    /**
     * The failure listener is never called, so connecting here cannot fail, unlike Play Services,
     * which reports a missing or failed service through it.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.callbacks = callbacks;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        synchronized (GEOFENCES) {
            if (application != context.getApplicationContext()) {
                application = context.getApplicationContext();
                GEOFENCES.clear();
                GEOFENCE_INTENTS.clear();
            }
        }
    }

    /** The geofences that the application has added and not removed, by request id. */
    public static Map<String, Geofence> geofences() {
        synchronized (GEOFENCES) {
            return new LinkedHashMap<>(GEOFENCES);
        }
    }

    public void connect() {
        connecting = true;
        handler.post(() -> {
            if (connecting) {
                connecting = false;
                connected = true;
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        for (android.location.LocationListener listener : listeners.values()) {
            locationManager.removeUpdates(listener);
        }
        listeners.clear();
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /** The newest location that the providers last reported, or null. */
    public Location getLastLocation() {
        Location last = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    /**
     * Works even before onConnected, unlike Play Services, which throws IllegalStateException when
     * the client is not connected.
     */
    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        removeLocationUpdates(listener);
        android.location.LocationListener forward = listener::onLocationChanged;
        listeners.put(listener, forward);
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        locationManager.requestLocationUpdates(provider, request.interval, 0, forward, Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            locationManager.removeUpdates(forward);
        }
    }

    /**
     * Reports success for any number of geofences, whereas Play Services reports
     * GEOFENCE_TOO_MANY_GEOFENCES beyond 100 per app.
     */
    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent,
            OnAddGeofencesResultListener listener) {
        List<String> ids = new ArrayList<>();
        synchronized (GEOFENCES) {
            for (Geofence geofence : geofences) {
                GEOFENCES.put(geofence.requestId, geofence);
                GEOFENCE_INTENTS.put(geofence.requestId, pendingIntent);
                ids.add(geofence.requestId);
            }
        }
        listener.onAddGeofencesResult(LocationStatusCodes.SUCCESS, ids.toArray(new String[0]));
    }

    public void removeGeofences(PendingIntent pendingIntent, OnRemoveGeofencesResultListener listener) {
        synchronized (GEOFENCES) {
            GEOFENCE_INTENTS.values().removeIf(intent -> intent.equals(pendingIntent));
            GEOFENCES.keySet().retainAll(GEOFENCE_INTENTS.keySet());
        }
        listener.onRemoveGeofencesByPendingIntentResult(LocationStatusCodes.SUCCESS, pendingIntent);
    }

    public void removeGeofences(List<String> geofenceRequestIds, OnRemoveGeofencesResultListener listener) {
        synchronized (GEOFENCES) {
            GEOFENCES.keySet().removeAll(geofenceRequestIds);
            GEOFENCE_INTENTS.keySet().removeAll(geofenceRequestIds);
        }
        listener.onRemoveGeofencesByRequestIdsResult(LocationStatusCodes.SUCCESS,
                geofenceRequestIds.toArray(new String[0]));
    }
}
