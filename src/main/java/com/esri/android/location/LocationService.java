package com.esri.android.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

/**
 * The service is driven by intents sent to itself: client commands arrive through startService,
 * and location fixes, alarms and timeouts arrive through PendingIntents that target this class.
 * All of them are handled in handleCommand.
 */
public class LocationService extends Service {
	public static final String TAG = "LocationService";
	public final static String ACTION_SET_TRACKING_PROFILE = "com.esri.android.action.SET_TRACKING_PROFILE";
	public final static String EXTRA_TRACKING_PROFILE = "com.esri.android.extra.TRACKING_PROFILE";
	public final static int TRACKING_PROFILE_OFF = 0;
	public final static int TRACKING_PROFILE_ROUGH = 1;
	public final static int TRACKING_PROFILE_ADAPTIVE = 2;
	public final static int TRACKING_PROFILE_FINE = 3;

	/**
	 * Durations in milliseconds, the unit used by LocationManager and AlarmManager.
	 */
	protected final static long ONE_SECOND = 1000L;
	protected final static long ONE_MINUTE = ONE_SECOND * 60;
	protected final static long ONE_HOUR = ONE_MINUTE * 60;

	protected final static String ACTION_REQUEST_ON_DEMAND_LOCATION = "com.esri.android.action.REQUEST_ON_DEMAND_LOCATION";
	private final static String ACTION_ADAPTIVE_ALARM = "com.esri.android.action.ADAPTIVE_ALARM";
	private final static String ACTION_LOCATION_UPDATE = "com.esri.android.action.LOCATION_UPDATE";
	private final static String ACTION_ADAPTIVE_GPS_TIMEOUT = "com.esri.android.action.ADAPTIVE_TIMEOUT";
	private final static String ACTION_ON_DEMAND_UPDATE = "com.esri.android.action.ON_DEMAND_UPDATE";
	private final static String ACTION_ON_DEMAND_GPS_TIMEOUT = "com.esri.android.action.ON_DEMAND_TIMEOUT";

	/**
	 * One minute. Each on demand provider and each adaptive GPS fix gets this long before its
	 * timeout alarm fires.
	 */
	private final static long GPS_TIMEOUT = ONE_MINUTE;
	/**
	 * Non-null while an on demand request is in progress, and names the provider being tried.
	 */
	private String mCurrentOnDemandProvider = null;

	private int mProfile = TRACKING_PROFILE_OFF;
	private LocationManager mLocationManager;
	private PendingIntent mGpsLocationUpdatePI;
	private PendingIntent mNetworkLocationUpdatePI;
	private PendingIntent mPassiveLocationUpdatePI;
	private PendingIntent mOnDemandLocationUpdatePI;
	protected AlarmManager mAlarmManager;
	private PendingIntent mAdaptiveAlarmPI;
	private PendingIntent mOnDemandTimeoutPI;
	private PendingIntent mAdaptiveTimeoutPI;
	private boolean mIsTracking = false;

	public static void init(Context context, int profile) {
		Intent i = new Intent(context, LocationService.class);
		i.setAction(ACTION_SET_TRACKING_PROFILE);
		i.putExtra(EXTRA_TRACKING_PROFILE, profile);
		context.startService(i);
	}

	/**
	 * Ignored by the service while another on demand request is still in progress.
	 */
	public static void requestOnDemandUpdate(Context context) {
		Intent i = new Intent(context, LocationService.class);
		i.setAction(ACTION_REQUEST_ON_DEMAND_LOCATION);
		context.startService(i);
	}

	/**
	 * The current profile and unknown values are rejected by canSwitchToProfile, which only logs a
	 * warning.
	 */
	public static void setTrackingProfile(Context context, int profile) {
		Intent setProfileIntent = new Intent(context, LocationService.class);
		setProfileIntent.setAction(ACTION_SET_TRACKING_PROFILE);
		setProfileIntent.putExtra(EXTRA_TRACKING_PROFILE, profile);
		context.startService(setProfileIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "LocationService onBind");
		// Binding also processes the intent. The returned Binder exposes no service methods.
		handleCommand(intent);
		return new Binder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		handleCommand(intent);
		Log.d(TAG, "LocationService onStartCommand");
		// After a kill, the system restarts the service with a null intent, which handleCommand
		// tolerates. mProfile starts at OFF again because it is not saved.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "LocationService onCreate");
		mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The GPS, network and passive PendingIntents share ACTION_LOCATION_UPDATE, so fixes from
		// any of those providers reach the same branch of handleCommand; their request codes keep
		// them distinct, so removing one registration leaves the others.
		mOnDemandLocationUpdatePI = PendingIntent.getService(this, 0, getServiceIntent(ACTION_ON_DEMAND_UPDATE),
				PendingIntent.FLAG_UPDATE_CURRENT);
		mGpsLocationUpdatePI = PendingIntent.getService(this, 0, getServiceIntent(ACTION_LOCATION_UPDATE),
				PendingIntent.FLAG_UPDATE_CURRENT);
		mNetworkLocationUpdatePI = PendingIntent.getService(this, 1, getServiceIntent(ACTION_LOCATION_UPDATE),
				PendingIntent.FLAG_UPDATE_CURRENT);
		mPassiveLocationUpdatePI = PendingIntent.getService(this, 2, getServiceIntent(ACTION_LOCATION_UPDATE),
				PendingIntent.FLAG_UPDATE_CURRENT);
		mAdaptiveAlarmPI = PendingIntent.getService(this, 0, getServiceIntent(ACTION_ADAPTIVE_ALARM),
				PendingIntent.FLAG_UPDATE_CURRENT);
		mOnDemandTimeoutPI = PendingIntent.getService(this, 0, getServiceIntent(ACTION_ON_DEMAND_GPS_TIMEOUT),
				PendingIntent.FLAG_UPDATE_CURRENT);
		mAdaptiveTimeoutPI = PendingIntent.getService(this, 0, getServiceIntent(ACTION_ADAPTIVE_GPS_TIMEOUT),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	protected Intent getServiceIntent(String action) {
		return new Intent(this, LocationService.class).setAction(action);
	}

	@Override
	public void onDestroy() {
		// Registrations and alarms left in place would start the service again after it is
		// destroyed, so every one is released here.
		PendingIntent[] LocationManagerUpdatePIs = new PendingIntent[] { mGpsLocationUpdatePI,
				mNetworkLocationUpdatePI, mPassiveLocationUpdatePI, mOnDemandLocationUpdatePI };
		for (PendingIntent pi : LocationManagerUpdatePIs) {
			// Failures are ignored so that one failed removal does not skip the rest or the alarm
			// cancellations below.
			try {
				mLocationManager.removeUpdates(pi);
			} catch (Exception e) {
			}
		}
		mAlarmManager.cancel(mAdaptiveAlarmPI);
		mAlarmManager.cancel(mAdaptiveTimeoutPI);
		mAlarmManager.cancel(mOnDemandTimeoutPI);
	}

	protected void handleCommand(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Intents without an action do nothing.
			if (!TextUtils.isEmpty(action)) {
				if (action.equals(ACTION_SET_TRACKING_PROFILE)) {
					int profile = intent.getIntExtra(EXTRA_TRACKING_PROFILE, TRACKING_PROFILE_OFF);
					setProfile(profile);
				} else if (action.equals(ACTION_REQUEST_ON_DEMAND_LOCATION)) {
					// Only one on demand request runs at a time, and GPS is always tried first.
					if (TextUtils.isEmpty(mCurrentOnDemandProvider)) {
						setOnDemandRequest(LocationManager.GPS_PROVIDER);
					}
				} else if (action.equals(ACTION_ON_DEMAND_GPS_TIMEOUT)) {
					Log.d(TAG, "OnDemand timeout reached. Current provider: " + mCurrentOnDemandProvider);
					// The fallback chain is GPS, then network after GPS_TIMEOUT. A second timeout
					// gives up, so one request lasts at most about two minutes.
					if (LocationManager.GPS_PROVIDER.equals(mCurrentOnDemandProvider)) {
						setOnDemandRequest(LocationManager.NETWORK_PROVIDER);
					} else {
						cancelOnDemandRequest();
						Log.i(TAG, "Unable to get an On Demand location." + "GPS and Network locations are both unavailable.");
					}
				} else if (action.equals(ACTION_ON_DEMAND_UPDATE)) {
					// Cancel first, so the pending timeout cannot start a fallback after a fix has
					// arrived and a new request is accepted. This happens even if the location
					// turns out to be null.
					cancelOnDemandRequest();
					Bundle extras = intent.getExtras();
					Location location = (Location) extras.get(LocationManager.KEY_LOCATION_CHANGED);
					if (location != null) {
						Log.d(TAG, String.format("On demand location received with accuracy %s!",
								location.getAccuracy()));
						onLocationUpdate(location, true);
					}
				} else if (action.equals(ACTION_ADAPTIVE_ALARM)) {
					// In the adaptive profile, each alarm requests a single GPS fix, and the
					// timeout below withdraws the request if no fix comes within GPS_TIMEOUT.
					mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mGpsLocationUpdatePI);
					mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + GPS_TIMEOUT,
							mAdaptiveTimeoutPI);
				} else if (action.equals(ACTION_ADAPTIVE_GPS_TIMEOUT)) {
					mLocationManager.removeUpdates(mGpsLocationUpdatePI);
				} else if (action.equals(ACTION_LOCATION_UPDATE)) {
					Bundle extras = intent.getExtras();
					Location location = (Location) extras.get(LocationManager.KEY_LOCATION_CHANGED);
					if (location != null) {
						Log.d(TAG, String.format("Location fix received from %s provider with accuracy %s!",
								location.getProvider(), location.getAccuracy()));
						// Regular fixes from GPS, network or passive providers are all reported as
						// not on demand.
						onLocationUpdate(location, false);
					}
				}
			}
		}
	}

	/**
	 * This method is called to change the current profile. If the current
	 * profile is already <code>newProfile</code>, or <code>newProfile</code>
	 * is not a valid profile, nothing changes and false is returned.
	 * 
	 * @param newProfile
	 *            The profile to switch to.
	 * @return true if the profile is set successfully; false otherwise.
	 */
	protected boolean setProfile(int newProfile) {
		Log.d(TAG, "LocationService setProfile");
		if (canSwitchToProfile(newProfile)) {
			// mProfile must be set before configureForCurrentProfile, which switches on
			// getProfile(). The broadcast comes last, so listeners see the new state.
			int oldProfile = mProfile;
			Log.i(TAG, String.format("Switching from tracking profile %s to %s.", oldProfile, newProfile));
			mProfile = newProfile;
			configureForCurrentProfile();
			onTrackingProfileChange(oldProfile, newProfile);
			return true;
		} else {
			Log.w(TAG, String.format("Unable to switch from TrackingProfile %s to %s.", getProfile(), newProfile));
			return false;
		}
	}

	private void configureForCurrentProfile() {
		// Clear all tracking registrations and the adaptive alarms first, so a profile switch never
		// stacks providers. The on demand request is left alone.
		mAlarmManager.cancel(mAdaptiveAlarmPI);
		mAlarmManager.cancel(mAdaptiveTimeoutPI);
		mLocationManager.removeUpdates(mGpsLocationUpdatePI);
		mLocationManager.removeUpdates(mNetworkLocationUpdatePI);
		mLocationManager.removeUpdates(mPassiveLocationUpdatePI);
		switch (getProfile()) {
		case TRACKING_PROFILE_OFF:
			mIsTracking = false;
			break;
		case TRACKING_PROFILE_ROUGH:
			try {
				// Network fixes at most every 5 minutes or 25 m. Devices without a network
				// provider throw IllegalArgumentException, and tracking then goes on with passive
				// updates only.
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5 * ONE_MINUTE, 25.0f,
						mNetworkLocationUpdatePI);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Cannot find a valid network location provider! This may happen if you're running on an emulator.", e);
			}
			// Passive updates reuse fixes requested by other apps, at most every 90 s or 5 m.
			mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 90 * ONE_SECOND, 5.0f,
					mPassiveLocationUpdatePI);
			mIsTracking = true;
			break;
		case TRACKING_PROFILE_ADAPTIVE:
			// Periodic single GPS fixes from the alarm, plus passive and network updates as in
			// ROUGH but with a 5 m network distance.
			initAdaptiveGpsAlarm();
			mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 90 * ONE_SECOND, 5.0f,
					mPassiveLocationUpdatePI);
			try {
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5 * ONE_MINUTE, 5.0f,
						mNetworkLocationUpdatePI);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Cannot find a valid network location provider! This may happen if you're running on an emulator.", e);
			}
			mIsTracking = true;
			break;
		case TRACKING_PROFILE_FINE:
			// Continuous GPS fixes, at most every 5 s or 5 m.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5 * ONE_SECOND, 5.0f,
					mGpsLocationUpdatePI);
			mIsTracking = true;
			break;
		// Not reached through setProfile, since canSwitchToProfile accepts only the four values
		// above.
		default:
			break;
		}
	}

	/**
	 * Checks the status of the tracking flag
	 * 
	 * @return true if LocationService is tracking the user.
	 */
	protected boolean isTracking() {
		return mIsTracking;
	}

	private void cancelOnDemandRequest() {
		// Clearing the provider lets the next on demand request start.
		mLocationManager.removeUpdates(mOnDemandLocationUpdatePI);
		mAlarmManager.cancel(mOnDemandTimeoutPI);
		mCurrentOnDemandProvider = null;
	}

	private void setOnDemandRequest(String provider) {
		// Set before requesting, so the timeout branch can tell the GPS phase from the network
		// phase. Setting an alarm with the same PendingIntent replaces the earlier one, so the
		// network phase gets a fresh timeout.
		mCurrentOnDemandProvider = provider;
		try {
			mLocationManager.requestSingleUpdate(mCurrentOnDemandProvider, mOnDemandLocationUpdatePI);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Cannot find a valid " + provider + " location provider for an On Demand location.", e);
			cancelOnDemandRequest();
			return;
		}
		mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (GPS_TIMEOUT),
				mOnDemandTimeoutPI);
	}

	/**
	 * Get the current tracking profile.
	 * 
	 * @return This Service's current tracking profile
	 */
	protected int getProfile() {
		return mProfile;
	}

	/**
	 * Determine if the current tracking profile can be switched to another
	 * given profile.
	 * 
	 * @param profile
	 *            The tracking profile to verify.
	 * @return True if the given profile is valid and if that profile can be
	 *         switched to.
	 */
	protected boolean canSwitchToProfile(int profile) {
		boolean canSwitch = false;
		// Rejects the current profile and any value outside 0 to 3.
		if (profile != getProfile()) {
			switch (profile) {
			case TRACKING_PROFILE_OFF:
			case TRACKING_PROFILE_ROUGH:
			case TRACKING_PROFILE_ADAPTIVE:
			case TRACKING_PROFILE_FINE:
				canSwitch = true;
				break;
			default:
				break;
			}
		}
		return canSwitch;
	}

	/**
	 * This method is called as a result of a location update from any
	 * LocationProvider. The subclass is responsible for handling the situation
	 * if it cares about location updates on any level. This is not where UI
	 * updates take place. onLocationUpdate should broadcast the new Location as
	 * an Intent. The BroadcastReceiver in the Activity will consume it and
	 * update the UI
	 * 
	 * @param location
	 *            The latest Location update from LocationManager.
	 * @param isOnDemand
	 *            True if this was an on demand location update, or false if it
	 *            was a 'normal' update.
	 */
	protected void onLocationUpdate(Location location, boolean isOnDemand) {
		Intent updateIntent = new Intent(LocationBroadcastReceiver.ACTION_LOCATION_UPDATE_RECEIVED);
		// setPackage limits delivery to receivers in this app.
		updateIntent.setPackage(getPackageName());
		updateIntent.putExtra(LocationBroadcastReceiver.EXTRA_LOCATION, location);
		updateIntent.putExtra(LocationBroadcastReceiver.EXTRA_IS_ON_DEMAND_UPDATE, isOnDemand);
		sendBroadcast(updateIntent);
	}

	/**
	 * This method is called after a tracking profile change, so that the
	 * Activity can manipulate the UI accordingly. This is not where UI updates
	 * take place. onTrackingProfileChange should broadcast the change as an
	 * Intent. The BroadcastReceiver in the Activity will consume it and update
	 * the UI
	 * 
	 * @param oldProfile
	 *            The previous tracking profile
	 * @param newProfile
	 *            This Service's new tracking profile. This will exactly match
	 *            {@link #getProfile()}.
	 */
	protected void onTrackingProfileChange(int oldProfile, int newProfile) {
		Log.d(TAG, "LocationService onTrackingProfileChange");
		Intent intent = new Intent(LocationBroadcastReceiver.ACTION_TRACKING_PROFILE_CHANGED);
		intent.setPackage(getPackageName());
		intent.putExtra(LocationBroadcastReceiver.EXTRA_OLD_PROFILE, oldProfile);
		intent.putExtra(LocationBroadcastReceiver.EXTRA_NEW_PROFILE, newProfile);
		sendBroadcast(intent);
	}

	// ~ ADAPTIVE GPS
	private void initAdaptiveGpsAlarm() {
		// First GPS fix request comes 3 s from now, then one every 5 minutes.
		mAlarmManager.cancel(mAdaptiveAlarmPI);
		mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ONE_SECOND
				* 3, ONE_MINUTE * 5, mAdaptiveAlarmPI);
	}

	protected void setAdaptiveGpsAlarm(long minTime) {
		// minTime is both the first delay and the interval. For example, 120000 requests a fix 2
		// minutes from now and every 2 minutes after that.
		mAlarmManager.cancel(mAdaptiveAlarmPI);
		mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + minTime,
				minTime, mAdaptiveAlarmPI);
	}
}
