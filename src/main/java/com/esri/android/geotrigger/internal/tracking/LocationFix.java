package com.esri.android.geotrigger.internal.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.esri.android.geotrigger.internal.util.GTLog;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The internal representation of a location update from the Android Platform.
 */
public final class LocationFix extends Location {

  private static final String TAG = "LocationFix";

  /**
   * String value denoting that battery state is charging.
   */
  public static final String BATTERY_STATE_CHARGING = "charging";

  /**
   * String value denoting that battery state is not charging.
   */
  public static final String BATTERY_STATE_DISCHARGING = "discharging";

  /**
   * String value denoting that battery state is unknown or an invalid status
   * has been passed.
   */
  public static final String BATTERY_STATE_UNKNOWN = "unknown";

  /**
   * The highest possible value is for accuracy.
   */
  private static final int MAX_ACCURACY = 255;

  /**
   * The tracking profile in which this location fix was generated.
   */
  private String mTrackingProfile;

  /**
   * The battery level, in a range from 0 to 100.
   */
  private int mBattery = -1;

  /**
   * The battery charge state, one of ["charging", "discharging", "unknown"].
   */
  private String mBatteryState;

  /**
   * This contains future extension attributes which need to be sent back to
   * the API.
   */
  private JSONObject mProperties;

  /**
   * This is the minTime setting that was in effect when this location fix
   * was generated. Every location fix contains its own minTime, because
   * there may be several locations fixes that we send to the API that have
   * a mix of tracking modes.
   */
  private long mMinTime = 0;

  /**
   * The vertical accuracy of this location fix, in meters.
   */
  private float mVerticalAccuracy = -1;

  /**
   * Construct a new LocationFix from a {@link android.location.Location}.
   */
  public LocationFix(final Location location) {
    // Only Location fields are copied. Profile, minTime and properties stay unset, and battery and
    // vertical accuracy stay at -1.
    super(location);
  }

  /**
   * Construct a new LocationFix from a {@link android.database.Cursor} containing
   * values corresponding to those in {@link #toContentValues()}.
   *
   * @param c the cursor from which to obtain the properties of this location fix
   */
  public LocationFix(final Cursor c) {
    // Column names must match the keys written by toContentValues.
    super(c.getString(c.getColumnIndex("provider")));
    setAltitude(c.getDouble(c.getColumnIndex("altitude")));
    setBattery(c.getInt(c.getColumnIndex("battery")));
    setBatteryState(c.getString(c.getColumnIndex("batteryState")));
    setBearing(c.getFloat(c.getColumnIndex("bearing")));
    setTime(c.getLong(c.getColumnIndex("timestamp")));
    setAccuracy(c.getFloat(c.getColumnIndex("accuracy")));
    setLatitude(c.getDouble(c.getColumnIndex("latitude")));
    setLongitude(c.getDouble(c.getColumnIndex("longitude")));
    setMinTime(c.getLong(c.getColumnIndex("minTime")));
    setTrackingProfile(c.getString(c.getColumnIndex("trackingProfile")));
    setSpeed(c.getFloat(c.getColumnIndex("speed")));
    setVerticalAccuracy(c.getFloat(c.getColumnIndex("verticalAccuracy")));

    // Only properties parsing is guarded. Malformed JSON is logged and leaves properties null,
    // while the other columns still load.
    try {
      final String properties = c.getString(c.getColumnIndex("properties"));
      // A null or empty column means the fix has no properties.
      if (!TextUtils.isEmpty(properties)) {
        setProperties(new JSONObject(properties));
      }
    } catch (Exception e) {
      GTLog.logError(TAG, "Unable to retrieve location fix properties from database.", e);
    }
  }

  /**
   * Set the name of the tracking profile which generated this fix.
   *
   * @param trackingProfile the name of a tracking profile
   */
  public void setTrackingProfile(final String trackingProfile) { mTrackingProfile = trackingProfile; }

  /**
   * Returns the tracking profile in which this location fix was generated.
   *
   * @return a string label for the tracking profile
   */
  public String getTrackingProfile() {
    return mTrackingProfile;
  }

  /**
   * Sets the battery level of the device
   *
   * @param battery a value between 0-100 or -1 if this was not set
   */
  public void setBattery(final int battery) {
    mBattery = battery;
  }

  /**
   * Returns the device battery level from 0 to 100.
   *
   * @return the current battery level; or -1 if this has not been set
   */
  public int getBattery() { return mBattery; }

  /**
   * Sets the battery charge status.
   *
   * @param state one of 'charging', 'discharging', or 'unknown'
   */
  public void setBatteryState(final String state) {
    mBatteryState = state;
  }

  /**
   * Returns the battery charge status.
   *
   * @return one of 'charging', 'discharging', or 'unknown'
   */
  public String getBatteryState() { return mBatteryState; }

  /**
   * Sets the minimum time interval that has been requested for location
   * updates from {@link android.location.LocationManager}.
   *
   * @param minTime the min time (in milliseconds) between requests for location updates
   */
  public void setMinTime(final long minTime) {
    mMinTime = minTime;
  }

  /**
   * Returns the minimum time interval that has been requested for location
   * updates from {@link android.location.LocationManager}.
   *
   * @return the min time (in milliseconds) between requests for location updates
   */
  public long getMinTime() { return mMinTime; }

  /**
   * Returns the vertical accuracy of the location fix in meters.
   * Note that the horizontal accuracy is {@link android.location.Location#getAccuracy()}
   *
   * @return return the accuracy in meters
   */
  public float getVerticalAccuracy() {
    return mVerticalAccuracy;
  }

  /**
   * Sets the vertical accuracy in meters
   *
   * @param accuracy the vertical accuracy in meters
   */
  public void setVerticalAccuracy(final float accuracy) {
    mVerticalAccuracy = accuracy;
  }

  /**
   * Returns a {@link android.content.ContentValues} based on the properties of this LocationFix.
   * This is used to persist a location fix to our internal database.
   *
   * @return key/value pairs that correspond to the columns of the location
   * updates table
   */
  public ContentValues toContentValues() {
    // These keys are the table's column names and must stay in step with the Cursor constructor.
    // Properties are left out when null, so that column reads back as null.
    final ContentValues values = new ContentValues();
    values.put("altitude", getAltitude());
    values.put("battery", getBattery());
    values.put("batteryState", getBatteryState());
    values.put("bearing", getBearing());
    values.put("timestamp", getTime());
    values.put("accuracy", getAccuracy());
    values.put("latitude", getLatitude());
    values.put("longitude", getLongitude());
    values.put("minTime", getMinTime());
    values.put("trackingProfile", getTrackingProfile());
    values.put("provider", getProvider());
    values.put("speed", getSpeed());
    values.put("verticalAccuracy", getVerticalAccuracy());
    if (mProperties != null) {
      values.put("properties", getProperties().toString());
    }
    return values;
  }

  /**
   * Returns a JSON representation of this location fix to send to the API.
   * This method will always populate 'timestamp'.
   *
   * @return the JSON representation of this location fix.
   */
  public JSONObject toJson() {
    // minTime, provider and verticalAccuracy are stored but not sent.
    final JSONObject json = new JSONObject();
    try {
      json.put("timestamp", GeotriggerUtils.formatTimestamp(getTime()));

      json.put("altitude", getAltitude());
      json.put("latitude", getLatitude());
      json.put("longitude", getLongitude());
      json.put("bearing", getBearing());
      json.put("trackingProfile", getTrackingProfile());
      // Worked: 10 m/s is sent as 36.0 km/h.
      json.put("speed", getSpeed() * 3.6F); // Location.getSpeed() provides speed in m/s, convert to km/h
      json.put("accuracy", getAccuracy());
      json.put("batteryState", getBatteryState());
      json.put("battery", getBattery());
      if (mProperties != null) {
        json.put("properties", getProperties());
      }
    } catch (JSONException e) {
      // A put that throws, for example on a NaN or infinite double, stops filling, and the partly
      // filled object is still returned.
      GTLog.logError(TAG, "Failed to convert LocationFix to a JSONObject!", e);
    }
    return json;
  }

  /**
   * Populate battery state information.
   *  @param context The application Context obtained from the Service
   * derivate this method was called from.
   */
  public void populateBatteryState(final Context context) {
    // ACTION_BATTERY_CHANGED is sticky, so a null receiver just returns the last broadcast without
    // staying registered.
    Intent intent = context.registerReceiver
        (null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    // The raw EXTRA_LEVEL is stored without dividing by EXTRA_SCALE, with -1 when the extra is
    // absent.
    setBattery(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
    setBatteryState(intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
  }

  /**
   * Sets the extended properties that should be followed to the API. These is an unstructured
   * JSONObject.
   *
   * @param properties the contents of the JSON properties object.
   */
  public void setProperties(final JSONObject properties) {
    mProperties = properties;
  }

  /**
   * Returns the extended properties of this LocationFix.
   *
   * @return the contents of the JSON properties object.
   */
  public JSONObject getProperties() {
    return mProperties;
  }

  /**
   * Helper method to convert the {@link android.os.BatteryManager} state
   * to a string.
   */
  private void setBatteryState(final int state) {
    // FULL counts as charging. Every other status, including NOT_CHARGING and the -1 for a missing
    // extra, becomes unknown.
    switch (state) {
      case BatteryManager.BATTERY_STATUS_CHARGING:
      case BatteryManager.BATTERY_STATUS_FULL:
        mBatteryState = BATTERY_STATE_CHARGING;
        break;
      case BatteryManager.BATTERY_STATUS_DISCHARGING:
        mBatteryState = BATTERY_STATE_DISCHARGING;
        break;
      default:
        mBatteryState = BATTERY_STATE_UNKNOWN;
    }
  }
}
