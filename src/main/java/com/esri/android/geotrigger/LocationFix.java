/*
 * Extends Android's Location with device-status fields (battery level, charging state, power
 * source, tracking profile, minimum time and vertical accuracy) and converts a fix three ways. It
 * can become ContentValues for a database row, be rebuilt from a Cursor over such a row, or become
 * a JSON object. The cursor constructor and toContentValues use the same column names, so a stored
 * fix reads back with the same values. The battery fields start at -1 and are filled from a stored
 * row or by populateBatteryState, which must run before toJson if the JSON is to carry real
 * battery data.
 */
package com.esri.android.geotrigger;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;

import com.esri.android.geotrigger.internal.util.GeotriggerUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class LocationFix extends Location {
	@SuppressWarnings("unused")
	private static final String TAG = "LocationFix";

	private int mProfile;
	/**
	 * A value of -1 in the three battery fields means they were never read; toJson turns a -1
	 * state or source into "unknown".
	 */
	private int mBattery = -1;
	private int mBatteryState = -1;
	private int mPowerSource = -1;
	private long mMinTime = 0;
	/**
	 * Stays -1 until a stored row or a caller sets it.
	 */
	private float mVerticalAccuracy = -1;

	public LocationFix(String provider) {
		super(provider);
	}

	public LocationFix(Location location) {
		super(location);
	}

	@SuppressLint("Range")
	public LocationFix(Cursor cursor) {
		// Column names here match the keys in toContentValues. The provider is read first because
		// the superclass constructor needs it; createdOn fills the Location time and
		// horizontalAccuracy fills its accuracy.
		super(cursor.getString(cursor.getColumnIndex("provider")));
		setAltitude(cursor.getDouble(cursor.getColumnIndex("altitude")));
		setBattery(cursor.getInt(cursor.getColumnIndex("battery")));
		setBatteryState(cursor.getInt(cursor.getColumnIndex("batteryState")));
		setBearing(cursor.getFloat(cursor.getColumnIndex("bearing")));
		setTime(cursor.getLong(cursor.getColumnIndex("createdOn")));
		setAccuracy(cursor.getFloat(cursor.getColumnIndex("horizontalAccuracy")));
		setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
		setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
		setMinTime(cursor.getLong(cursor.getColumnIndex("minTime")));
		setPowerSource(cursor.getInt(cursor.getColumnIndex("powerSource")));
		setProfile(cursor.getInt(cursor.getColumnIndex("profile")));
		setSpeed(cursor.getFloat(cursor.getColumnIndex("speed")));
		setVerticalAccuracy(cursor.getFloat(cursor.getColumnIndex("verticalAccuracy")));
	}

	/**
	 * Compares only accuracy, altitude, latitude, longitude and speed, using exact float and
	 * double equality; time, provider, bearing and the battery fields are ignored. A null argument
	 * fails the instanceof test and gives false.
	 */
	public boolean isEqual(Location location) {
		if(this == location) {
			return true;
		}
		if(!(location instanceof Location)) {
			return false;
		}
		return getAccuracy() == location.getAccuracy()
				&& getAltitude() == location.getAltitude()
				&& getLatitude() == location.getLatitude()
				&& getLongitude() == location.getLongitude()
				&& getSpeed() == location.getSpeed();
	}

	public void setProfile(int profile) {
		this.mProfile = profile;
	}

	public int getProfile() {
		return mProfile;
	}

	public void setBattery(int battery) {
		this.mBattery = battery;
	}

	public int getBattery() {
		return mBattery;
	}

	public void setBatteryState(int state) {
		this.mBatteryState = state;
	}

	public int getBatteryState() {
		return mBatteryState;
	}

	public void setPowerSource(int source) {
		this.mPowerSource = source;
	}

	public int getPowerSource() {
		return mPowerSource;
	}

	public void setMinTime(long minTime) {
		this.mMinTime = minTime;
	}

	public long getMinTime() {
		return mMinTime;
	}

	public float getVerticalAccuracy() {
		return mVerticalAccuracy;
	}

	public void setVerticalAccuracy(float verticalAccuracy) {
		this.mVerticalAccuracy = verticalAccuracy;
	}

	public boolean isAccurate() {
		// When Build.PRODUCT is "sdk", every fix counts as accurate. Otherwise the fix needs an
		// accuracy above zero, so a reported accuracy of 0 is rejected.
		if("sdk".equals(Build.PRODUCT)) {
			return true;
		} else {
			return hasAccuracy() && getAccuracy() > 0;
		}
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("altitude", getAltitude());
		values.put("battery", getBattery());
		values.put("batteryState", getBatteryState());
		values.put("bearing", getBearing());
		values.put("createdOn", getTime());
		values.put("horizontalAccuracy", getAccuracy());
		values.put("latitude", getLatitude());
		values.put("longitude", getLongitude());
		values.put("minTime", getMinTime());
		values.put("powerSource", getPowerSource());
		values.put("profile", getProfile());
		values.put("provider", getProvider());
		values.put("speed", getSpeed());
		values.put("verticalAccuracy", getVerticalAccuracy());
		return values;
	}

	public JSONObject toJson() throws JSONException {
		final JSONObject root = new JSONObject();
		try {
			root.put("planet", "earth");
			root.put("timestamp", GeotriggerUtils.formatTimestamp(getTime()));
			root.put("altitude", getAltitude());
			root.put("latitude", getLatitude());
			root.put("longitude", getLongitude());
			root.put("bearing", getBearing());
			// Location speed is in metres per second, so multiplying by 3.6 gives km/h; for
			// example, 10 m/s becomes 36.
			root.put("speed", getSpeed() * 3.6f); // km/h
			root.put("accuracy", getAccuracy());

			final JSONObject properties = new JSONObject();
			// Any status code other than the four below, including the -1 default, stays
			// "unknown".
			String batteryState = "unknown";
			switch(getBatteryState()) {
				case BatteryManager.BATTERY_STATUS_CHARGING:
					batteryState = "charging";
					break;
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					batteryState = "discharging";
					break;
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					batteryState = "not_charging";
					break;
				case BatteryManager.BATTERY_STATUS_FULL:
					batteryState = "full";
					break;
			}
			properties.put("batteryState", batteryState);
			// AC and USB are named and 0 means no charger; any other code, such as -1 when never
			// read, stays "unknown".
			String powerSource = "unknown";
			switch(getPowerSource()) {
				case BatteryManager.BATTERY_PLUGGED_AC:
					powerSource = "ac";
					break;
				case BatteryManager.BATTERY_PLUGGED_USB:
					powerSource = "usb";
					break;
				case 0: // not plugged in
					powerSource = "battery";
					break;
			}
			properties.put("powerSource", powerSource);
			// Integer division truncates: a minTime of 1999 gives 1, and one of 30000 gives 30.
			properties.put("trackingLimit", getMinTime() / 1000);
			properties.put("battery", getBattery());
			properties.put("profile", getProfile());
			properties.put("source", getProvider());

			root.put("properties", properties);
		} catch(JSONException e) {
			// Any failure from a put is replaced by a new exception with a fixed message and
			// without the original cause.
			throw new JSONException("Failed to convert LocationFix to a JSONObject!");
		}
		return root;
	}

	public void populateBatteryState(Context context) {
		// With a null receiver, registerReceiver only returns the last sticky battery broadcast,
		// so nothing stays registered. Missing extras leave -1, and the level is stored raw rather
		// than divided by the battery scale.
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		setBattery(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
		setBatteryState(intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
		setPowerSource(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
	}

}
