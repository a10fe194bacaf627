package com.esri.android.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.util.Log;

/**
 * This BroadcastReceiver provides a convenient way to handle intents broadcast
 * by {@link LocationService}. This class extends BroadcastReceiver and
 * simplifies handling incoming intents regarding the tracking profile and
 * location updates broadcast by LocationService. If you extend this class, you
 * can override the onTrackingProfileChange() and/or onLocationUpdate()
 * function.
 */
public class LocationBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Log tag used when the receiving context implements neither listener interface.
	 */
	private final static String TAG = "LocationBroadcastReceiver";

	/** Tracking Profile Change Intents */
	public final static String ACTION_TRACKING_PROFILE_CHANGED = "com.esri.android.action.TRACKING_PROFILE_CHANGED";
	/**
	 * Profile extras carry LocationService.TRACKING_PROFILE_* ints from 0 to 3, so the -1 read for
	 * a missing extra never matches a real profile.
	 */
	public final static String EXTRA_NEW_PROFILE = "com.esri.android.extra.NEW_PROFILE";
	public final static String EXTRA_OLD_PROFILE = "com.esri.android.extra.OLD_PROFILE";

	/** Location Changed Intents */
	public final static String ACTION_LOCATION_UPDATE_RECEIVED = "com.esri.android.action.LOCATION_UPDATE_RECEIVED";
	/**
	 * Holds a parcelable Location; onReceive passes null on if the extra is absent.
	 */
	public final static String EXTRA_LOCATION = "com.esri.android.extra.LOCATION";
	public final static String EXTRA_IS_ON_DEMAND_UPDATE = "com.esri.android.action.IS_ON_DEMAND";

	/**
	 * This is a convenience method to get an IntentFilter instance with the
	 * default actions. It can be used as a starting point for your
	 * broadcast receivers.
	 * 
	 * @return A good IntentFilter to use with LocationBroadcastReceiver.
	 */
	public static IntentFilter getDefaultIntentFilter() {
		// Lists both actions, so one receiver registered with this filter can deliver both
		// callbacks.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_TRACKING_PROFILE_CHANGED);
		filter.addAction(ACTION_LOCATION_UPDATE_RECEIVED);
		return filter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Actions other than the two below are ignored without logging.
		String action = intent.getAction();
		if (ACTION_TRACKING_PROFILE_CHANGED.equals(action)) {
			// -1 marks a missing extra; onTrackingProfileChange drops the call if either value is
			// -1.
			int oldProfile = intent.getIntExtra(EXTRA_OLD_PROFILE, -1);
			int newProfile = intent.getIntExtra(EXTRA_NEW_PROFILE, -1);
			onTrackingProfileChange(context, oldProfile, newProfile);
		} else if (ACTION_LOCATION_UPDATE_RECEIVED.equals(action)) {
			// May be null; nothing checks it here, so listeners must accept a null location.
			Location location = intent.getParcelableExtra(EXTRA_LOCATION);
			// A missing flag is read as a regular update rather than an on demand one.
			boolean isOnDemand = intent.getBooleanExtra(EXTRA_IS_ON_DEMAND_UPDATE, false);
			onLocationUpdate(context, location, isOnDemand);
		}
	}

	/**
	 * This method is called when a tracking profile change Intent is received
	 * by the broadcast receiver. If you extend LocationBroadcastReceiver, you
	 * should override this method to handle the tracking profile change. If
	 * your broadcast receiver is registered with what is provided by
	 * getDefaultIntentFilter(), it will receive the intent under normal
	 * conditions.
	 * 
	 * It's important to note that after the tracking profile has been changed,
	 * the LocationBroadcastReceiver object that was used to receive the OS
	 * broadcast intent may be garbage collected by the system. However, if the
	 * receiving Context implements the {@link TrackingProfileChangeListener},
	 * it receives the
	 * {@link TrackingProfileChangeListener#onTrackingProfileChange(int, int)}
	 * call. Invalid profiles (-1) are ignored.
	 * 
	 * @param oldProfile
	 *            The profile which LocationService just switched from.
	 * @param newProfile
	 *            The new tracking profile which LocationService is now using.
	 */
	protected void onTrackingProfileChange(Context context, int oldProfile, int newProfile) {
		// Both values must be present, so an intent with only one of the extras reaches no
		// listener.
		if (oldProfile != -1 && newProfile != -1) {
			try {
				// Dispatch works by casting the context, so only a context that implements the
				// interface gets the call.
				TrackingProfileChangeListener profileChangeListener = (TrackingProfileChangeListener) context;
				profileChangeListener.onTrackingProfileChange(oldProfile, newProfile);
			} catch (ClassCastException cce) {
				// Reached when the context does not implement the listener, and also when the
				// listener's own code throws ClassCastException; either way the event is only
				// logged.
				Log.d(TAG, "Intent Received: Tracking profile changed.");
			}
		}
	}

	/**
	 * This method is called when a location update Intent is received from
	 * LocationService. If you extend LocationBroadcastReceiver, you should
	 * override this method to handle the location update. If your broadcast
	 * receiver is registered with what is provided by
	 * {@link #getDefaultIntentFilter()}, it will receive the intent under
	 * normal conditions.
	 * 
	 * It's important to note that after the location update has been received,
	 * the LocationBroadcastReceiver object that was used to receive the OS
	 * broadcast intent may be garbage collected by the system. However, if the
	 * receiving Context implements the {@link LocationUpdateListener}, it
	 * receives the
	 * {@link LocationUpdateListener#onLocationUpdate(Location, boolean)} call.
	 * 
	 * @param location
	 *            The location received broadcast by LocationService.
	 * @param isOnDemand
	 *            True if the location update was due to an on demand request.
	 */
	protected void onLocationUpdate(Context context, Location location, boolean isOnDemand) {
		try {
			// Same cast-based dispatch as for profile changes, but with no filtering, so a null
			// location is forwarded as is.
			LocationUpdateListener locationListener = (LocationUpdateListener) context;
			locationListener.onLocationUpdate(location, isOnDemand);
		} catch (ClassCastException cce) {
			Log.d(TAG, "Intent Received: Location changed.");
		}
	}

	/**
	 * LocationUpdateListener is an interface which can be implemented by an
	 * Activity in order to capture a location update callback. Note: In order
	 * for the Activity to capture the callback, a LocationBroadcastReceiver
	 * must be registered with the Activity and listening for the
	 * ACTION_LOCATION_UPDATE_RECEIVED intent, e.g. by passing it together with
	 * {@link LocationBroadcastReceiver#getDefaultIntentFilter()} to the
	 * Activity's registerReceiver(), and calling unregisterReceiver() when
	 * done, preferably in the Activity's onResume and onPause methods.
	 */
	public interface LocationUpdateListener {
		/**
		 * This method will be called by LocationBroadcastReceiver when a new
		 * Location is available. It will only be called if your Activity has
		 * registered a LocationBroadcastReceiver to listen for this callback
		 * (see above).
		 * 
		 * @param location
		 *            The latest location broadcast by LocationService.
		 * @param isOnDemand
		 *            True if the location update was due to an on demand
		 *            request, or false if it was at 'normal' interval.
		 */
		public void onLocationUpdate(Location location, boolean isOnDemand);
	}

	/**
	 * TrackingProfileChangeListener is an interface which can be implemented
	 * by an Activity in order to capture a tracking profile change callback.
	 * Note: In order for the Activity to capture the callback, a
	 * LocationBroadcastReceiver must be registered with the Activity and
	 * listening for the ACTION_TRACKING_PROFILE_CHANGED intent, e.g. by passing
	 * it together with
	 * {@link LocationBroadcastReceiver#getDefaultIntentFilter()} to the
	 * Activity's registerReceiver(), and calling unregisterReceiver() when
	 * done, preferably in the Activity's onResume and onPause methods.
	 */
	public interface TrackingProfileChangeListener {
		/**
		 * This method will be called by LocationBroadcastReceiver when the
		 * tracking profile has changed. It will only be called if your
		 * Activity has registered a LocationBroadcastReceiver to listen for
		 * this callback (see above).
		 * 
		 * @param oldProfile
		 *            The tracking profile which LocationService switched from.
		 * @param newProfile
		 *            The new profile which Location Service is using now.
		 */
		public void onTrackingProfileChange(int oldProfile, int newProfile);
	}
}
