package com.esri.android.geotrigger.internal.tracking;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.esri.android.geotrigger.internal.util.GTLog;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An internally used implementation of a Tracker.
 * Uses Google's Play Services to reflectively drive Geotrigger tracking
 */
public final class DefaultTracker extends Tracker{

    private static final String TAG = "DefaultTracker";

    // content strings for dealing with responses from the server
    private static final String RESPONSE_FIELD_NEARBY_REGIONS = "nearbyRegions";
    private static final String RESPONSE_FIELD_REGION = "region";
    private static final String RESPONSE_FIELD_LAT = "latitude";
    private static final String RESPONSE_FIELD_LONG = "longitude";
    private static final String RESPONSE_FIELD_DIST = "distance";
    private static final String RESPONSE_FIELD_ID = "id";

    // static constants
    private static final String ACTION_HOP_FENCE = "com.esri.android.geotrigger.hop_fence";
    private static final String ACTION_NEARBY_REGION_FENCE = "com.esri.android.geotrigger.nearby_region_fence";
    private static final String HOP_FENCE_ID = "hop_fence";
    private static final String FALLBACK_FENCE_ID = "fallback_fence";
    /**
     * 7000 ms is the fastest rate for the adaptive profile, for fence-triggered requests and for
     * the no-hop request.
     */
    private static final long ADAPTIVE_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL = 7000;
    /**
     * 300000 ms is 5 minutes for the rough profile, whose preferred interval is 480000 ms (8
     * minutes).
     */
    private static final long ROUGH_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL = 300000;
    /**
     * A location request waiting for a connection is used only if it was built less than 45000 ms
     * (45 s) ago.
     */
    private static final long LOCATION_REQUEST_UPDATE_STALENESS_INTERVAL = 45000;
    /**
     * 14400000 ms = 4 × 3600 × 1000, i.e. 4 hours.
     */
    private static final long GEOFENCE_EXPIRATION_IN_MILLISECONDS = 14400000;
    /**
     * Hop radii in metres are raised to at least 30 and default to 1500 when missing.
     */
    private static final float MIN_HOP_RADIUS = 30f;
    private static final float DEFAULT_HOP_RADIUS = 1500f;
    /**
     * After this many fixes in the adaptive profile the client is disconnected and the upload
     * interval is reported.
     */
    private static final int MAX_ADAPTIVE_LOCATION_PER_INTERVAL = 3;

    // reflectively initialized classes/members
    private Object mLocationClient;
    private Object mLocationUpdatesInterfaceProxy;
    private Object mOnDemandUpdatesInterfaceProxy;
    private Object mCurrentLocationRequest;
    private Object mOnDemandLocationRequest;
    private Class<?> mLocationRequestClz;
    private Class<?> mGeoFenceBuilderClz;
    private Method mSetRequestIdMethod;
    private Method mSetTransitionTypesMethod;
    private Method mSetCircularRegionMethod;
    private Method mSetExpirationDurationMethod;
    private Method mBuildMethod;
    private Method mAddGeofencesMethod;
    private Method mRemoveGeofencesByPendingIntentMethod;
    private Method mRemoveGeofencesByIdListMethod;
    private Method mGetLastLocationMethod;
    private Method mDisconnectMethod;
    private Method mRemoveLocationUpdatesListenerMethod;
    private Method mRequestLocationUpdatesWithListenerMethod;
    private Method mRequestSetPriorityMethod;
    private Method mSetIntervalMethod;
    private Method mSetFastestIntervalMethod;
    private Method mConnectMethod;
    private Method mIsConnectedMethod;
    private Method mIsConnectingMethod;
    private int mPriorityLowPower;
    private int mPriorityBalanced;
    private int mPriorityHighAccuracy;
    private int mGeofenceTransitionEnter;
    private int mGeofenceTransitionExit;
    private int mLocationStatusSuccess;

    private int mCurrentAdaptiveIntervalLocationCount = 0;
    private JSONObject mLastResponse;
    private GeofenceReceiver mGeofenceReceiver;
    /**
     * Ids of the nearby region fences currently registered with the client.
     */
    private HashSet<String> mKnownFences = new HashSet<String>();
    /**
     * -1 means no request is waiting to be consumed.
     */
    private long mLastLocationRequestUpdateMillis = -1;
    private boolean mNeedOnDemandUpdate = false;
    private PendingIntent mNearbyRegionIntent;
    private PendingIntent mHopIntent;

    /**
     * Create and return an instance of the DefaultTracker.
     * @param context - a Context for making system calls
     * @param tSvc    - the Service subclass this Tracker is being constructed in support of
     * @throws ClassNotFoundException - if the PlayServices SDK could not be found.
     * @throws NoSuchMethodException - if the PlayServices SDK does not have an expected method.
     * @throws IllegalAccessException - if a reflected member is not accessible.
     * @throws InvocationTargetException - if the thing you're invoking throws.
     * @throws InstantiationException - if the LocationClient cannot be instantiated...
     * @throws NoSuchFieldException - if a hardcoded Field isn't found in the PlayServices SDK
     */
    public DefaultTracker(Context context, Class tSvc) throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException, InstantiationException, NoSuchFieldException{
        super(context, tSvc);
        GTLog.d(TAG, "DefaultTracker onCreate");
        // configure references to all the Classes according to the PlayServices SDK
        Class<?> locationClientClz = Class.forName("com.google.android.gms.location.LocationClient");
        Class<?> locationListenerClz = Class.forName("com.google.android.gms.location.LocationListener");
        Class<?> connectionFailedListenerClz = Class.forName("com.google.android.gms.common.GooglePlayServicesClient$OnConnectionFailedListener");
        Class<?> connectionCallbacksClz = Class.forName("com.google.android.gms.common.GooglePlayServicesClient$ConnectionCallbacks");
        Class<?> onAddGeofencesResultListenerClz = Class.forName("com.google.android.gms.location.LocationClient$OnAddGeofencesResultListener");
        Class<?> onRemoveGeofencesResultListenerClz = Class.forName("com.google.android.gms.location.LocationClient$OnRemoveGeofencesResultListener");
        mLocationRequestClz = Class.forName("com.google.android.gms.location.LocationRequest");

        // find references to all the Methods according to the PlayServices SDK
        mRequestSetPriorityMethod = mLocationRequestClz.getMethod("setPriority", int.class);
        mSetIntervalMethod = mLocationRequestClz.getMethod("setInterval", long.class);
        mSetFastestIntervalMethod = mLocationRequestClz.getMethod("setFastestInterval", long.class);
        mPriorityLowPower = (Integer)mLocationRequestClz.getDeclaredField("PRIORITY_LOW_POWER").get(null);
        mPriorityBalanced = (Integer)mLocationRequestClz.getDeclaredField("PRIORITY_BALANCED_POWER_ACCURACY").get(null);
        mPriorityHighAccuracy = (Integer)mLocationRequestClz.getDeclaredField("PRIORITY_HIGH_ACCURACY").get(null);
        mGetLastLocationMethod = locationClientClz.getMethod("getLastLocation");
        mConnectMethod = locationClientClz.getMethod("connect");
        mDisconnectMethod = locationClientClz.getMethod("disconnect");
        mIsConnectedMethod = locationClientClz.getMethod("isConnected");
        mIsConnectingMethod = locationClientClz.getMethod("isConnecting");
        mRemoveLocationUpdatesListenerMethod = locationClientClz.getMethod("removeLocationUpdates", locationListenerClz);
        mRequestLocationUpdatesWithListenerMethod = locationClientClz.getMethod("requestLocationUpdates",
                mLocationRequestClz, locationListenerClz);
        // The proxy built below serves as both the connection callbacks and the failure listener
        // passed to this constructor.
        Constructor locationClientConstructor = locationClientClz.getConstructor(Context.class, connectionCallbacksClz,
                connectionFailedListenerClz);

        Class<?> geoFenceClz = Class.forName("com.google.android.gms.location.Geofence");
        mGeoFenceBuilderClz = Class.forName("com.google.android.gms.location.Geofence$Builder");
        Class<?> locationStatusCodesClz = Class.forName("com.google.android.gms.location.LocationStatusCodes");

        mSetRequestIdMethod = mGeoFenceBuilderClz.getMethod("setRequestId", String.class);
        mSetTransitionTypesMethod = mGeoFenceBuilderClz.getMethod("setTransitionTypes", int.class);
        mSetCircularRegionMethod = mGeoFenceBuilderClz.getMethod("setCircularRegion", double.class,
                double.class, float.class);
        mSetExpirationDurationMethod = mGeoFenceBuilderClz.getMethod("setExpirationDuration", long.class);
        mBuildMethod = mGeoFenceBuilderClz.getMethod("build");

        mGeofenceTransitionEnter =(Integer) geoFenceClz.getDeclaredField("GEOFENCE_TRANSITION_ENTER").get(null);
        mGeofenceTransitionExit =(Integer) geoFenceClz.getDeclaredField("GEOFENCE_TRANSITION_EXIT").get(null);
        mLocationStatusSuccess = (Integer)locationStatusCodesClz.getDeclaredField("SUCCESS").get(null);

        // find the internal references to the methods that involve multiple callbacks
        mAddGeofencesMethod = locationClientClz.getMethod("addGeofences", List.class, PendingIntent.class,
                onAddGeofencesResultListenerClz);
        mRemoveGeofencesByPendingIntentMethod = locationClientClz.getMethod("removeGeofences",
                PendingIntent.class, onRemoveGeofencesResultListenerClz);
        mRemoveGeofencesByIdListMethod = locationClientClz.getMethod("removeGeofences",
                List.class, onRemoveGeofencesResultListenerClz);

        // bind the internal interface proxies in order to catch callback events
        mLocationUpdatesInterfaceProxy = Proxy.newProxyInstance(
                locationListenerClz.getClassLoader(),
                new Class[] {
                        locationListenerClz, connectionCallbacksClz,
                        connectionFailedListenerClz, onAddGeofencesResultListenerClz,
                        onRemoveGeofencesResultListenerClz},
                new LocationUpdatesInterfaceProxy()
        );
        // A separate listener lets on-demand requests be registered and removed without touching
        // the profile's repeating updates.
        mOnDemandUpdatesInterfaceProxy = Proxy.newProxyInstance(
                locationListenerClz.getClassLoader(),
                new Class[] {
                        locationListenerClz },
                new OnDemandLocationUpdatesInterfaceProxy()
        );

        // instantiate the client and an on demand request for future use
        mLocationClient = locationClientConstructor.newInstance(
                mContext, mLocationUpdatesInterfaceProxy, mLocationUpdatesInterfaceProxy);
        // Only the priority is raised; the intervals keep the LocationRequest defaults.
        mOnDemandLocationRequest = mLocationRequestClz.newInstance();
        mRequestSetPriorityMethod.invoke(mOnDemandLocationRequest, mPriorityHighAccuracy);

        // setup a receiving endpoint for location fences, once every lookup above has succeeded
        registerGeofenceReceiver();

        // attempt to connect the location client; it is not guaranteed to be connected
        // when the first request comes in
        connectIfNeeded();
    }

    @Override
    public void setAdaptiveInterval(JSONObject response) {
        if(response != null) {
            // Kept until the client is connected. onConnected passes it back here, and it is
            // cleared only once processing starts on a connected client.
            mLastResponse = response;// save it in case we need to finish making the request later
            JSONObject hop = mLastResponse.optJSONObject("hop");
            JSONArray nearbyRegions = mLastResponse.optJSONArray(RESPONSE_FIELD_NEARBY_REGIONS);
            try {
                // prevents crashes when client is not connected:
                if((Boolean)mIsConnectedMethod.invoke(mLocationClient)) {
                    // explicitly dereference response now that one is processing
                    mLastResponse = null;

                    PointAndRadius newHop = null;
                    float maxFenceDistance = -1f;
                    PointAndRadius furthestFence = null;

                    // The hop and fallback fences share mHopIntent, so this clears both before new
                    // ones are added. On the first call it only creates the intent.
                    prepareHopIntent();
                    if (hop != null) {
                        JSONObject region = hop.optJSONObject(RESPONSE_FIELD_REGION);
                        newHop = getPointAndRadius(region, true);
                        addGeofence(newHop, mHopIntent, HOP_FENCE_ID, mGeofenceTransitionExit);
                    } else {
                        // if there is no hop, fall back to what location we have
                        // (just to cover the failure case)
                        Location oldLocation = (Location)mGetLastLocationMethod.invoke(mLocationClient);
                        if(GeotriggerUtils.oldLocationIsAcceptable(oldLocation)) {
                            GTLog.d(TAG, "No hop from server - using last location with default radius: " + DEFAULT_HOP_RADIUS);
                            newHop = new PointAndRadius(oldLocation.getLatitude(), oldLocation.getLongitude(),
                                    DEFAULT_HOP_RADIUS);
                            addGeofence(newHop, mHopIntent, HOP_FENCE_ID, mGeofenceTransitionExit);
                        } else {
                            GTLog.d(TAG, "No hop from server, and no old location, asking for update directly.");
                            // in the event there is no old location, and no hop was provided...
                            // kick off the location request to get an update
                            updateCurrentLocationRequest(mPriorityBalanced, ADAPTIVE_LOCATION_UPDATE_INTERVAL_DEFAULT, ADAPTIVE_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL);
                            consumeCurrentLocationRequest();
                        }
                    }

                    if (nearbyRegions != null) {
                        // configure an intent to handle the regions geofence results
                        prepareNearbyRegionIntent();
                        ArrayList<String> nextRegions = new ArrayList<String>();

                        PointAndRadius currentPoint;
                        JSONObject region;
                        for (int i = 0; i < nearbyRegions.length(); i++) {
                            region = nearbyRegions.optJSONObject(i);
                            if (region != null) {
                                currentPoint = getPointAndRadius(region, false);
                                if (currentPoint != null) {
                                    // add this to the db of known fences in case it's new
                                    String id = region.optString(RESPONSE_FIELD_ID);
                                    // Regions without an id are neither registered nor kept in
                                    // mKnownFences, but they still count towards the fallback
                                    // distance below.
                                    if (!TextUtils.isEmpty(id)) {
                                        nextRegions.add(id);
                                        // Only ids not already tracked are added. A fence that
                                        // stays nearby is not re-registered and keeps the expiry
                                        // from its first registration.
                                        if (!mKnownFences.contains(id)) {
                                            // yay!  we have a new one - go ahead and register it w/ our tracker
                                            addGeofence(currentPoint, mNearbyRegionIntent, id,
                                                    mGeofenceTransitionEnter | mGeofenceTransitionExit);
                                        }
                                    }

                                    if (newHop != null) {
                                        // and keep computing the farthest distance from the Hop...
                                        // so we can adjust the fallback radius
                                        float[] currentDist = new float[1];
                                        // The distance in metres between the two centres goes into
                                        // currentDist[0]. maxFenceDistance starts at -1 so the
                                        // first region always becomes the furthest.
                                        Location.distanceBetween(newHop.latitude, newHop.longitude, currentPoint.latitude,
                                                currentPoint.longitude, currentDist);
                                        if (currentDist[0] > maxFenceDistance) {
                                            maxFenceDistance = currentDist[0];
                                            furthestFence = currentPoint;
                                        }
                                    }
                                }
                            }
                        }

                        // at this point, "nextRegions" is a list of the known ID's of regions nearby
                        // so we can safely remove anything the Location Client is tracking that is not
                        // in our list and still in the geofence list
                        mKnownFences.removeAll(nextRegions);
                        if (mKnownFences.size() > 0) {
                            mRemoveGeofencesByIdListMethod.invoke(mLocationClient, new ArrayList(mKnownFences),
                                    mLocationUpdatesInterfaceProxy);
                            mKnownFences.clear();
                        }

                        // replace the old list with the next list
                        mKnownFences.addAll(nextRegions);

                        // add the fallback fence (covering a range of the known regions)
                        if(furthestFence != null) {
                            // The fallback fence is centred on the hop and reaches the far edge of
                            // the furthest region, so leaving it means every known region is out
                            // of range. Example: a furthest region centred 800 m from the hop with
                            // radius 200 m gives a 1000 m fallback radius.
                            maxFenceDistance += furthestFence.radius;
                            addGeofence(
                                    new PointAndRadius(newHop.latitude, newHop.longitude, maxFenceDistance),
                                    mHopIntent, FALLBACK_FENCE_ID, mGeofenceTransitionExit);
                        }
                    }

                    // Reached with no furthest fence when there are no usable regions or no hop. A
                    // hop under 1500 m then gets a 1500 m fallback around the same centre; a hop
                    // of 1500 m or more needs none.
                    if (furthestFence == null) {
                        if (newHop != null && newHop.radius < DEFAULT_HOP_RADIUS) {
                            // if the `furthestFence` is null, that means no nearby regions and the
                            // Hop radius used so far is not actually covering the `default` Hop radius
                            addGeofence(new PointAndRadius(newHop.latitude, newHop.longitude, DEFAULT_HOP_RADIUS), mHopIntent,
                                    FALLBACK_FENCE_ID, mGeofenceTransitionExit);
                        }
                    }
                } else {
                    connectIfNeeded();
                }
            } catch(Exception e){
                GTLog.e(TAG, "Error in DefaultTracker setAdaptiveInterval", e);
            }
        }
    }

    private void prepareHopIntent() {
        if (mHopIntent != null) {
            // if the hop intent is configured, make sure we have no geofence being
            // serviced by that intent...
            try {
                mRemoveGeofencesByPendingIntentMethod.invoke(mLocationClient, mHopIntent,
                        mLocationUpdatesInterfaceProxy);
            } catch(Exception e){
                GTLog.e(TAG, "Error in DefaultTracker prepareHopIntent", e);
            }
        } else {
            // the hop intent should be configured according to a new one...
            Intent intent = new Intent(ACTION_HOP_FENCE);
            // prevent a ActivityNotFoundException by restricting to our package:
            intent.setPackage(mContext.getPackageName());
            // The actions and request codes differ, so removing fences by mHopIntent leaves the
            // nearby region fences registered through mNearbyRegionIntent.
            mHopIntent = PendingIntent.getBroadcast(mContext, 111111,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private void prepareNearbyRegionIntent() {
        if (mNearbyRegionIntent == null) {
            Intent intent = new Intent(ACTION_NEARBY_REGION_FENCE);
            // prevent a ActivityNotFoundException by restricting to our package:
            intent.setPackage(mContext.getPackageName());
            mNearbyRegionIntent = PendingIntent.getBroadcast(mContext, 222222,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private PointAndRadius getPointAndRadius(JSONObject region, boolean fromHop) {
        PointAndRadius returnVal = null;
        if (region != null) {
            double regionLat, regionLong, regionDist;
            // Sentinel for absent fields; a latitude or longitude of exactly -9999 is treated as
            // missing too.
            double badVal = -9999.0d;
            regionLat = region.optDouble(RESPONSE_FIELD_LAT, badVal);
            regionLong = region.optDouble(RESPONSE_FIELD_LONG, badVal);
            regionDist = region.optDouble(RESPONSE_FIELD_DIST, badVal);
            if (fromHop) {
                // Hop radius rules: a missing distance becomes 1500 m, and anything under 30 m is
                // raised to 30 m, e.g. 10 becomes 30. Region radii are not adjusted and must be
                // above zero.
                if (regionDist == badVal) {
                    regionDist = DEFAULT_HOP_RADIUS;
                } else if (regionDist < MIN_HOP_RADIUS) {
                    regionDist = MIN_HOP_RADIUS;
                }
            }
            // Returns null when latitude or longitude is missing or the radius is not positive.
            // Callers skip such regions.
            if (regionLat != badVal && regionLong != badVal && regionDist > 0d) {
                returnVal = new PointAndRadius(regionLat, regionLong, (float)regionDist);
            }
        }
        return returnVal;
    }

    /**
     * Registers one fence per call with the given intent and transition mask. The 4 hour expiry
     * applies to every fence. Errors are logged and that fence is skipped.
     */
    private void addGeofence(PointAndRadius point, PendingIntent intent, String id, int transitionType) {
        try {
            Object fenceBuilder = mGeoFenceBuilderClz.newInstance();
            mSetRequestIdMethod.invoke(fenceBuilder, id);
            mSetTransitionTypesMethod.invoke(fenceBuilder, transitionType);
            mSetCircularRegionMethod.invoke(fenceBuilder, point.latitude, point.longitude, point.radius);
            // will automatically "delete" this fence in 4hrs...
            mSetExpirationDurationMethod.invoke(fenceBuilder, GEOFENCE_EXPIRATION_IN_MILLISECONDS);
            Object fence = mBuildMethod.invoke(fenceBuilder);

            ArrayList<Object> list = new ArrayList<Object>();
            list.add(fence);
            GTLog.d(TAG, "Adding geofence, `" + id + "`, with radius: " + point.radius);
            mAddGeofencesMethod.invoke(mLocationClient, list, intent,
                    mLocationUpdatesInterfaceProxy);
        } catch(Exception e){
            GTLog.e(TAG, "Error in DefaultTracker addGeofence", e);
        }
    }

    /**
     * Centre in degrees and radius in metres, as passed to setCircularRegion and
     * Location.distanceBetween.
     */
    private class PointAndRadius {
        public double latitude;
        public double longitude;
        public float radius;
        private PointAndRadius(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }
    }

    @Override
    public void makeOnDemandRequest() {
        // Set first so that, if the client is not connected, onConnected retries the request. It
        // is cleared only after the request was served or registered on a connected client, and it
        // stays set when an exception is thrown.
        mNeedOnDemandUpdate = true;
        try {
            // prevents crashes when client is not connected:
            if((Boolean)mIsConnectedMethod.invoke(mLocationClient)) {
                // in case this is an update request during a repeating one, remove that option.
                mRemoveLocationUpdatesListenerMethod.invoke(mLocationClient, mOnDemandUpdatesInterfaceProxy);

                // if the lastLocation is acceptable...
                Location oldLocation = (Location)mGetLastLocationMethod.invoke(mLocationClient);
                if (GeotriggerUtils.oldLocationIsAcceptable(oldLocation)) {
                    // and we don't need to wait for a new one, send that broadcast here and now
                    GeotriggerUtils.sendLocationUpdateBroadcast(this, oldLocation, true);
                } else {
                    // otherwise, request one
                    mRequestLocationUpdatesWithListenerMethod.invoke(mLocationClient, mOnDemandLocationRequest,
                            mOnDemandUpdatesInterfaceProxy);
                }
                mNeedOnDemandUpdate = false;
            } else {
                connectIfNeeded();
            }
        } catch (Exception e) {
            GTLog.e(TAG, "Error while attempting to retrieve an on demand location update.", e);
        }
    }

    @Override
    public boolean configureForProfile(String profile) {
        boolean returnVal = true;
        if (super.configureForProfile(profile)) {
            try{
                if(mProfile.equals("fine")) {
                    updateCurrentLocationRequest(mPriorityHighAccuracy,
                            FINE_PROFILE_LOCATION_UPDATE_INTERVAL, // first preference time
                            5000 // "You can never receive updates more quickly than setInterval(long) allows."
                    );
                } else if(mProfile.equals("adaptive")) {
                    mCurrentAdaptiveIntervalLocationCount = 0;
                    updateCurrentLocationRequest(mPriorityBalanced,
                            ADAPTIVE_LOCATION_UPDATE_INTERVAL_DEFAULT, // first preference time
                            ADAPTIVE_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL// "You can never receive updates more quickly than setInterval(long) allows."
                    );
                } else if(mProfile.equals("rough")) {
                    updateCurrentLocationRequest(mPriorityLowPower,
                            ROUGH_PROFILE_LOCATION_UPDATE_INTERVAL, // first preference time
                            ROUGH_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL // "You can never receive updates more quickly than setInterval(long) allows."
                    );
                } else if(mProfile.equals("off")) {
                    // just don't do anything...
                    return true;
                }
                // halt() unregistered the receiver; a resume registers it again.
                if (mGeofenceReceiver == null) {
                    registerGeofenceReceiver();
                }
                consumeCurrentLocationRequest();
            } catch(Exception e){
                GTLog.e(TAG, "Error in DefaultTracker configureForProfile", e);
            }

        } else {
            returnVal = false;
        }
        return returnVal;
    }

    /**
     * Close down an allocated resources associated with this tracker, so that it can be
     * re-initialized later.  Call when this Tracker is being terminated.
     */
    @Override
    public void halt() {
        super.halt();
        try {
            // remove the geofences registered through our intents (they also expire by themselves eventually)
            mRemoveGeofencesByPendingIntentMethod.invoke(mLocationClient, mHopIntent,
                    mLocationUpdatesInterfaceProxy);
            mRemoveGeofencesByPendingIntentMethod.invoke(mLocationClient, mNearbyRegionIntent,
                    mLocationUpdatesInterfaceProxy);
        } catch(Exception e){
            // failures here are ignored:
            // it's ok if the client isn't connected, or if that method fails to work...
        }
        try {
            mDisconnectMethod.invoke(mLocationClient);
            mContext.unregisterReceiver(mGeofenceReceiver);
            mGeofenceReceiver = null;
        } catch(Exception e){
            // failures here are ignored as well
        }
    }

    private void registerGeofenceReceiver() {
        mGeofenceReceiver = new GeofenceReceiver();
        IntentFilter ifilt = new IntentFilter(ACTION_HOP_FENCE);
        ifilt.addAction(ACTION_NEARBY_REGION_FENCE);
        // Both fence actions go to one receiver, and either one switches to the high accuracy
        // request in GeofenceReceiver.
        mContext.registerReceiver(mGeofenceReceiver, ifilt);
    }

    /**
     * Attempts to connect the Location Client if it is not currently connected
     * and not currently connecting
     */
    private void connectIfNeeded() {
        // Avoids a second connect while one is in progress. Completion arrives in onConnected.
        try {
            if(!(Boolean)mIsConnectedMethod.invoke(mLocationClient) &&
                    !(Boolean)mIsConnectingMethod.invoke(mLocationClient)) {
                mConnectMethod.invoke(mLocationClient);
            }
        } catch(Exception e) {
            GTLog.e(TAG, "Error while connecting the play services LocationClient: ", e);
        }
    }

    private void updateCurrentLocationRequest(int priority, long interval, long fastInterval) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if(mCurrentLocationRequest == null) {
            mCurrentLocationRequest = mLocationRequestClz.newInstance();
        }
        mRequestSetPriorityMethod.invoke(mCurrentLocationRequest, priority);
        mSetIntervalMethod.invoke(mCurrentLocationRequest, interval);
        mSetFastestIntervalMethod.invoke(mCurrentLocationRequest, fastInterval);
        // The timestamp lets onConnected tell a waiting request from a stale one.
        mLastLocationRequestUpdateMillis = SystemClock.elapsedRealtime();
    }

    private void consumeCurrentLocationRequest() throws InvocationTargetException, IllegalAccessException {
        // prevents crashes when client is not connected:
        if((Boolean)mIsConnectedMethod.invoke(mLocationClient)) {
            // The existing registration of this listener is removed first so only the new request
            // stays active. For "off", updates are only removed.
            mRemoveLocationUpdatesListenerMethod.invoke(mLocationClient, mLocationUpdatesInterfaceProxy);
            if (!mProfile.equals("off")) {
                mRequestLocationUpdatesWithListenerMethod.invoke(mLocationClient, mCurrentLocationRequest, mLocationUpdatesInterfaceProxy);
            }
            // Marks the request as consumed so onConnected does not register it a second time.
            mLastLocationRequestUpdateMillis = -1; // invalidate it after using it...
        } else {
            connectIfNeeded();
        }
    }

    private class GeofenceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)
                        && (action.equals(ACTION_HOP_FENCE) || action.equals(ACTION_NEARBY_REGION_FENCE))) {
                    GTLog.d(TAG, "Fence intent received!");
                    try {
                        // if a fence is triggered, update our internal location request to be
                        // a much more accurate update - we won't stay like this, but it should
                        // result in a new hop being delivered soon, minimizing gaps in tracking...
                        mCurrentAdaptiveIntervalLocationCount = 0;
                        updateCurrentLocationRequest(mPriorityHighAccuracy, 15000,
                                ADAPTIVE_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL);
                        consumeCurrentLocationRequest();
                    } catch (Exception e) {
                        GTLog.e(TAG, "Error in DefaultTracker when receiving geofence intent.");
                    }
                }
            }
        }
    }

    private class LocationUpdatesInterfaceProxy implements InvocationHandler {
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            if(methodName.equals("onLocationChanged")){
                onLocationChanged((Location) args[0]);
            }
            else if(methodName.equals("onConnected")){
                onConnected((Bundle) args[0]);
            }
            else if(methodName.equals("onDisconnected")){
                onDisconnected();
            }
            else if(methodName.equals("onConnectionFailed")){
                onConnectionFailed((Integer)args[0]);
            }
            // Object methods on the proxy are answered by this handler
            else if(methodName.equals("hashCode")){
                return hashCode();
            }
            else if(methodName.equals("toString")){
                return toString();
            }
            else if(methodName.equals("equals")){
                return equals(args[0]);
            }
            else if(methodName.equals("onAddGeofencesResult")) {
                onAddGeofencesResult((Integer) args[0], (String[]) args[1]);
            }
            return null;
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
            if(statusCode == mLocationStatusSuccess){
                GTLog.d(TAG, "Successfully added a geofence to location client!");
            }else{
                GTLog.w(TAG, "Geofence failed to be added to location client...");
            }
        }

        public void onLocationChanged(Location location) {
            if(location != null) {
                GTLog.d(TAG, String.format("Location fix received from %s provider with accuracy %s!",
                        location.getProvider(), location.getAccuracy()));

                GeotriggerUtils.sendLocationUpdateBroadcast(DefaultTracker.this, location, false);
                if("adaptive".equals(mProfile)) {
                    // Counts fixes only in the adaptive profile. The count is reset when that
                    // profile is configured and when a fence fires.
                    if(++mCurrentAdaptiveIntervalLocationCount >= MAX_ADAPTIVE_LOCATION_PER_INTERVAL) {
                        try {
                            // enough locations for this interval - stop updates by disconnecting the client
                            mDisconnectMethod.invoke(mLocationClient);
                        } catch (Exception e) {
                            GTLog.e(TAG, "Error in DefaultTracker when canceling updates after receiving a location in ADAPTIVE mode.");
                        }
                        mCurrentAdaptiveIntervalLocationCount = 0;
                        GeotriggerUtils.uploadIntervalReached(DefaultTracker.this);
                    }
                }
            }
        }

        public void onConnected(Bundle connectionHint) {
            // this method is invoked whenever the location client reconnects after a disconnect,
            // so we should update the current location request...

            if (mNeedOnDemandUpdate) {
                try {
                    makeOnDemandRequest();
                } catch (Exception e) {
                    GTLog.e(TAG, "Unable to make OnDemand location request.", e);
                }
            }

            // finish processing a response that arrived while the client was not connected
            if (mLastResponse != null) {
                // Replaying the response clears mLastResponse, since the client is now connected.
                setAdaptiveInterval(mLastResponse);
            }
            if (mLastLocationRequestUpdateMillis > 0) {
                // if the location client is connected, and the location request is not stale...
                // consume it now
                long timeSinceUpdate = SystemClock.elapsedRealtime() - mLastLocationRequestUpdateMillis;
                if (timeSinceUpdate < LOCATION_REQUEST_UPDATE_STALENESS_INTERVAL) {
                    try {
                        GTLog.d(TAG, "Location Client connected, location request was waiting"
                                + " -> consuming now.");
                        consumeCurrentLocationRequest();
                        return;
                    } catch (Exception e) {
                        GTLog.e(TAG, "Error when trying to consume updated LocationRequest in onConnected.", e);
                    }
                }
                // the waiting request is stale (or could not be consumed),
                // so rebuild it from the current profile
                configureForProfile(mProfile);
            }
        }

        public void onDisconnected() {
        }

        public void onConnectionFailed(int errorCode) {
        }
    }

    private class OnDemandLocationUpdatesInterfaceProxy implements InvocationHandler {
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            GTLog.d(TAG, "LocationUpdatesInterfaceProxy invoke: " + method.getName());
            String methodName = method.getName();
            if(methodName.equals("onLocationChanged")){
                onLocationChanged((Location) args[0]);
            }
            // Object methods on the proxy are answered by this handler
            else if(methodName.equals("hashCode")){
                return hashCode();
            }
            else if(methodName.equals("toString")){
                return toString();
            }
            else if(methodName.equals("equals")){
                return equals(args[0]);
            }
            return null;
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        /**
         * Removes itself after the first fix, so each on-demand request yields one broadcast. That
         * broadcast is flagged true, unlike those from the repeating updates.
         */
        public void onLocationChanged(Location location) {
            if (location != null) {
                try {
                    mRemoveLocationUpdatesListenerMethod.invoke(mLocationClient, mOnDemandUpdatesInterfaceProxy);
                } catch (Exception e) {
                    GTLog.e(TAG, "Error in DefaultTracker when trying to remove on demand listener.", e);
                }
                GeotriggerUtils.sendLocationUpdateBroadcast(DefaultTracker.this, location, true);
            }
        }
    }
}
