/*
 * Tracks device location through a location client wrapper, combining periodic location requests
 * chosen by tracking profile with geofences built from server responses. Server replies enter
 * through setAdaptiveInterval, which registers an exit fence around the hop point, enter/exit
 * fences for nearby regions and sometimes a larger fallback fence. Crossing any of these fences
 * reaches GeofenceReceiver, which switches to a high-accuracy request. Work asked for while the
 * client is disconnected is parked in fields (an on-demand flag, the last response, a request
 * timestamp) and replayed in a fixed order by onConnected. Fixes are sent on as broadcasts, and in
 * adaptive mode the client disconnects after a set number of fixes.
 */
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

import com.esri.android.geotrigger.internal.tracking.reflection.ConnectionResult;
import com.esri.android.geotrigger.internal.tracking.reflection.Geofence;
import com.esri.android.geotrigger.internal.tracking.reflection.LocationClient;
import com.esri.android.geotrigger.internal.tracking.reflection.LocationRequest;
import com.esri.android.geotrigger.internal.tracking.reflection.LocationStatusCodes;
import com.esri.android.geotrigger.internal.tracking.reflection.handlers.ConnectionCallbacks;
import com.esri.android.geotrigger.internal.tracking.reflection.handlers.LocationListener;
import com.esri.android.geotrigger.internal.tracking.reflection.handlers.OnAddGeofencesResultListener;
import com.esri.android.geotrigger.internal.tracking.reflection.handlers.OnConnectionFailedListener;
import com.esri.android.geotrigger.internal.tracking.reflection.handlers.OnRemoveGeofencesResultListener;
import com.esri.android.geotrigger.internal.util.GTLog;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DefaultTracker extends Tracker
{
    private static final String TAG = "DefaultTracker";

    // json response fields...
    private static final String RESPONSE_FIELD_NEARBY_REGIONS = "nearbyRegions";
    private static final String RESPONSE_FIELD_REGION = "region";
    private static final String RESPONSE_FIELD_LAT = "latitude";
    private static final String RESPONSE_FIELD_LONG = "longitude";
    private static final String RESPONSE_FIELD_DIST = "distance";
    private static final String RESPONSE_FIELD_ID = "id";

    private static final String ACTION_HOP_FENCE = "com.esri.android.geotrigger.hop_fence";
    private static final String ACTION_NEARBY_REGION_FENCE = "com.esri.android.geotrigger.nearby_region_fence";
    private static final String HOP_FENCE_ID = "hop_fence";
    private static final String FALLBACK_FENCE_ID = "fallback_fence";

    /**
     * Fastest interval, in milliseconds, for the adaptive request; GeofenceReceiver also uses it
     * for its high-accuracy request.
     */
    private static final long ADAPTIVE_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL = 7000;
    private static final long ROUGH_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL = 300000;
    /**
     * A request updated while disconnected is applied on connect only if it is younger than this;
     * an older one makes onConnected rebuild the request from the current profile.
     */
    private static final long LOCATION_REQUEST_UPDATE_STALENESS_INTERVAL = 45000; // 45 seconds
    /**
     * Every fence built in addGeofence expires after this long unless a later response registers
     * it again.
     */
    private static final long GEOFENCE_EXPIRATION_IN_MILLISECONDS =  4 * 60 * 60 * 1000; // 4 hours
    /**
     * Hop radii are in metres, the unit Location.distanceBetween returns, because
     * setAdaptiveInterval compares them against those distances.
     */
    private static final float MIN_HOP_RADIUS = 30.0f;
    private static final float DEFAULT_HOP_RADIUS = 1500.0f;
    /**
     * Number of fixes in adaptive mode after which mLocationListener disconnects the client and
     * reports that the upload interval was reached.
     */
    private static final int MAX_ADAPTIVE_LOCATION_PER_INTERVAL = 3;

    private LocationClient mLocationClient;
    private LocationListener mOnDemandLocationListener, mLocationListener;

    private LocationRequest mCurrentLocationRequest, mOnDemandLocationRequest;

    private PendingIntent mNearbyRegionIntent, mHopIntent;

    private OnAddGeofencesResultListener mAddGeofencesListener;
    private OnRemoveGeofencesResultListener mRemoveGeofencesListener;

    private GeofenceReceiver mGeofenceReceiver;
    /**
     * Holds the latest server response until the client is connected; setAdaptiveInterval clears
     * it once it has been applied, and onConnected replays it if it is still set.
     */
    private JSONObject mLastResponse;

    /**
     * Ids of the nearby-region fences believed to be registered; setAdaptiveInterval compares each
     * response against it so that only new ids get a fence and ids missing from the response are
     * removed.
     */
    private HashSet<String> mKnownFences = new HashSet<String>();

    /**
     * Elapsed-realtime stamp of the last change to mCurrentLocationRequest that has not yet been
     * sent to the client; -1 means nothing is pending.
     */
    private long mLastLocationRequestUpdateMillis = -1;
    /**
     * Set when an on-demand fix is asked for, and cleared only once the request has been served on
     * a connected client.
     */
    private boolean mNeedOnDemandUpdate = false;

    /**
     * Fixes received in adaptive mode since the last reset; a profile change, a fence broadcast or
     * reaching the limit sets it back to zero.
     */
    private int mCurrentAdaptiveIntervalLocationCount = 0;

    /**
     * The wrapper types throw reflective exceptions, so construction fails outright if the
     * location service classes cannot be loaded. The receiver is registered and the listeners are
     * prepared before connecting, because onConnected can use them as soon as the connection
     * completes.
     */
    public DefaultTracker(Context newContext, Class newTrackingService) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException, NoSuchFieldException
    {
        super(newContext, newTrackingService);

        GTLog.logVerbose(TAG, "Creating DefaultTracker.");

        registerGeofenceReceiver();

        // create the LocationClient...
        mLocationClient = new LocationClient(mContext, new ConnectionCallbacks()
        {
            @Override
            public void onDisconnected()
            {
            }

            @Override
            public void onConnected(Bundle newBundle)
            {
                // A pending on-demand fix is served first. Next comes a saved server response, and
                // then a location request that was set while disconnected.
                if (mNeedOnDemandUpdate)
                {
                    try
                    {
                        makeOnDemandRequest();
                    }
                    catch (Exception e)
                    {
                        GTLog.logError(TAG, "Error while requesting on-demand location update:", e);
                    }
                }

                if (null != mLastResponse)
                {
                    setAdaptiveInterval(mLastResponse);
                }

                // A positive stamp means updateCurrentLocationRequest ran while disconnected. For
                // example, a stamp of 100000 and a connect at 130000 give an age of 30000, which
                // is under 45000, so the request is consumed. A connect at 150000 gives 50000,
                // which is too old, so the profile is applied again.
                if (mLastLocationRequestUpdateMillis > 0)
                {
                    boolean updateRequestNotStale = (SystemClock.elapsedRealtime() - mLastLocationRequestUpdateMillis) < LOCATION_REQUEST_UPDATE_STALENESS_INTERVAL;

                    // only consume pending location request if it's not too stale...
                    if (updateRequestNotStale)
                    {
                        try
                        {
                            GTLog.logVerbose(TAG, "LocationClient connected, location request was waiting... consuming now.");
                            consumeCurrentLocationRequest();
                            // Returning here skips configureForProfile, because the pending
                            // request has just been sent to the client.
                            return;
                        }
                        catch (Exception e)
                        {
                            GTLog.logError(TAG, "Error while trying to update location request after connecting to LocationClient:", e);
                        }
                    }

                    // update location request...
                    configureForProfile(mProfile);
                }
            }
        }, new OnConnectionFailedListener()
        {
            @Override
            public void onConnectionFailed(ConnectionResult result)
            {
                // ignore connection failures...
            }
        });

        // One high-accuracy request, created once and reused for every on-demand fix.
        mOnDemandLocationRequest = new LocationRequest();
        mOnDemandLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        prepareReusableListeners();

        connectIfNeeded();
    }

    @Override
    public void setAdaptiveInterval(JSONObject json)
    {
        // A null response is ignored and leaves any saved response in place.
        if (null != json)
        {
            // keep a reference to the last server response while we're
            // waiting for LocationClient to connect...
            mLastResponse = json;

            // get region data from the json param...
            JSONObject hopJson = mLastResponse.optJSONObject("hop");
            JSONArray nearbyRegions = mLastResponse.optJSONArray(RESPONSE_FIELD_NEARBY_REGIONS);

            try
            {
                if (mLocationClient.isConnected())
                {
                    // Cleared only on a connected client; otherwise the response stays saved and
                    // the else branch starts a connection so onConnected can apply it.
                    mLastResponse = null;

                    PointAndRadius hopPointAndRadius = null;
                    PointAndRadius biggestFence = null;
                    float biggestFenceDistance = -1.0f;

                    // Removes every fence registered under the hop intent (the hop fence and the
                    // fallback fence) before new ones are added, so each response replaces both.
                    prepareHopIntent();

                    JSONObject regionJSON;
                    if (null != hopJson)
                    {
                        regionJSON = hopJson.optJSONObject(RESPONSE_FIELD_REGION);
                        hopPointAndRadius = getPointAndRadius(regionJSON, true);

                        addGeofence(hopPointAndRadius, mHopIntent, HOP_FENCE_ID, Geofence.GEOFENCE_TRANSITION_EXIT);
                    }
                    else
                    {
                        // Without a server hop, the last fix becomes the hop centre if
                        // GeotriggerUtils accepts it, with the default 1500 m radius.
                        Location lastLocation = mLocationClient.getLastLocation();
                        if (GeotriggerUtils.oldLocationIsAcceptable(lastLocation))
                        {
                            GTLog.logVerbose(TAG, "No hop specified by server. Defaulting to last location with radius: " + DEFAULT_HOP_RADIUS);
                            hopPointAndRadius = new PointAndRadius(lastLocation.getLatitude(), lastLocation.getLongitude(), DEFAULT_HOP_RADIUS);
                            addGeofence(hopPointAndRadius, mHopIntent, HOP_FENCE_ID, Geofence.GEOFENCE_TRANSITION_EXIT);
                        }
                        else
                        {
                            // request a location update...
                            GTLog.logVerbose(TAG, "No hop specified by server. Requesting location update for default hop.");
                            // With no usable fix there is no hop fence and hopPointAndRadius stays
                            // null. As a result, no distances are measured below and no fallback
                            // fence is built for this response.
                            updateCurrentLocationRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, ADAPTIVE_LOCATION_UPDATE_INTERVAL_DEFAULT, ADAPTIVE_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL);
                            consumeCurrentLocationRequest();
                        }
                    }


                    // A missing array leaves the known nearby fences untouched. An empty array
                    // removes every one of them, because idsToKeep stays empty.
                    if (null != nearbyRegions)
                    {
                        prepareNearbyRegionIntent();

                        ArrayList<String> idsToKeep = new ArrayList<String>();
                        for (int i = 0; i < nearbyRegions.length(); i++)
                        {
                            // get the json for a region...
                            regionJSON = nearbyRegions.optJSONObject(i);
                            if (null != regionJSON)
                            {
                                // get point and radius for the region...
                                PointAndRadius pointAndRadius = getPointAndRadius(regionJSON, false);
                                if (null != pointAndRadius)
                                {
                                    String id = regionJSON.optString(RESPONSE_FIELD_ID);
                                    // A region without an id gets no fence but still counts when
                                    // the farthest region centre is chosen below.
                                    if (!TextUtils.isEmpty(id))
                                    {
                                        // add the id to the list of ids to cache...
                                        idsToKeep.add(id);

                                        // if the id wasn't already in the set, add a geofence, otherwise
                                        // keep the existing geofence...
                                        if (!mKnownFences.contains(id))
                                        {
                                            // The enter-and-exit fence is added only for ids not
                                            // already known; known ids keep their existing
                                            // registration.
                                            addGeofence(pointAndRadius, mNearbyRegionIntent, id, Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
                                        }
                                    }

                                    if (null != hopPointAndRadius)
                                    {
                                        float currentDist[] = new float[1];
                                        Location.distanceBetween(hopPointAndRadius.latitude, hopPointAndRadius.longitude, pointAndRadius.latitude, pointAndRadius.longitude, currentDist);
                                        // Picks the region whose centre lies farthest from the hop
                                        // centre. Region radii play no part in the choice, only in
                                        // the fallback radius built from it.
                                        if (currentDist[0] > biggestFenceDistance)
                                        {
                                            biggestFenceDistance = currentDist[0];
                                            biggestFence = pointAndRadius;
                                        }
                                    }
                                }
                            }
                        }

                        // remove expired geofences from state...
                        mKnownFences.removeAll(idsToKeep);

                        // remove expired geofences from system...
                        if (mKnownFences.size() > 0)
                        {
                            // Removal by id triggers mRemoveGeofencesListener, which broadcasts a
                            // removal for each id on success.
                            mLocationClient.removeGeofences(new ArrayList<String>(mKnownFences), mRemoveGeofencesListener);
                            mKnownFences.clear();
                        }

                        // set state to the ids we need to keep...
                        mKnownFences.addAll(idsToKeep);

                        // if we have a biggest fence, add a fallback fence around the hop that encloses it...
                        if (null != biggestFence)
                        {
                            // Radius that reaches the far edge of the farthest region. For
                            // example, a region centre 800 m from the hop with a 200 m radius
                            // gives a 1000 m fallback centred on the hop.
                            float fallbackRadius = biggestFenceDistance + biggestFence.radius;

                            PointAndRadius fallbackPointAndRadius = new PointAndRadius(hopPointAndRadius.latitude, hopPointAndRadius.longitude,
                                    fallbackRadius);
                            addGeofence(fallbackPointAndRadius, mHopIntent, FALLBACK_FENCE_ID, Geofence.GEOFENCE_TRANSITION_EXIT);
                        }
                    }

                    // With no farthest region, a hop smaller than the default still gets a 1500 m
                    // exit fallback around it; a hop of 1500 m or more gets none.
                    if (null == biggestFence)
                    {
                        if (null != hopPointAndRadius && hopPointAndRadius.radius < DEFAULT_HOP_RADIUS)
                        {
                            PointAndRadius fallbackPointAndRadius = new PointAndRadius(hopPointAndRadius.latitude, hopPointAndRadius.longitude, DEFAULT_HOP_RADIUS);
                            addGeofence(fallbackPointAndRadius, mHopIntent, FALLBACK_FENCE_ID, Geofence.GEOFENCE_TRANSITION_EXIT);
                        }
                    }
                }
                else
                {
                    // go ahead and try to connect...
                    connectIfNeeded();
                }
            }
            catch (Exception e)
            {
                GTLog.logError(TAG, "Error while setting adaptive mode interval:", e);
            }
        }
    }

    private void prepareHopIntent()
    {
        // The first call only creates the intent, because no fences can be registered under it
        // yet; later calls remove the fences registered under it instead.
        if (null != mHopIntent)
        {
            try
            {
                mLocationClient.removeGeofences(mHopIntent, mRemoveGeofencesListener);
            }
            catch (Exception e)
            {
                GTLog.logError(TAG, "Error while preparing hop intent:", e);
            }
        }
        else
        {
            Intent hopFenceIntent = new Intent(ACTION_HOP_FENCE);
            hopFenceIntent.setPackage(mContext.getPackageName());
            mHopIntent = PendingIntent.getBroadcast(
                    mContext,
                    111111,
                    hopFenceIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private void prepareNearbyRegionIntent()
    {
        // Created once and never removed wholesale here; nearby fences are added and removed one
        // id at a time against mKnownFences.
        if (null == mNearbyRegionIntent)
        {
            Intent nearbyRegionIntent = new Intent(ACTION_NEARBY_REGION_FENCE);
            nearbyRegionIntent.setPackage(mContext.getPackageName());

            mNearbyRegionIntent = PendingIntent.getBroadcast(
                    mContext,
                    222222,
                    nearbyRegionIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private PointAndRadius getPointAndRadius(JSONObject regionJSON, boolean isHop)
    {
        PointAndRadius returnVal = null;
        if (null != regionJSON)
        {
            // Sentinel that optDouble returns for a missing or non-numeric field, so an absent
            // field can be told apart from a real value.
            double invalidValue = -9999.0;
            double latitude = invalidValue;
            double longitude = invalidValue;
            double radius = invalidValue;
            latitude = regionJSON.optDouble(RESPONSE_FIELD_LAT, latitude);
            longitude = regionJSON.optDouble(RESPONSE_FIELD_LONG, longitude);
            radius = regionJSON.optDouble(RESPONSE_FIELD_DIST, radius);

            // Hop radius rules: a missing distance becomes 1500 m, and anything under 30 m (zero
            // or negative included) is raised to 30 m. For example, 10 becomes 30.
            if (isHop)
            {
                if (radius == invalidValue)
                {
                    radius = DEFAULT_HOP_RADIUS;
                }
                else if (radius < MIN_HOP_RADIUS)
                {
                    radius = MIN_HOP_RADIUS;
                }
            }

            // For nearby regions a missing distance stays at the sentinel and fails radius > 0, so
            // the region is skipped. The same happens with a zero or negative distance. Either
            // coordinate missing also yields null.
            if (latitude != invalidValue && longitude != invalidValue && radius > 0)
            {
                returnVal = new PointAndRadius(latitude, longitude, (float) radius);
            }
        }

        return returnVal;
    }

    private void addGeofence(PointAndRadius pointAndRadius, PendingIntent intent, String id, int transitionType)
    {
        // Every failure, including a null pointAndRadius, is caught and logged here, so one bad
        // fence does not stop the loop over nearby regions.
        try
        {
            Geofence fence = new Geofence.Builder().setRequestId(id).setTransitionTypes(transitionType).setCircularRegion(
                    pointAndRadius.latitude,
                    pointAndRadius.longitude,
                    pointAndRadius.radius).setExpirationDuration(GEOFENCE_EXPIRATION_IN_MILLISECONDS).build();

            ArrayList<Geofence> fences = new ArrayList<Geofence>();
            fences.add(fence);

            GTLog.logVerbose(TAG, String.format("Adding geofence, '%s', with radius: %f", id, pointAndRadius.radius));

            // Sent before the client registers the fence, so listeners hear of it even if the add
            // later fails. The hop and fallback fences use the hop intent.
            Bundle extras = new Bundle();
            extras.putString("com.esri.android.geotrigger.extra.GEOFENCE_ID", id);
            extras.putFloat("com.esri.android.geotrigger.extra.GEOFENCE_RADIUS", pointAndRadius.radius);
            extras.putDouble("com.esri.android.geotrigger.extra.GEOFENCE_LATITUDE", pointAndRadius.latitude);
            extras.putDouble("com.esri.android.geotrigger.extra.GEOFENCE_LONGITUDE", pointAndRadius.longitude);
            // Compared by reference, so the fallback fence is also reported as a hop fence.
            extras.putBoolean("com.esri.android.geotrigger.extra.GEOFENCE_IS_HOP", intent == mHopIntent);
            GeotriggerUtils.sendScopedBroadcast(mContext, "com.esri.android.geotrigger.action.CREATING_GEOFENCE", extras);

            // The result arrives asynchronously in mAddGeofencesListener, which only logs it.
            mLocationClient.addGeofences(fences, intent, mAddGeofencesListener);
        }
        catch (Exception e)
        {
            GTLog.logError(TAG, "Error while adding geofence:", e);
        }
    }

    @Override
    public void makeOnDemandRequest()
    {
        // Set before the connection check so that, when disconnected, onConnected serves this
        // request after connecting.
        mNeedOnDemandUpdate = true;
        try
        {
            if (mLocationClient.isConnected())
            {
                // Drops any earlier on-demand listener registration so that repeated calls do not
                // stack duplicate one-shot requests.
                mLocationClient.removeLocationUpdates(mOnDemandLocationListener);
                Location oldLocation = mLocationClient.getLastLocation();
                if (GeotriggerUtils.oldLocationIsAcceptable(oldLocation))
                {
                    // A recent enough last fix is sent at once, flagged as on-demand, and no new
                    // request is made.
                    GeotriggerUtils.sendLocationUpdateBroadcast(this, oldLocation, true);
                }
                else
                {
                    mLocationClient.requestLocationUpdates(mOnDemandLocationRequest, mOnDemandLocationListener);
                }

                // Not reached if a call above throws, so the flag stays set and the request is
                // retried on the next connection.
                mNeedOnDemandUpdate = false;
            }
            else
            {
                connectIfNeeded();
            }
        }
        catch (Exception e)
        {
            GTLog.logError(TAG, "Error while requesting on-demand location update:", e);
        }
    }

    @Override
    public boolean configureForProfile(String newProfile)
    {
        boolean returnVal = false;

        // The subclass work runs only when the base class accepts the profile; otherwise this
        // returns false and leaves the request unchanged.
        if (super.configureForProfile(newProfile))
        {
            returnVal = true;
            try
            {
                if (mProfile.equals("fine"))
                {
                    updateCurrentLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY, FINE_PROFILE_LOCATION_UPDATE_INTERVAL, 5000);
                }
                else if (mProfile.equals("adaptive"))
                {
                    // Entering adaptive mode starts a new count toward
                    // MAX_ADAPTIVE_LOCATION_PER_INTERVAL.
                    mCurrentAdaptiveIntervalLocationCount = 0;
                    updateCurrentLocationRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, ADAPTIVE_LOCATION_UPDATE_INTERVAL_DEFAULT,
                            ADAPTIVE_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL);
                }
                else if (mProfile.equals("rough"))
                {
                    updateCurrentLocationRequest(LocationRequest.PRIORITY_LOW_POWER, ROUGH_PROFILE_LOCATION_UPDATE_INTERVAL, ROUGH_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL);
                }
                else if (mProfile.equals("off"))
                {
                    // profile is off. no location request... we're done...
                    return true;
                }

                // halt() unregistered the receiver; a resume registers it again.
                if (null == mGeofenceReceiver)
                {
                    registerGeofenceReceiver();
                }

                // On a connected client this applies the request at once; otherwise it connects,
                // and onConnected applies it while the stamp set by updateCurrentLocationRequest
                // is still fresh.
                consumeCurrentLocationRequest();
            }
            catch (Exception e)
            {
                GTLog.logError(TAG, "Error while configuring current tracking profile:", e);
            }
        }

        return returnVal;
    }

    @Override
    public void halt()
    {
        // The base class is halted first; the client is torn down afterwards.
        super.halt();

        try
        {
            // hop and nearby intent may be null, so just catch any exceptions if we have problems removing
            // geofences...
            mLocationClient.removeGeofences(mHopIntent, mRemoveGeofencesListener);
            mLocationClient.removeGeofences(mNearbyRegionIntent, mRemoveGeofencesListener);
        }
        catch (Exception e)
        {
            // ignore exceptions while shutting down...
        }

        try
        {
            // A failed geofence removal above does not skip these steps.
            mLocationClient.disconnect();
            // Emptying the set makes the next response re-add every nearby region fence, since
            // none are treated as known.
            mKnownFences.clear();
            mContext.unregisterReceiver(mGeofenceReceiver);
            // Nulling the field is how configureForProfile knows to register the receiver again.
            mGeofenceReceiver = null;
        }
        catch (Exception e)
        {
            // ignore exceptions while shutting down...
        }
    }

    private void registerGeofenceReceiver()
    {
        mGeofenceReceiver = new GeofenceReceiver();

        // register receiver for geofence intents...
        IntentFilter intentFilter = new IntentFilter(ACTION_HOP_FENCE);
        intentFilter.addAction(ACTION_NEARBY_REGION_FENCE);
        // Only these two actions are accepted, matching the broadcasts that the hop and
        // nearby-region intents send.
        mContext.registerReceiver(mGeofenceReceiver, intentFilter);
    }

    private void connectIfNeeded()
    {
        try
        {
            // Skips the call while a connection is already in progress, so repeated requests from
            // several paths start only one connection.
            if (!mLocationClient.isConnected() && !mLocationClient.isConnecting())
            {
                mLocationClient.connect();
            }
        }
        catch (Exception e)
        {
            GTLog.logError(TAG, "Error while connecting to LocationClient: ", e);
        }
    }

    /**
     * Only edits the stored request and stamps it; nothing reaches the client until
     * consumeCurrentLocationRequest runs. The request object is created on first use and reused
     * afterwards.
     */
    private void updateCurrentLocationRequest(int priority, long updateIntervalMillis, long fastestUpdateIntervalMillis) throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException, NoSuchFieldException, ClassNotFoundException
    {
        if (null == mCurrentLocationRequest)
        {
            mCurrentLocationRequest = new LocationRequest();
        }

        mCurrentLocationRequest.setPriority(priority);
        mCurrentLocationRequest.setInterval(updateIntervalMillis);
        mCurrentLocationRequest.setFastestInterval(fastestUpdateIntervalMillis);
        mLastLocationRequestUpdateMillis = SystemClock.elapsedRealtime();
    }

    private void consumeCurrentLocationRequest() throws InvocationTargetException, IllegalAccessException, ClassNotFoundException
    {
        if (mLocationClient.isConnected())
        {
            // Removes the previous registration first, so at most one periodic request is active.
            // The off profile ends with none.
            mLocationClient.removeLocationUpdates(mLocationListener);
            if (!mProfile.equals("off"))
            {
                mLocationClient.requestLocationUpdates(mCurrentLocationRequest, mLocationListener);
            }

            // Cleared only after reaching the client; if disconnected, the stamp stays positive so
            // onConnected can pick up the request.
            mLastLocationRequestUpdateMillis = -1;
        }
        else
        {
            connectIfNeeded();
        }
    }

    private void prepareReusableListeners()
    {
        mRemoveGeofencesListener = new OnRemoveGeofencesResultListener()
        {
            @Override
            public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds)
            {
                // Regions that a reply no longer names are removed by id.
                for (int i = 0; statusCode == LocationStatusCodes.SUCCESS && i < geofenceRequestIds.length; i++)
                {
                    Bundle extras = new Bundle();
                    extras.putString("com.esri.android.geotrigger.extra.GEOFENCE_ID", geofenceRequestIds[i]);
                    GeotriggerUtils.sendScopedBroadcast(mContext, "com.esri.android.geotrigger.action.GEOFENCE_REMOVED", extras);
                }
            }

            @Override
            public void onRemoveGeofencesByPendingIntentresult(int statusCode, PendingIntent pendingIntent)
            {
                // ignore callback
            }
        };

        mAddGeofencesListener = new OnAddGeofencesResultListener()
        {
            @Override
            public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds)
            {
                if (statusCode == LocationStatusCodes.SUCCESS)
                {
                    GTLog.logVerbose(TAG, "Successfully added a geofence to location client.");
                }
                else
                {
                    GTLog.logWarning(TAG, "Geofence could not be created.");
                }
            }
        };

        mOnDemandLocationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                if (null != location)
                {
                    try
                    {
                        // Removes itself after the first non-null fix, so each on-demand request
                        // yields exactly one broadcast.
                        mLocationClient.removeLocationUpdates(this);
                    }
                    catch (Exception e)
                    {
                        GTLog.logError(TAG, "Error while trying to remove on demand location update listener:", e);
                    }

                    GeotriggerUtils.sendLocationUpdateBroadcast(DefaultTracker.this, location, true);
                }
            }
        };

        mLocationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                if (null != location)
                {
                    GTLog.logVerbose(TAG, String.format("Location fix received from %s provider with accuracy: %s!", location.getProvider(), location.getAccuracy()));
                    GeotriggerUtils.sendLocationUpdateBroadcast(DefaultTracker.this, location, false);

                    // Fixes are counted only in adaptive mode; the other profiles keep receiving
                    // updates until the profile changes.
                    if ("adaptive".equals(mProfile))
                    {
                        mCurrentAdaptiveIntervalLocationCount++;
                        if (mCurrentAdaptiveIntervalLocationCount >= MAX_ADAPTIVE_LOCATION_PER_INTERVAL)
                        {

                            try
                            {
                                // Disconnecting ends the periodic updates. A later fence broadcast
                                // or profile change sets a new request and reconnects, and
                                // onConnected then applies it.
                                mLocationClient.disconnect();
                            }
                            catch (Exception e)
                            {
                                GTLog.logError(TAG, "Error while canceling updates after receiving a location in ADAPTIVE mode.");
                            }

                            mCurrentAdaptiveIntervalLocationCount = 0;
                            // The count is reset before the upload call, so the next interval
                            // starts from zero even if that call throws.
                            GeotriggerUtils.uploadIntervalReached(DefaultTracker.this);
                        }
                    }
                }
            }
        };
    }

    /**
     * Plain holder for a circle centre in degrees and a radius in metres; the radius is a float
     * because the geofence builder and the extras take a float.
     */
    private class PointAndRadius
    {
        public double latitude, longitude;
        public float radius;

        private PointAndRadius(double latitude, double longitude, float radius)
        {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }
    }

    private class GeofenceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (null != intent)
            {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action) &&
                        (action.equals(ACTION_HOP_FENCE) || action.equals(ACTION_NEARBY_REGION_FENCE)))
                {
                    GTLog.logVerbose(TAG, "Geofence intent received!");
                    try
                    {
                        // Any fence crossing restarts the adaptive count and switches to
                        // high-accuracy updates every 15000 ms. If the adaptive limit disconnected
                        // the client earlier, consumeCurrentLocationRequest reconnects it and
                        // onConnected applies the request.
                        mCurrentAdaptiveIntervalLocationCount = 0;
                        updateCurrentLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY, 15000, ADAPTIVE_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL);
                        consumeCurrentLocationRequest();
                    }
                    catch (Exception e)
                    {
                        GTLog.logError(TAG, "Error while handling geofence intent:", e);
                    }
                }
            }
        }
    }
}
