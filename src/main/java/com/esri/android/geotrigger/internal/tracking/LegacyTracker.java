package com.esri.android.geotrigger.internal.tracking;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.esri.android.geotrigger.internal.util.GTLog;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;

import org.json.JSONObject;

/**
 * A class responsible for general tracking logic on platforms where the
 * Location API is less advanced. It wraps the details of using
 * {@link android.location.LocationManager} for Geotriggering.
 */
public final class LegacyTracker extends Tracker {

  private static final String TAG = "LegacyTracker";

  /**
   * The name of the field returned from Geotrigger API responses for when the
   * adaptive tracking profile completes a cycle.
   */
  private static final String RESPONSE_FIELD_SECONDS = "seconds";

  /**
   * Adaptive mode location manager update timeout. The amount of time (in
   * milliseconds) before abandoning the request for a single location update.
   */
  private static final long ADAPTIVE_UPDATE_TIMEOUT = 12000;

  /**
   * Rough mode location manager minimum distance. The minimum distance (in
   * meters) between location updates.
   */
  private static final float ROUGH_MIN_DISTANCE = 5;

  /**
   * Fine mode location manager minimum distance. The minimum distance (in
   * meters) between location updates.
   */
  private static final float FINE_MIN_DISTANCE = 0;

  /**
   * Adaptive mode location manager minimum distance. The minimum distance (in
   * meters) between location updates.
   */
  private static final float ADAPTIVE_MIN_DISTANCE = 5;

  /**
   * Whether fine mode location updates are currently requested.
   */
  private boolean mIsFineModeEnabled = false;

  /**
   * We leverage the Location Manager to handle location updates.
   */
  private LocationManager mLocationManager;

  /**
   * Listen to location updates.
   */
  private LocationListener mLocationListener;

  /**
   * Listens to On Demand requests.
   */
  private LocationListener mOnDemandListener;

  /**
   * Runnable that gets called every adaptive tracking interval.
   */
  private AdaptiveIntervalRunnable mAdaptiveIntervalRunnable;

  /**
   * Runnable that cancels an adaptive location request which didn't return
   * a location in time.
   */
  private Runnable mAdaptiveTimeoutRunnable;

  /**
   * Looper responsible for processing location requests.
   */
  private Looper mLooper;

  /**
   * Provide Fine Accuracy and Low Power location requests.
   */
  private Criteria mHighAccuracyLowPowerCriteria;

  /**
   * Provide Fine Accuracy and High Power location requests.
   */
  private Criteria mHighAccuracyHighPowerCriteria;

  /**
   * Provide Low Accuracy and Low Power location requests.
   */
  private Criteria mLowAccuracyLowPowerCriteria;

  /**
   * Builds the LocationManager, the listeners, the timeout runnable and the criteria once. Later
   * removeUpdates and removeCallbacks calls match these same instances, so they must not be
   * recreated elsewhere.
   */
  public LegacyTracker(final Context context, final Class serviceClass) {
    super(context, serviceClass);
    GTLog.logDebug(TAG, "Legacy Tracker created.");

    mLocationManager = (LocationManager) mContext.getSystemService(Context
        .LOCATION_SERVICE);

    final boolean gpsProviderAvailable = mLocationManager.isProviderEnabled
        (LocationManager.GPS_PROVIDER);
    final boolean networkProviderAvailable = mLocationManager
        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    // Provider checks only log. Construction continues either way, so a disabled provider shows up
    // later as missing fixes or as a caught RuntimeException.
    if (!gpsProviderAvailable && !networkProviderAvailable) {
      GTLog
          .logError(
              TAG,
              "GPS and Network providers are both unavailable! The phone may have" +
                  " " +
                  "these providers disabled. You can ask the user to adjust these " +
                  "settings: http://developer.android.com/reference/android/provider" +
                  "/Settings.html");
    } else if (!gpsProviderAvailable) {
      GTLog
          .logWarning(
              TAG,
              "GPS provider is not available! The phone may have this Provider disabled." +
                  " You can ask the user to adjust these settings: http://developer" +
                  ".android.com/reference/android/provider/Settings.html");
    } else if (!networkProviderAvailable) {
      GTLog
          .logWarning(
              TAG,
              "Network provider is not available! The phone may have this Provider disabled." +
                  " You can ask the user to adjust these settings: http://developer" +
                  ".android.com/reference/android/provider/Settings.html");
    }

    // mHandler in Tracker is also bound to the main looper, so listener callbacks and posted
    // runnables never run at the same time.
    mLooper = mContext.getMainLooper();
    mLocationListener = new LocationListener() {
      @Override
      public void onLocationChanged(final Location location) {
        // A null fix is dropped: it is not broadcast and it does not end an adaptive cycle.
        final boolean updateMandate = location != null;
        if (updateMandate) {
          GTLog
              .logDebug(
                  TAG,
                  String.format(
                      "Location fix received from %s provider with accuracy %s!",
                      location.getProvider(), location.getAccuracy()));
          // Send an update when we receive one (fixed/single shot update here)
          GeotriggerUtils.sendLocationUpdateBroadcast(LegacyTracker.this, location, false);

          // In adaptive mode without boost, one fix per interval is enough; stop the updates
          final boolean adaptiveMinimumReached = mProfile.equals("adaptive") &&
              !mIsFineModeEnabled;
          // The next posted mAdaptiveIntervalRunnable stays in place, so the cycle repeats after
          // the interval. The pending timeout is dropped because the request is already removed.
          if (adaptiveMinimumReached) {
            // The upload is triggered by the fix itself, since Tracker keeps no upload timer for
            // the "adaptive" profile.
            GeotriggerUtils.uploadIntervalReached(LegacyTracker.this);
            mLocationManager.removeUpdates(mLocationListener);
            mHandler.removeCallbacks(mAdaptiveTimeoutRunnable);
          }
        }
      }

      @Override public void onStatusChanged(final String provider, final int status,
          final Bundle extra) {
      }

      @Override public void onProviderEnabled(final String provider) {
      }

      @Override public void onProviderDisabled(final String provider) {
      }
    };

    // On-demand fixes use a separate listener, so removing them never cancels the profile's
    // request. They are broadcast with the on-demand flag set to true.
    mOnDemandListener = new LocationListener() {
      @Override
      public void onLocationChanged(final Location location) {
        final boolean updateMandate = location != null;
        if (updateMandate) {
          GTLog
              .logDebug(
                  TAG,
                  String.format(
                      "On demand location received from %s provider with accuracy %s!",
                      location.getProvider(), location.getAccuracy()));
          // Send an update when we receive one (fixed/single shot update here)
          GeotriggerUtils.sendLocationUpdateBroadcast(LegacyTracker.this, location, true);
        }
      }

      @Override public void onStatusChanged(final String provider, final int status,
          final Bundle extra) {
      }

      @Override public void onProviderEnabled(final String provider) {
      }

      @Override public void onProviderDisabled(final String provider) {
      }
    };

    // Runs ADAPTIVE_UPDATE_TIMEOUT (12 s) after each adaptive request. It drops only the request,
    // so the pending next run still comes after the interval.
    mAdaptiveTimeoutRunnable = new Runnable() {
      @Override public void run() {
        mLocationManager.removeUpdates(mLocationListener);
      }
    };

    // Set up a Criteria for use when High Accuracy and High Power settings are needed
    mHighAccuracyHighPowerCriteria = new Criteria();
    // High accuracy with high power is used for the fine profile and for on-demand requests.
    mHighAccuracyHighPowerCriteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
    mHighAccuracyHighPowerCriteria.setPowerRequirement(Criteria.POWER_HIGH);

    // Set up a Criteria for use when High Accuracy and Low Power settings are needed
    mHighAccuracyLowPowerCriteria = new Criteria();
    // High accuracy with low power is used for adaptive cycles and for adaptive boost.
    mHighAccuracyLowPowerCriteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
    mHighAccuracyLowPowerCriteria.setPowerRequirement(Criteria.POWER_LOW);

    // Set up a Criteria for use when Low Accuracy and Low Power settings are needed
    mLowAccuracyLowPowerCriteria = new Criteria();
    // Low accuracy with low power is used only for the rough profile.
    mLowAccuracyLowPowerCriteria.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
    mLowAccuracyLowPowerCriteria.setPowerRequirement(Criteria.POWER_LOW);
  }

  /**
   * Sets the adaptive interval for when the Location Update requests should
   * be made. This method ingests and processes a JSON response from the
   * Geotrigger API.
   *
   * @param response The {@link org.json.JSONObject} representing the response
   * from the API.
   */
  @Override
  public void setAdaptiveInterval(final JSONObject response) {
    // A null response, or one without a "hop" object, leaves the interval and all requests
    // untouched.
    if (response != null) {
      JSONObject hopObject = response.optJSONObject(RESPONSE_FIELD_HOP);
      if (hopObject != null) {
        // A missing "seconds" field falls through as the minimum and therefore enables boost.
        long adaptiveIntervalMillis = MIN_LOCATION_UPDATE_INTERVAL;
        if (hopObject.has(RESPONSE_FIELD_SECONDS)) {
          // optLong yields 0 for a non-numeric value, which the clamp below raises to the minimum.
          adaptiveIntervalMillis = hopObject.optLong(RESPONSE_FIELD_SECONDS) * 1000;
        }

        // Worked: "seconds": 30 gives 30000 ms, while "seconds": 2 gives 2000 ms, raised to 5000
        // and treated as minimum.
        adaptiveIntervalMillis = Math.max(
            adaptiveIntervalMillis, MIN_LOCATION_UPDATE_INTERVAL);

        // Sanity check if the interval is at its minimum
        boolean adaptiveIntervalIsMinimum = adaptiveIntervalMillis <=
            MIN_LOCATION_UPDATE_INTERVAL;
        // Boost is entered only once. While boosted, a minimum interval reaches the next branch,
        // equals mCurrentAdaptiveInterval (5000) and does nothing.
        if (adaptiveIntervalIsMinimum && !mIsFineModeEnabled) {
          // Set to minimum but only enable adaptive boost if it isn't already.
          mCurrentAdaptiveInterval = MIN_LOCATION_UPDATE_INTERVAL;
          // The one-shot adaptive request is dropped before the continuous boost request takes
          // over the same listener.
          mLocationManager.removeUpdates(mLocationListener);
          GTLog.logDebug(TAG, "Adaptive interval set to minimum! Enabling adaptive " +
              "boost.");
          // Cancel the existing adaptive interval runnable
          cancelAdaptiveCallbacks();

          // Enable the adaptive boost
          enableFineMode(mHighAccuracyLowPowerCriteria, ADAPTIVE_MIN_DISTANCE);

          // Upload every 8 seconds while the boost is enabled
          setUploadInterval(GeotriggerUtils.FINE_PROFILE_UPLOAD_RATE);
        } else if (adaptiveIntervalMillis != mCurrentAdaptiveInterval) {
          // Above minimum or interval is different than currently set
          // Set our member variable
          mCurrentAdaptiveInterval = adaptiveIntervalMillis;

          // Give up our current request to update every interval
          mLocationManager.removeUpdates(mLocationListener);

          // Cancel the existing adaptive interval runnable
          if (mIsFineModeEnabled) {
            // Leaving boost cancels its 8 s upload timer. No adaptive runnable is pending here,
            // because entering boost already cancelled them.
            GTLog.logDebug(TAG, "Setting adaptive interval above minimum, disabling" +
                " " +
                "adaptive boost.");
            // Disable adaptive boost mode if it is enabled (from the previous
            // check)
            cancelUploadInterval();
            mIsFineModeEnabled = false;
          } else {
            cancelAdaptiveCallbacks();
          }

          // Update our stored runnable with our new interval
          GTLog.logDebug(TAG, "Setting new adaptive interval.");
          // Worked: a response of 30 seconds posts this runnable so the first request is made 30 s
          // from now.
          mAdaptiveIntervalRunnable = new AdaptiveIntervalRunnable
              (adaptiveIntervalMillis);

          // Post our runnable after one interval
          mHandler.postDelayed(mAdaptiveIntervalRunnable,
              adaptiveIntervalMillis);
        }
      }
    }
  }

  /**
   * Utility method for making an on demand location request.
   */
  @Override public void makeOnDemandRequest() {
    // Drops any earlier on-demand request, so at most one is outstanding.
    mLocationManager.removeUpdates(mOnDemandListener);

    // Iterate through the providers to see if one gives an acceptable location
    for (String provider : mLocationManager.getAllProviders()) {
      // Providers are tried in getAllProviders order, and the first cached fix that
      // GeotriggerUtils accepts is used, even if a later provider has a better one.
      final Location oldLocation = mLocationManager.getLastKnownLocation(provider);
      // If an acceptable location is found, return it
      if (GeotriggerUtils.oldLocationIsAcceptable(oldLocation)) {
        GTLog.logDebug(TAG, String.format("On demand -last known- location received " +
            "with accuracy %s!", oldLocation.getAccuracy()));
        GeotriggerUtils.sendLocationUpdateBroadcast(this, oldLocation, true);
        return;
      }
    }

    // A suitable historical value isn't available; request a new one
    try {
      // The fresh fix arrives through mOnDemandListener on the main looper.
      mLocationManager.requestSingleUpdate(mHighAccuracyHighPowerCriteria,
          mOnDemandListener, mLooper);
    } catch (RuntimeException e) {
      // We aren't declaring that we throw RuntimeException because it is
      // totally unchecked and would inundate our catch blocks and declarations.
      GTLog.logError(TAG, "Failure when requesting an On Demand location update.", e);
    }
  }

  /**
   * Utility method to help configure the tracker according to a tracking
   * profile.
   *
   * @param newProfile New tracking profile to operate under.
   *
   * @return true if operating according to the provided profile, false
   * otherwise
   */
  @Override
  public boolean configureForProfile(final String newProfile) {
    boolean returnVal = false;
    // If the base class refuses the switch, nothing here changes and false is returned.
    if (super.configureForProfile(newProfile)) {
      // Every accepted switch first drops the continuous request and pending adaptive runnables,
      // so only the new profile's requests remain. "off" has no branch below, so it ends with
      // nothing requested.
      mLocationManager.removeUpdates(mLocationListener);
      this.cancelAdaptiveCallbacks();
      if (mProfile.equals("fine")) {
        enableFineMode();
      } else if (mProfile.equals("adaptive")) {
        GTLog.logDebug(TAG, "Starting Adaptive interval.");
        // Clearing the flag makes the first adaptive fix end its own request.
        mIsFineModeEnabled = false;
        mAdaptiveIntervalRunnable = new AdaptiveIntervalRunnable
            (ADAPTIVE_LOCATION_UPDATE_INTERVAL_DEFAULT);
        // The first adaptive request comes 3 s after switching rather than after a full interval.
        mHandler.postDelayed(mAdaptiveIntervalRunnable,
            3000L);
      } else if (mProfile.equals("rough")) {
        try {
          // Request Low Power and Low Accuracy location updates
          mLocationManager.requestLocationUpdates(ROUGH_PROFILE_LOCATION_UPDATE_INTERVAL,
              ROUGH_MIN_DISTANCE,
              mLowAccuracyLowPowerCriteria,
              mLocationListener,
              mLooper);
        } catch (RuntimeException e) {
          // We aren't declaring that we throw RuntimeException because it is
          // totally unchecked and would inundate our catch blocks and
          // declarations.
          GTLog.logError(TAG, "Failure when requesting a ROUGH mode location update.", e);
        }
      }
      // True means the profile was accepted; a failed location request above is only logged.
      returnVal = true;
    }
    return returnVal;
  }

  @Override
  public void halt() {
    super.halt();
    mLocationManager.removeUpdates(mLocationListener);
    this.cancelAdaptiveCallbacks();
    // Clearing the flag lets a later minimum interval enable boost again.
    mIsFineModeEnabled = false;
  }

  /**
   * Removing a runnable that is null or not posted removes nothing.
   */
  private void cancelAdaptiveCallbacks() {
    GTLog.logDebug(TAG, "Cancel adaptive callbacks.");
    mHandler.removeCallbacks(mAdaptiveIntervalRunnable);
    mHandler.removeCallbacks(mAdaptiveTimeoutRunnable);
  }

  private void enableFineMode() {
    enableFineMode(mHighAccuracyHighPowerCriteria, FINE_MIN_DISTANCE);
  }

  /**
   * Helper method to enable fine mode updates. Handles requesting location
   * updates and setting the membership variable that tracks fine mode being
   * enabled.
   * <p/>
   * Any stored adaptive interval variables are NOT adjusted or canceled.
   * It is the responsibility of the caller to manage these updates.
   */
  private void enableFineMode(final Criteria criteria,
                final float minDistance) {
    // The flag is set only after the request succeeds. After a failure the tracker stays
    // unboosted, and the next minimum interval tries boost again.
    try {
      mLocationManager.requestLocationUpdates(
          FINE_PROFILE_LOCATION_UPDATE_INTERVAL,
          minDistance,
          criteria,
          mLocationListener,
          mLooper);
      mIsFineModeEnabled = true;
    } catch (RuntimeException e) {
      // We aren't declaring that we throw RuntimeException because it is
      // totally unchecked and would inundate our catch blocks and declarations.
      GTLog.logError(TAG, "Failure when requesting a FINE mode location update.", e);
    }
  }

  /**
   * Runnable to handle issuing Location Update requests at defined intervals.
   */
  private class AdaptiveIntervalRunnable implements Runnable {
    private long mInterval;

    public AdaptiveIntervalRunnable(long interval) {
      // Creating a runnable also sets mCurrentAdaptiveInterval, which changes what
      // getCurrentAdaptiveInterval reports and what setAdaptiveInterval compares against.
      mCurrentAdaptiveInterval = interval;
      mInterval = interval;
    }

    /**
     * Worked with 15000: the request is made at t, the timeout comes at t+12 s and the next run at
     * t+15 s. If the request throws, neither is posted and the cycle ends.
     */
    @Override public void run() {
      try {
        // Request location updates. A received fix or the timeout runnable
        // removes the request again. This runnable is posted again after
        // an interval passes.
        mLocationManager.requestLocationUpdates(
            ADAPTIVE_LOCATION_UPDATE_INTERVAL_DEFAULT,
            ADAPTIVE_MIN_DISTANCE,
            mHighAccuracyLowPowerCriteria,
            mLocationListener,
            mLooper);
        mHandler.postDelayed(mAdaptiveTimeoutRunnable,
            ADAPTIVE_UPDATE_TIMEOUT);
        mHandler.postDelayed(this, mInterval);
      } catch (RuntimeException e) {
        // We aren't declaring that we throw RuntimeException because it is
        // totally unchecked and would inundate our catch blocks and
        // declarations.
        GTLog.logError(TAG, "Failure when requesting an ADAPTIVE mode location update.", e);
      }
    }
  }
}
