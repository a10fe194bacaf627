package com.esri.android.geotrigger.internal.tracking;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.esri.android.geotrigger.internal.util.GTLog;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;

import org.json.JSONObject;

/**
 * An abstract class responsible for generic tracking logic. This class is meant to simplify things
 * for testing, and to provide the proper structure for dealing with the difference in Location API
 * between different versions of Android. Specifically, this consolidates adaptive mode logic and
 * settings.
 */
public abstract class Tracker {
  private static final String TAG = "Tracker";

  // Adaptive tracking constants
  /**
   * Response property we're interested in from the Geotrigger API for adaptive tracking.
   */
  protected static final String RESPONSE_FIELD_HOP = "hop";

  /**
   * Minimum location update interval regardless of given settings. The number of milliseconds to be
   * sure and limit location updates to and compensate for how fast Geotriggering API can respond to
   * subsequent location updates.
   */
  public static final long MIN_LOCATION_UPDATE_INTERVAL = 5000;

  /**
   * Fine profile Location Update interval, in milliseconds.
   */
  public static final long FINE_PROFILE_LOCATION_UPDATE_INTERVAL = 5000;

  /**
   * Default adaptive mode Location Update interval, in milliseconds.
   */
  public static final long ADAPTIVE_LOCATION_UPDATE_INTERVAL_DEFAULT = 15000;

  /**
   * Rough profile Location Update interval. The number of milliseconds between location updates
   * for the Rough profile. This is part of the legacy LocationManager API.
   */
  public static final long ROUGH_PROFILE_LOCATION_UPDATE_INTERVAL = 480000;

  /**
   * The profile we are currently operating under.
   */
  protected String mProfile;
  /**
   * The Broadcast Context, used for sending/receiving Intents.
   */
  protected Context mContext;
  /**
   * An instance of handler used internally to manage the Tracker's workflow.
   */
  protected Handler mHandler;
  /**
   * The service class for this Tracker.
   */
  protected Class mServiceClass;
  /**
   * Runnable that gets called every interval.
   */
  private UploadIntervalRunnable mUploadIntervalRunnable;
  /**
   * Current adaptive mode update duration.
   */
  protected long mCurrentAdaptiveInterval = ADAPTIVE_LOCATION_UPDATE_INTERVAL_DEFAULT;

  /**
   * All runnables here and in subclasses are posted to the main thread through this handler.
   */
  protected Tracker(final Context context, final Class serviceClass) {
    this.mContext = context;
    this.mHandler = new Handler(mContext.getMainLooper());
    this.mServiceClass = serviceClass;
  }

  /**
   * Returns the Context this Tracker operates in.
   *
   * @return the context.
   */
  public Context getContext() {
    return mContext;
  }

  /**
   * Utility method to get the {@link Class} that implements the GeotriggerService associated with
   * this Tracker.
   *
   * @return the class.
   */
  public Class getServiceClass() {
    return mServiceClass;
  }

  /**
   * Starts the GeotriggerService associated with this Tracker.
   *
   * @param extras The intent of the service that is to be started.
   */
  public void startService(Intent extras) {
    // Without a context the start request is silently skipped.
    if (mContext != null) {
      this.mContext.startService(extras);
    }
  }

  /**
   * Sets the adaptive interval for when the Location Update requests should be made. This method
   * ingests and processes a JSON response from the API.
   *
   * @param response The {@link org.json.JSONObject} representing the response from the API.
   */
  public abstract void setAdaptiveInterval(final JSONObject response);

  /**
   * Utility method for making an on demand location request.
   */
  public abstract void makeOnDemandRequest();

  public String getProfile() { return mProfile; }

  /**
   * Utility method to help configure the tracker according to a tracking profile.
   *
   * @param newProfile New tracking profile to operate under.
   *
   * @return true if operating according to the provided profile, false otherwise
   */
  public boolean configureForProfile(final String newProfile) {
    boolean returnVal = false;

    // A refused switch leaves mProfile and the upload timer as they were.
    if (GeotriggerUtils.canSwitchToProfile(newProfile, mProfile)) {
      GTLog.logDebug(TAG, String.format("Switching from tracking profile from %s to %s.", mProfile, newProfile));

      mProfile = newProfile;
      // Resetting first keeps at most one upload timer pending. Rates are 8 s for fine and 300000
      // ms (5 min) for rough; adaptive has no timer, and its uploads are triggered by fixes.
      this.cancelUploadInterval();
      if (newProfile.equals("fine")) {
        this.setUploadInterval(GeotriggerUtils.FINE_PROFILE_UPLOAD_RATE);
      } else if (newProfile.equals("adaptive")) {
        this.cancelUploadInterval();
      } else if (newProfile.equals("rough")) {
        this.setUploadInterval(GeotriggerUtils.ROUGH_PROFILE_UPLOAD_RATE);
      } else if (newProfile.equals("off")) {
        // Reports the interval once more before tracking halts.
        GeotriggerUtils.uploadIntervalReached(this);
        halt();
      }
      // A name accepted by canSwitchToProfile but not listed above still returns true, with no
      // upload timer.
      returnVal = true;
    }

    return returnVal;
  }

  /**
   * Utility method to halt tracking; call this before stopping the service.
   */
  public void halt() {
    this.cancelUploadInterval();
  }

  /**
   * @return The current adaptive interval, in milliseconds.
   */
  public long getCurrentAdaptiveInterval() {
    return mCurrentAdaptiveInterval;
  }

  /**
   * Posts a delayed handler callback that reports each time the upload interval is reached.
   *
   * @param uploadInterval The expected interval, in milliseconds.
   *
   * @see UploadIntervalRunnable
   */
  /* package */ void setUploadInterval(final long uploadInterval) {
    // Cancelling before replacing matters: once the field points to the new runnable, the old one
    // could no longer be removed and would keep reposting.
    this.cancelUploadInterval();
    this.mUploadIntervalRunnable = new UploadIntervalRunnable(uploadInterval);
    mHandler.postDelayed(mUploadIntervalRunnable, uploadInterval);
  }

  /**
   * Removes any existing posted callbacks for our {@link #mUploadIntervalRunnable}.
   *
   * @see UploadIntervalRunnable
   */
  /* package */ void cancelUploadInterval() {
    // Only the runnable currently in the field can be removed; before the first setUploadInterval
    // it is null and nothing happens.
    mHandler.removeCallbacks(mUploadIntervalRunnable);
  }

  /**
   * Runnable that reports the upload interval being reached and reposts itself every interval.
   */
  private class UploadIntervalRunnable implements Runnable {
    private long mInterval;

    public UploadIntervalRunnable(long interval) {
      this.mInterval = interval;
    }

    /**
     * Worked with 8000: it reports at 8, 16, 24 s and so on, until cancelUploadInterval removes
     * it.
     */
    @Override public void run() {
      GeotriggerUtils.uploadIntervalReached(Tracker.this);

      mHandler.postDelayed(this, mInterval);
    }
  }

}
