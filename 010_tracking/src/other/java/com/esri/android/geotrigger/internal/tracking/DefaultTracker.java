/*
 * Tracks device location and maintains geofences by calling the Play services location client
 * entirely through reflection, as the concrete Tracker for this library. The constructor resolves
 * every class, method and static constant it needs, wires one dynamic proxy as the client's
 * connection and listener callbacks, registers a broadcast receiver for fence transitions and
 * starts connecting. Server responses passed to setAdaptiveInterval become one exit-only hop fence
 * plus enter/exit fences for nearby regions. Profile changes and fence transitions rebuild a
 * shared LocationRequest. Any work attempted while disconnected is parked in fields and replayed
 * from onConnected once the client connects.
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
 * Every Play services call goes through the Method and Object fields below, so a renamed or
 * missing member surfaces only as a runtime exception rather than a compile error.
 */
public final class DefaultTracker extends Tracker {
  private static final String TAG = "DefaultTracker";
  private static final String RESPONSE_FIELD_NEARBY_REGIONS = "nearbyRegions";
  private static final String RESPONSE_FIELD_REGION = "region";
  private static final String RESPONSE_FIELD_LAT = "latitude";
  private static final String RESPONSE_FIELD_LONG = "longitude";
  private static final String RESPONSE_FIELD_DIST = "distance";
  private static final String RESPONSE_FIELD_ID = "id";
  private static final String ACTION_HOP_FENCE =
      "com.esri.android.geotrigger.hop_fence";
  private static final String ACTION_NEARBY_REGION_FENCE =
      "com.esri.android.geotrigger.nearby_region_fence";
  private static final String HOP_FENCE_ID = "hop_fence";

  /**
   * Fastest interval for the adaptive profile, 7 * 1000 = 7000 ms; fence transitions reuse it too.
   */
  private static final long ADAPTIVE_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL =
      7 * 1000;
  /**
   * 5 * 60 * 1000 = 300,000 ms, so the rough profile accepts a fix at most every five minutes.
   */
  private static final long ROUGH_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL =
      5 * 60 * 1000;
  /**
   * A request built more than 45,000 ms before the client connects is treated as stale by
   * onConnected and is rebuilt from the current profile.
   */
  private static final long LOCATION_REQUEST_UPDATE_STALENESS_INTERVAL =
      45 * 1000;
  /**
   * 4 * 60 * 60 * 1000 = 14,400,000 ms, so each registered fence lasts four hours unless it is
   * replaced first.
   */
  private static final long GEOFENCE_EXPIRATION_IN_MILLISECONDS =
      4 * 60 * 60 * 1000;
  /**
   * Hop radii in metres: a server distance below 30 is raised to 30, and a missing distance
   * becomes 1500.
   */
  private static final float MIN_HOP_RADIUS = 30;
  private static final float DEFAULT_HOP_RADIUS = 1500;
  /**
   * In the adaptive profile, the third fix received disconnects the client and reports that the
   * upload interval was reached.
   */
  private static final int MAX_ADAPTIVE_LOCATION_PER_INTERVAL = 3;

  /**
   * Created once in the constructor and shared by every geofence, update and connection call.
   */
  private Object mLocationClient;
  /**
   * A single proxy that serves as location listener, connection callbacks, failure listener and
   * both geofence result listeners; it is passed to the client constructor and to every add or
   * remove call.
   */
  private Object mLocationUpdatesInterfaceProxy;
  /**
   * Listener used only for on-demand fixes, so it can be removed without touching the profile's
   * continuous updates.
   */
  private Object mOnDemandUpdatesInterfaceProxy;

  // these are references to the google play services API objects (to call
  // methods):
  private Object mCurrentLocationRequest;
  /**
   * A high-accuracy request built once in the constructor and reused for every on-demand fix.
   */
  private Object mOnDemandLocationRequest;

  // these are references to the google play services API Class objects (to get
  // field references and instantiate new objects):
  private Class<?> mLocationRequestClz;
  private Class<?> mGeoFenceBuilderClz;

  // these are references to the google play services reflective methods:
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

  // google play services constant values:
  private int mPriorityLowPower;
  private int mPriorityBalanced;
  private int mPriorityHighAccuracy;
  private int mGeofenceTransitionEnter;
  private int mGeofenceTransitionExit;
  private int mLocationStatusSuccess;

  /**
   * Adaptive fixes received since the last reset; the adaptive profile setup and the fence
   * receiver set it back to 0.
   */
  private int mCurrentAdaptiveIntervalLocationCount = 0;
  /**
   * Holds a server response that arrived while disconnected; onConnected hands it back to
   * setAdaptiveInterval, which clears it only when it runs connected.
   */
  private JSONObject mLastResponse;
  private GeofenceReceiver mGeofenceReceiver;
  /**
   * Ids of nearby-region fences currently registered; setAdaptiveInterval diffs it against each
   * new response.
   */
  private HashSet<String> mKnownFences = new HashSet<String>();
  /**
   * Elapsed-realtime stamp of the last request change that has not yet been sent to the client; -1
   * means nothing is waiting.
   */
  private long mLastLocationRequestUpdateMillis = -1;
  /**
   * Set when an on-demand fix is wanted and cleared only after the request succeeds while
   * connected, so onConnected can retry it.
   */
  private boolean mNeedOnDemandUpdate = false;

  /**
   * Created lazily and kept for the tracker's lifetime, so remove-by-intent calls target every
   * fence registered under them.
   */
  private PendingIntent mNearbyRegionIntent;
  private PendingIntent mHopIntent;

  /**
   * Any checked reflection exception thrown while looking up the classes or members escapes to the
   * caller, and no client is created in that case. Members are resolved before the proxies and the
   * client are built because the proxy handlers use those fields.
   */
  public DefaultTracker(final Context context, final Class serviceClass)
      throws ClassNotFoundException, NoSuchMethodException,
      IllegalAccessException, InvocationTargetException, InstantiationException,
      NoSuchFieldException {

    // The superclass constructor supplies mContext, which the client constructor and the receiver
    // registration below depend on.
    super(context, serviceClass);
    GTLog.d(TAG, "DefaultTracker onCreate");

    /* We use reflection to avoid a compile time dependency on the google play
     * services libraries.
     * First, get all classes we want to use.
     */
    final Class<?> locationClientClz =
        Class.forName("com.google.android.gms.location.LocationClient");
    // The listener and callback interfaces are needed both to look up method signatures and to
    // tell Proxy which interfaces to implement.
    final Class<?> locationListenerClz =
        Class.forName("com.google.android.gms.location.LocationListener");
    final Class<?> connectionFailedListenerClz =
        Class
            .forName("com.google.android.gms.common.GooglePlayServicesClient$OnConnectionFailedListener");
    final Class<?> connectionCallbacksClz =
        Class
            .forName("com.google.android.gms.common.GooglePlayServicesClient$ConnectionCallbacks");
    final Class<?> onAddGeofencesResultListenerClz =
        Class
            .forName("com.google.android.gms.location.LocationClient$OnAddGeofencesResultListener");
    final Class<?> onRemoveGeofencesResultListenerClz =
        Class
            .forName("com.google.android.gms.location.LocationClient$OnRemoveGeofencesResultListener");
    mLocationRequestClz =
        Class.forName("com.google.android.gms.location.LocationRequest");

    // get the constructors and methods we want to use:
    mRequestSetPriorityMethod =
        mLocationRequestClz.getMethod("setPriority", int.class);
    mSetIntervalMethod =
        mLocationRequestClz.getMethod("setInterval", long.class);
    mSetFastestIntervalMethod =
        mLocationRequestClz.getMethod("setFastestInterval", long.class);
    // The priority and transition codes are static int fields, read with get(null) and unboxed, so
    // no hard-coded values are needed.
    mPriorityLowPower =
        ((Integer) mLocationRequestClz.getDeclaredField("PRIORITY_LOW_POWER")
            .get(null)).intValue();
    mPriorityBalanced =
        ((Integer) mLocationRequestClz.getDeclaredField(
            "PRIORITY_BALANCED_POWER_ACCURACY").get(null)).intValue();
    mPriorityHighAccuracy =
        ((Integer) mLocationRequestClz.getDeclaredField(
            "PRIORITY_HIGH_ACCURACY").get(null)).intValue();
    mGetLastLocationMethod = locationClientClz.getMethod("getLastLocation");
    mConnectMethod = locationClientClz.getMethod("connect");
    mDisconnectMethod = locationClientClz.getMethod("disconnect");
    mIsConnectedMethod = locationClientClz.getMethod("isConnected");
    mIsConnectingMethod = locationClientClz.getMethod("isConnecting");
    mRemoveLocationUpdatesListenerMethod =
        locationClientClz.getMethod("removeLocationUpdates",
            locationListenerClz);
    mRequestLocationUpdatesWithListenerMethod =
        locationClientClz.getMethod("requestLocationUpdates",
            mLocationRequestClz, locationListenerClz);
    // Constructor taking a Context, connection callbacks and a failure listener; the same proxy is
    // passed for both listener arguments below.
    final Constructor<?> locationClientClzCtor =
        locationClientClz.getConstructor(Context.class, connectionCallbacksClz,
            connectionFailedListenerClz);

    final Class<?> geoFenceClz =
        Class.forName("com.google.android.gms.location.Geofence");
    mGeoFenceBuilderClz =
        Class.forName("com.google.android.gms.location.Geofence$Builder");
    final Class<?> locationStatusCodesClz =
        Class.forName("com.google.android.gms.location.LocationStatusCodes");
    mSetRequestIdMethod =
        mGeoFenceBuilderClz.getMethod("setRequestId", String.class);
    mSetTransitionTypesMethod =
        mGeoFenceBuilderClz.getMethod("setTransitionTypes", int.class);
    mSetCircularRegionMethod =
        mGeoFenceBuilderClz.getMethod("setCircularRegion", double.class,
            double.class, float.class);
    mSetExpirationDurationMethod =
        mGeoFenceBuilderClz.getMethod("setExpirationDuration", long.class);
    mBuildMethod = mGeoFenceBuilderClz.getMethod("build");
    mGeofenceTransitionEnter =
        ((Integer) geoFenceClz.getDeclaredField("GEOFENCE_TRANSITION_ENTER")
            .get(null)).intValue();
    mGeofenceTransitionExit =
        ((Integer) geoFenceClz.getDeclaredField("GEOFENCE_TRANSITION_EXIT")
            .get(null)).intValue();
    mLocationStatusSuccess =
        ((Integer) locationStatusCodesClz.getDeclaredField("SUCCESS").get(null))
            .intValue();
    // Two removeGeofences overloads are kept: one drops every fence registered under a
    // PendingIntent, the other drops fences by request id.
    mAddGeofencesMethod =
        locationClientClz.getMethod("addGeofences", List.class,
            PendingIntent.class, onAddGeofencesResultListenerClz);
    mRemoveGeofencesByPendingIntentMethod =
        locationClientClz.getMethod("removeGeofences", PendingIntent.class,
            onRemoveGeofencesResultListenerClz);
    mRemoveGeofencesByIdListMethod =
        locationClientClz.getMethod("removeGeofences", List.class,
            onRemoveGeofencesResultListenerClz);

    // LOOK AT EVERY METHOD CALLED ABOVE, THESE ARE INTERFACES IN PLAY SERVICES
    // WITH METHODS USED, BUT THE COMPILER CAN'T CHECK THAT THEY ARE
    // SYNCHRONIZED *AT ALL*.
    mLocationUpdatesInterfaceProxy =
        Proxy.newProxyInstance(locationListenerClz.getClassLoader(),
            new Class[] { locationListenerClz, connectionCallbacksClz,
                connectionFailedListenerClz, onAddGeofencesResultListenerClz,
                onRemoveGeofencesResultListenerClz },
            new LocationUpdatesInterfaceProxy());

    // Implements only the location listener interface, so its invoke handles onLocationChanged and
    // the Object methods.
    mOnDemandUpdatesInterfaceProxy =
        Proxy.newProxyInstance(locationListenerClz.getClassLoader(),
            new Class[] { locationListenerClz },
            new OnDemandLocationUpdatesInterfaceProxy());

    // create location client to do everything:
    mLocationClient =
        locationClientClzCtor.newInstance(mContext,
            mLocationUpdatesInterfaceProxy, mLocationUpdatesInterfaceProxy);

    // Only its priority is set here; its intervals keep the library defaults.
    mOnDemandLocationRequest = mLocationRequestClz.newInstance();
    mRequestSetPriorityMethod.invoke(mOnDemandLocationRequest,
        mPriorityHighAccuracy);

    // REGISTER GEOFENCE BROADCAST RECEIVER:
    registerGeofenceReceiver();

    // start connecting:
    connectIfNeeded();
  }

  /* (non-Javadoc)
   * 
   * @see
   * com.esri.android.geotrigger.internal.tracking.Tracker#setAdaptiveInterval(org.json.JSONObject
   * ) */
  @Override
  public void setAdaptiveInterval(final JSONObject response) {
    // A null response is ignored and leaves any earlier stored response in place.
    if (response == null) {
      return;
    }

    // The response is stored before the connection check so onConnected can replay it; hop and
    // nearbyRegions are read first so clearing the field later does not lose them.
    mLastResponse = response;
    final JSONObject hop =
        mLastResponse.optJSONObject("hop");
    final JSONArray nearbyRegions =
        mLastResponse.optJSONArray(RESPONSE_FIELD_NEARBY_REGIONS);

    // Every reflective call inside may throw, and a single catch logs the failure, so a failure
    // partway leaves the fences from the steps already done.
    try {
      if (((Boolean) mIsConnectedMethod.invoke(mLocationClient)).booleanValue()) {
        // if we're connected, then it's safe to clear the last response:
        mLastResponse = null;

        // set up the hop pending intent if need be:
        prepareHopIntent();

        // set up hop geofence:
        if (hop != null) {
          // found a hop! set a geofence for it!
          final JSONObject region = hop.optJSONObject(RESPONSE_FIELD_REGION);
          // A hop entry without a region object makes addGeofence do nothing, and no fallback to
          // the last location happens in that case.
          addGeofence(region, true);
        } else {
          // no hop from server -> check for existing location:
          final Location oldLocation =
              (Location) mGetLastLocationMethod.invoke(mLocationClient);
          // The fallback fence is centred on the last known fix with the 1500 m default radius and
          // fires only on exit.
          if (GeotriggerUtils.oldLocationIsAcceptable(oldLocation)) {
            // old location is acceptable, use it!
            GTLog
                .d(TAG,
                    "No hop from server - using last location with default radius: "
                        + DEFAULT_HOP_RADIUS);
            // Hop fences always use the fixed id hop_fence and mHopIntent, so prepareHopIntent's
            // removal by intent clears the previous one.
            addGeofence(mHopIntent, oldLocation.getLatitude(),
                oldLocation.getLongitude(), DEFAULT_HOP_RADIUS,
                HOP_FENCE_ID, mGeofenceTransitionExit);
          } else {
            // no hop from server, no old location to use - configure/consume a
            // balanced power request:
            GTLog
                .d(TAG,
                    "No hop from server, and no old location, asking for update directly.");
            // With neither a hop nor a usable fix, a balanced request at the adaptive intervals is
            // sent so a fresh fix can arrive.
            updateCurrentLocationRequest(mPriorityBalanced, ADAPTIVE_LOCATION_UPDATE_INTERVAL_DEFAULT,
                ADAPTIVE_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL);
            consumeCurrentLocationRequest();
          }
        }

        // set up nearby region geofences:
        if (nearbyRegions != null) {
          // Nearby-region fences are only touched when the response carries the array; a response
          // without it leaves the known set and its fences as they are.
          prepareNearbyRegionIntent();

          // figure out the name of each of the nearby regions:
          final ArrayList<String> nextRegions = new ArrayList<String>();
          // Entries that are not objects or have an empty id are skipped and do not count as
          // present for the removal step.
          for (int i = 0; i < nearbyRegions.length(); i++) {
            final JSONObject region = nearbyRegions.optJSONObject(i);
            if (region != null) {
              final String id = region.optString(RESPONSE_FIELD_ID);
              if (!TextUtils.isEmpty(id)) {
                nextRegions.add(id);
                // Only ids not already registered get a new fence; known ids keep their existing
                // fence, and with it its original expiry.
                if (!mKnownFences.contains(id)) {
                  addGeofence(region, false);
                }
              }
            }
          }

          // remove geofences:
          mKnownFences.removeAll(nextRegions);
          // Example: known {A, B} and response ids [B, C] add a fence for C, leave {A} after
          // removeAll, remove A by id, then set known to {B, C}.
          if (mKnownFences.size() > 0) {
            mRemoveGeofencesByIdListMethod.invoke(mLocationClient,
                new ArrayList<String>(mKnownFences),
                mLocationUpdatesInterfaceProxy);
            mKnownFences.clear();
          }

          // add the nextRegions to the nearby region alert configuration:
          mKnownFences.addAll(nextRegions);
        }
      } else {
        // start connecting:
        connectIfNeeded();
      }
    } catch (Exception e) {
      GTLog.e(TAG, "Error in DefaultTracker setAdaptiveInterval", e);
    }
  }

  /**
   * Call before adding a hop fence: it clears the fences registered under an existing hop intent
   * or creates the intent the first time.
   */
  private void prepareHopIntent() {
    // Removing by intent drops the previous hop fence even if its expiry has not passed, so at
    // most one hop fence stays registered.
    if (mHopIntent != null) {
      // existing hop intent, remove the geofences registered with it:
      try {
        mRemoveGeofencesByPendingIntentMethod.invoke(mLocationClient,
            mHopIntent, mLocationUpdatesInterfaceProxy);
      } catch (Exception e) {
        GTLog.e(TAG, "Error in DefaultTracker prepareHopIntent", e);
      }
    } else {
      // new hop intent!
      final Intent hopIntent = new Intent(ACTION_HOP_FENCE);
      hopIntent.setPackage(mContext.getPackageName());
      // The package restriction keeps the broadcast inside this app. The request code and action
      // differ from the nearby-region intent, so the two PendingIntents stay distinct.
      // FLAG_UPDATE_CURRENT reuses a matching intent that already exists.
      mHopIntent = PendingIntent.getBroadcast(mContext, /* uniqueish */111111,
          hopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
  }

  /**
   * Created only once; unlike the hop intent, existing nearby fences are not removed here because
   * the id diff in setAdaptiveInterval handles them.
   */
  private void prepareNearbyRegionIntent() {
    if (mNearbyRegionIntent == null) {
      final Intent regionIntent = new Intent(ACTION_NEARBY_REGION_FENCE);
      regionIntent.setPackage(mContext.getPackageName());
      mNearbyRegionIntent =
          PendingIntent.getBroadcast(mContext, /* uniqueish */222222,
              regionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
  }

  /**
   * Reads latitude, longitude and distance from a server region and registers one circular fence;
   * a null region or a missing coordinate adds nothing.
   */
  private void addGeofence(final JSONObject region, final boolean isHop) {
    if (region != null) {
      // -9999 marks a missing field, since no valid latitude or longitude has that value.
      final double badVal = -9999;
      double regionLat = region.optDouble(RESPONSE_FIELD_LAT, badVal);
      double regionLong = region.optDouble(RESPONSE_FIELD_LONG, badVal);
      double regionDist = region.optDouble(RESPONSE_FIELD_DIST, badVal);

      // Example: a hop with no distance gets 1500, and a hop with distance 10 gets 30; nearby
      // regions keep the server value unchanged.
      if (isHop) {
        if (regionDist == badVal) {
          // make sure we fall back to the default hop exit radius:
          regionDist = DEFAULT_HOP_RADIUS;
        } else if (regionDist < MIN_HOP_RADIUS) {
          // if it's smaller than the minimum, make it bigger (to avoid
          // excessive ping/pong):
          regionDist = MIN_HOP_RADIUS;
        }
      }
      // For nearby regions a missing distance stays -9999 and a distance of 0 also fails the
      // check, so neither registers a fence.
      if (regionLat != badVal && regionLong != badVal && regionDist > 0) {
        String id;
        int transitionType;
        PendingIntent intent;

        // Hop fences fire only on exit, while nearby-region fences fire on both enter and exit;
        // the two transition codes are OR-ed together as bit flags.
        if (isHop) {
          id = HOP_FENCE_ID;
          transitionType = mGeofenceTransitionExit;
          intent = mHopIntent;
        } else {
          // The server id becomes the request id, which is what removal by id list matches in
          // setAdaptiveInterval.
          id = region.optString(RESPONSE_FIELD_ID);
          transitionType = mGeofenceTransitionEnter | mGeofenceTransitionExit;
          intent = mNearbyRegionIntent;
        }

        GTLog.d(TAG, "Adding geofence, `" + id + "`, with radius: " + regionDist);
        addGeofence(intent, regionLat, regionLong, (float) regionDist, id,
            transitionType);
      }
    }
  }

  /**
   * Builds one fence with a four-hour expiry through the reflected builder and registers it under
   * the given intent. Failures are only logged, so callers cannot tell whether the add happened;
   * the outcome is reported asynchronously through onAddGeofencesResult.
   */
  private void addGeofence(final PendingIntent intent, final double latitude,
      final double longitude, final float radius, final String id,
      final int transitionType) {

    try {
      // A fresh builder per fence, so settings from one fence never carry into the next.
      final Object fenceBuilder = mGeoFenceBuilderClz.newInstance();

      // configure the builder and build it:
      mSetRequestIdMethod.invoke(fenceBuilder, id);
      mSetTransitionTypesMethod.invoke(fenceBuilder, transitionType);
      mSetCircularRegionMethod.invoke(fenceBuilder, latitude, longitude, radius);
      mSetExpirationDurationMethod.invoke(fenceBuilder,
          GEOFENCE_EXPIRATION_IN_MILLISECONDS);
      final Object fence = mBuildMethod.invoke(fenceBuilder);

      // build into list:
      final ArrayList<Object> geofences = new ArrayList<Object>();
      // addGeofences takes a List, so the single fence is wrapped in a one-element list.
      geofences.add(fence);

      // register the list with the location client:
      mAddGeofencesMethod.invoke(mLocationClient, geofences, intent,
          mLocationUpdatesInterfaceProxy);
    } catch (Exception e) {
      GTLog.e(TAG, "Error in DefaultTracker addGeofence", e);
    }
  }

  /* (non-Javadoc)
   * @see com.esri.android.geotrigger.internal.tracking.Tracker#makeOnDemandRequest() */
  @Override
  public void makeOnDemandRequest() {
    // Set first so that if the client is not connected or a call throws, the pending flag survives
    // and onConnected retries.
    mNeedOnDemandUpdate = true;

    // prefer to make a partial last known location update if possible:
    try {
      // Removing the on-demand listener before checking the last fix prevents a second broadcast
      // from an earlier request still waiting.
      if (((Boolean) mIsConnectedMethod.invoke(mLocationClient)).booleanValue()) {
        /* make sure there aren't any existing listeners lying around waiting
         * for updates:
         */
        mRemoveLocationUpdatesListenerMethod.invoke(mLocationClient,
            mOnDemandUpdatesInterfaceProxy);

        final Location oldLocation =
            (Location) mGetLastLocationMethod.invoke(mLocationClient);
        // A recent enough cached fix is broadcast at once. Otherwise a single high-accuracy
        // request is sent, and its listener removes itself after the first fix.
        if (GeotriggerUtils.oldLocationIsAcceptable(oldLocation)) {
          // old location is acceptable, use it!
          GeotriggerUtils.sendLocationUpdateBroadcast(this, oldLocation, true);
        } else {
          // there's no old location, so we'll have to make a request
          mRequestLocationUpdatesWithListenerMethod.invoke(mLocationClient,
              mOnDemandLocationRequest, mOnDemandUpdatesInterfaceProxy);
        }
        // Cleared only after the connected path completes without an exception.
        mNeedOnDemandUpdate = false;
      } else {
        // The flag stays set, and onConnected calls this method again once the connection
        // completes.
        connectIfNeeded();
      }
    } catch (Exception e) {
      GTLog.e(
          TAG,
          "Error while attempting to retrieve an on demand location update.", e);
    }
  }

  /* (non-Javadoc)
   * @see
   * com.esri.android.geotrigger.internal.tracking.Tracker#configureForProfile(java.lang.String) */
  @Override
  public boolean configureForProfile(final String profile) {
    // A false return from the superclass leaves the current request untouched.
    if (super.configureForProfile(profile)) {
      try {
        // Each profile sets priority, interval and fastest interval on the shared request; fine
        // uses high accuracy with a 5000 ms fastest interval.
        if (mProfile.equals("fine")) {
          updateCurrentLocationRequest(mPriorityHighAccuracy, FINE_PROFILE_LOCATION_UPDATE_INTERVAL, 5000);
        } else if (mProfile.equals("adaptive")) {
          // Resetting the count gives the new adaptive period a full three fixes before it
          // disconnects.
          mCurrentAdaptiveIntervalLocationCount = 0;
          updateCurrentLocationRequest(mPriorityBalanced, ADAPTIVE_LOCATION_UPDATE_INTERVAL_DEFAULT,
              ADAPTIVE_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL);
        } else if (mProfile.equals("rough")) {
          updateCurrentLocationRequest(mPriorityLowPower, ROUGH_PROFILE_LOCATION_UPDATE_INTERVAL,
              ROUGH_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL);
        } else if (mProfile.equals("off")) {
          // The off profile returns before the receiver is re-registered or a request is sent.
          return true;
        }

        // halt() unregistered the receiver; a resume registers it again.
        if (mGeofenceReceiver == null) {
          registerGeofenceReceiver();
        }
        // If the client is disconnected, the request stays stamped and onConnected consumes it, or
        // rebuilds it if more than 45 s have passed.
        consumeCurrentLocationRequest();
        return true;
      } catch (Exception e) {
        GTLog.e(TAG, "Error in DefaultTracker configureForProfile", e);
        // Reports the profile as accepted even when sending the request failed, since the
        // superclass already took it.
        return true;
      }
    }
    return false;
  }

  /* (non-Javadoc)
   * @see com.esri.android.geotrigger.internal.tracking.Tracker#halt() */
  @Override
  public void halt() {
    // Stops tracking: unregisters the receiver, drops both fence groups and disconnects the
    // client, in that order. A later configureForProfile call registers the receiver again.
    super.halt();

    // Nulling the field both prevents a second unregister on repeated halts and signals
    // configureForProfile to register again.
    if (mGeofenceReceiver != null) {
      mContext.unregisterReceiver(mGeofenceReceiver);
      mGeofenceReceiver = null;
    }

    // These calls go through the client before disconnecting it, and their exceptions are
    // swallowed so the disconnect below still runs.
    try {
      // remove geofences:
      mRemoveGeofencesByPendingIntentMethod.invoke(mLocationClient,
          mHopIntent, mLocationUpdatesInterfaceProxy);
      mRemoveGeofencesByPendingIntentMethod.invoke(mLocationClient,
          mNearbyRegionIntent, mLocationUpdatesInterfaceProxy);
    } catch (Exception e) {
      // we don't care
    }

    try {
      mDisconnectMethod.invoke(mLocationClient);
    } catch (Exception e) {
      // we don't care
    }
  }

  /**
   * One receiver handles both fence actions; each call creates and registers a new receiver, so
   * callers check mGeofenceReceiver first.
   */
  private void registerGeofenceReceiver() {
    mGeofenceReceiver = new GeofenceReceiver();
    final IntentFilter fenceFilter = new IntentFilter(ACTION_HOP_FENCE);
    fenceFilter.addAction(ACTION_NEARBY_REGION_FENCE);
    mContext.registerReceiver(mGeofenceReceiver, fenceFilter);
  }

  /**
   * Calls connect only when the client is neither connected nor connecting, so repeated callers do
   * not start overlapping connection attempts; success is reported later through onConnected.
   */
  private void connectIfNeeded() {
    try {
      if (!((Boolean) mIsConnectedMethod.invoke(mLocationClient))
          .booleanValue()
          && !((Boolean) mIsConnectingMethod.invoke(mLocationClient))
              .booleanValue()) {

        mConnectMethod.invoke(mLocationClient);
      }
    } catch (Exception e) {
      GTLog.e(TAG,
          "Error while connecting the play services LocationClient: ", e);
    }
  }

  /**
   * Creates the shared request on first use and then mutates that same object, so all profiles and
   * fence transitions share it. The timestamp marks the request as changed but not yet sent.
   */
  private void updateCurrentLocationRequest(final int priority,
      final long interval, final long fastestInterval)
      throws IllegalAccessException, InstantiationException,
      InvocationTargetException {

    if (mCurrentLocationRequest == null) {
      mCurrentLocationRequest = mLocationRequestClz.newInstance();
    }
    mRequestSetPriorityMethod.invoke(mCurrentLocationRequest, priority);
    mSetIntervalMethod.invoke(mCurrentLocationRequest, interval);
    mSetFastestIntervalMethod.invoke(mCurrentLocationRequest, fastestInterval);
    mLastLocationRequestUpdateMillis = SystemClock.elapsedRealtime();
  }

  /**
   * Sends the shared request to the client, replacing any earlier subscription of the main proxy.
   * When disconnected, it only starts connecting and leaves the timestamp for onConnected.
   */
  private void consumeCurrentLocationRequest() throws InvocationTargetException,
      IllegalAccessException {

    // Removing first keeps a single active subscription for the proxy, because the new parameters
    // only take effect through a fresh requestLocationUpdates call.
    if (((Boolean) mIsConnectedMethod.invoke(mLocationClient)).booleanValue()) {
      mRemoveLocationUpdatesListenerMethod.invoke(mLocationClient,
          mLocationUpdatesInterfaceProxy);
      // In the off profile only the removal happens, which stops the continuous updates.
      if (!mProfile.equals("off")) {
        mRequestLocationUpdatesWithListenerMethod.invoke(mLocationClient,
            mCurrentLocationRequest, mLocationUpdatesInterfaceProxy);
      }
      // -1 tells onConnected there is no waiting request to consume.
      mLastLocationRequestUpdateMillis = -1;
    } else {
      // start connecting:
      connectIfNeeded();
    }
  }

  /**
   * Dispatches every callback of the main proxy by method name to the matching member below.
   * Geofence removal results and any other unmatched method fall through and return null.
   */
  private class LocationUpdatesInterfaceProxy implements InvocationHandler {
    private LocationUpdatesInterfaceProxy() {
    }

    /**
     * Object methods must return real values, since Proxy throws a NullPointerException when a
     * null is returned for a primitive result such as hashCode or equals.
     */
    @Override
    public Object invoke(final Object proxy, final Method method,
        final Object[] args) throws Throwable {
      final String name = method.getName();
      if (name.equals("onLocationChanged")) {
        onLocationChanged((Location) args[0]);
      } else if (name.equals("onConnected")) {
        onConnected((Bundle) args[0]);
      } else if (name.equals("onDisconnected")) {
        onDisconnected();
      } else if (name.equals("onConnectionFailed")) {
        onConnectionFailed(((Integer) args[0]).intValue());
      } else if (name.equals("hashCode")) {
        return Integer.valueOf(hashCode());
      } else if (name.equals("toString")) {
        return toString();
      } else if (name.equals("equals")) {
        return Boolean.valueOf(equals(args[0]));
      } else if (name.equals("onAddGeofencesResult")) {
        // The status code is compared with the SUCCESS constant read reflectively in the
        // constructor; args[1] holds the affected request ids.
        onAddGeofencesResult(((Integer) args[0]).intValue(),
            (String[]) args[1]);
      }
      return null;
    }

    public int hashCode() {
      return super.hashCode();
    }

    /**
     * Only logs the outcome, and a failed add is not retried.
     */
    @SuppressWarnings("unused")
    public void onAddGeofencesResult(final int statusCode,
        final String[] geofenceRequestIds) {
      if (statusCode == mLocationStatusSuccess) {
        GTLog.d(TAG, "Successfully added a geofence to location client!");
      } else {
        GTLog.w(TAG, "Geofence failed to be added to location client...");
      }
    }

    /**
     * Each non-null fix is broadcast. In the adaptive profile the third fix disconnects the
     * client, which ends continuous updates until a later call reconnects.
     */
    public void onLocationChanged(final Location location) {
      if (location != null) {
        GTLog.d(TAG, String.format(
            "Location fix received from %s provider with accuracy %s!",
            location.getProvider(), location.getAccuracy()));
        GeotriggerUtils.sendLocationUpdateBroadcast(DefaultTracker.this,
            location, false);

        if ("adaptive".equals(mProfile)) {
          mCurrentAdaptiveIntervalLocationCount++;
          // Example: fixes one and two only increment the count; the third reaches 3, disconnects,
          // resets to 0 and signals that the upload interval was reached.
          if (mCurrentAdaptiveIntervalLocationCount >= MAX_ADAPTIVE_LOCATION_PER_INTERVAL) {
            try {
              mDisconnectMethod.invoke(mLocationClient);
            } catch (Exception e) {
              GTLog
                  .e(
                      TAG,
                      "Error in DefaultTracker when canceling updates after receiving a location in ADAPTIVE mode.");
            }
            mCurrentAdaptiveIntervalLocationCount = 0;
            GeotriggerUtils.uploadIntervalReached(DefaultTracker.this);
          }
        }
      }
    }

    /**
     * Replays parked work in a fixed order: a queued on-demand request first, then a stored
     * response, then any request left unsent.
     */
    public void onConnected(@SuppressWarnings("unused") final Bundle bundle) {
      // makeOnDemandRequest runs connected now, so it either broadcasts a cached fix or sends the
      // single high-accuracy request.
      if (mNeedOnDemandUpdate) {
        /* we need to evaluate the oldLocation as part of any queued on demand
         * updates:
         */
        try {
          makeOnDemandRequest();
        } catch (Exception e) {
          GTLog.e(TAG, "Unable to make OnDemand location request.", e);
        }
      }

      // A stored response that arrived while disconnected is handled first. Then a request
      // updated less than 45 s ago is consumed as it is (updated 30 s before connecting means it
      // is consumed; 60 s means it is rebuilt). A value of -1 means nothing is pending.
      if (mLastResponse != null) {
        /* a response is still waiting to be handled, so try the adaptive
         * interval again:
         */
        setAdaptiveInterval(mLastResponse);
      }
      // A stale request is not sent as is; configureForProfile rebuilds it for the current profile
      // and consumes it.
      if (mLastLocationRequestUpdateMillis > 0) {
        final boolean updateRequestNotStale =
            SystemClock.elapsedRealtime() - mLastLocationRequestUpdateMillis < LOCATION_REQUEST_UPDATE_STALENESS_INTERVAL;
        if (updateRequestNotStale) {
          try {
            GTLog
                .d(TAG,
                    "Location Client connected, location request was waiting -> consuming now.");
            consumeCurrentLocationRequest();
            return;
          } catch (Exception e) {
            GTLog
                .e(
                    TAG,
                    "Error when trying to consume updated LocationRequest in onConnected.",
                    e);
          }
        }

        // re-create the location update request for the current profile:
        configureForProfile(mProfile);
      }
    }

    /**
     * No handling on disconnect; later calls reconnect on their own through connectIfNeeded.
     */
    public void onDisconnected() {
    }

    public void onConnectionFailed(
        @SuppressWarnings("unused") final int connectionResult) {
    }
  }

  /**
   * Handles only the one-shot on-demand listener; the fixes it broadcasts never count toward the
   * adaptive limit.
   */
  private class OnDemandLocationUpdatesInterfaceProxy implements
      InvocationHandler {
    private OnDemandLocationUpdatesInterfaceProxy() {
    }

    @Override
    public Object invoke(final Object proxy, final Method method,
        final Object[] args) throws Throwable {

      GTLog.d(TAG, "LocationUpdatesInterfaceProxy invoke: " + method.getName());

      final String name = method.getName();
      // Only onLocationChanged and the Object methods are answered; any other method returns null.
      if (name.equals("onLocationChanged")) {
        onLocationChanged((Location) args[0]);
      } else if (name.equals("hashCode")) {
        return Integer.valueOf(hashCode());
      } else if (name.equals("toString")) {
        return toString();
      } else if (name.equals("equals")) {
        return Boolean.valueOf(equals(args[0]));
      }
      return null;
    }

    public int hashCode() {
      return super.hashCode();
    }

    /**
     * Unregisters itself on the first non-null fix so each on-demand request yields at most one
     * broadcast.
     */
    public void onLocationChanged(final Location location) {
      if (location != null) {
        try {
          mRemoveLocationUpdatesListenerMethod.invoke(mLocationClient,
              mOnDemandUpdatesInterfaceProxy);
        } catch (Exception e) {
          GTLog
              .e(TAG,
                  "Error in DefaultTracker when trying to remove on demand listener.",
                  e);
        }
        GeotriggerUtils.sendLocationUpdateBroadcast(DefaultTracker.this,
            location, true);
      }
    }
  }

  /**
   * Fires on any hop or nearby-region fence broadcast, and switches the shared request to high
   * accuracy so fixes come quickly after a transition.
   */
  private class GeofenceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(@SuppressWarnings("unused") final Context context,
        final Intent intent) {
      if (intent != null) {
        final String action = intent.getAction();
        // Only the two fence actions are acted on, so an intent with an empty or other action is
        // ignored.
        if ((!TextUtils.isEmpty(action))
            && (action.equals(ACTION_HOP_FENCE) || action
                .equals(ACTION_NEARBY_REGION_FENCE))) {
          GTLog.d(TAG, "Fence intent received!");
          try {
            // The reset gives the next adaptive period three fresh fixes. The request uses a 15000
            // ms interval and the 7000 ms adaptive fastest interval without changing mProfile.
            mCurrentAdaptiveIntervalLocationCount = 0;
            updateCurrentLocationRequest(mPriorityHighAccuracy, 15000,
                ADAPTIVE_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL);
            consumeCurrentLocationRequest();
          } catch (Exception e) {
            GTLog
                .e(TAG,
                    "Error in DefaultTracker when receiving geofence intent.");
          }
        }
      }
    }
  }
}
