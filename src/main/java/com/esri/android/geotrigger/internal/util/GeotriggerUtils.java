package com.esri.android.geotrigger.internal.util;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.esri.android.geotrigger.internal.GeotriggerDatabaseHelper;
import com.esri.android.geotrigger.internal.GeotriggerSharedPreferences;
import com.esri.android.geotrigger.internal.tracking.DefaultTracker;
import com.esri.android.geotrigger.internal.tracking.LegacyTracker;
import com.esri.android.geotrigger.internal.tracking.LocationFix;
import com.esri.android.geotrigger.internal.tracking.Tracker;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains several shared utility methods and constants among the Geotrigger Service
 * and Broadcast Receiver.
 */
public final class GeotriggerUtils {

    private static final String TAG = "GeotriggerUtils";

    /**
     * Tracking Profile "off" means don't track any locations and do no work.
     */
    public static final String TRACKING_PROFILE_OFF = "off";
    /**
     * Tracking Profile "rough".
     */
    public static final String TRACKING_PROFILE_ROUGH = "rough";
    /**
     * Tracking Profile "adaptive" means track and upload locations, adhering to an interval prescribed
     * by the Geotrigger Service response.
     */
    public static final String TRACKING_PROFILE_ADAPTIVE = "adaptive";
    /**
     * Tracking Profile "fine" means track and upload locations as often as Location Providers allow.
     */
    public static final String TRACKING_PROFILE_FINE = "fine";

    /**
     * Action fired as a broadcast when a location update is received using
     * {@link #sendLocationUpdateBroadcast(com.esri.android.geotrigger.internal.tracking.Tracker, android.location.Location, boolean)}
     * and {@link #saveLocationUpdate(com.esri.android.geotrigger.internal.tracking.Tracker, com.esri.android.geotrigger.internal.tracking.LocationFix)}.
     */
    public static final String ACTION_LOCATION_UPDATE_RECEIVED = "com.esri.android.geotrigger.action.LOCATION_UPDATE_RECEIVED";
    /**
     * Action fired by the Tracker when its calculated upload rate has elapsed.
     */
    public static final String ACTION_UPLOAD_INTERVAL_REACHED = "com.esri.android.geotrigger.action.UPLOAD_INTERVAL_REACHED";
    /**
     * Extra added to an appropriately identified Geotrigger Service Intent. Set to <code>true</code>
     * when the location update comes as a result of a request for an on-demand location update. Set
     * to <code>false</code> when the location update comes in as part of the natural cycle of a tracking
     * profile request.
     */
    public static final String EXTRA_IS_ON_DEMAND = "com.esri.android.geotrigger.action.IS_ON_DEMAND";
    /**
     * Extra added to an appropriately identified Geotrigger Service Intent. Contains a {@link com.esri.android.geotrigger.internal.tracking.LocationFix}
     * describing the device state at the time the location update was recorded.
     */
    public static final String EXTRA_LOCATION = "com.esri.android.geotrigger.extra.LOCATION";

    /**
     * The best precision preserving ISO 8601 date formatter.
     */
    public static final String ISO_8601_DATE = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Maximum rate (in milliseconds) that location updates can be uploaded to Geotrigger Service.
     */
    public static final long MAX_UPLOAD_RATE = 8000;
    /**
     * Maximum rate (in milliseconds) that location updates can be uploaded to Geotrigger Service
     * while the Tracking Profile is set to {@value #TRACKING_PROFILE_FINE}.
     */
    public static final long FINE_PROFILE_UPLOAD_RATE = MAX_UPLOAD_RATE;
    /**
     * Maximum rate (in milliseconds) that location updates can be uploaded to Geotrigger Service
     * while the Tracking Profile is set to {@value #TRACKING_PROFILE_ROUGH}.
     */
    public static final long ROUGH_PROFILE_UPLOAD_RATE = 300000;
    /**
     * How long (in milliseconds) until the last location update is considered "stale"?
     */
    public static final long LOCATION_STALENESS_INTERVAL = 60000;
    /**
     * Largest accepted accuracy value for a location recorded previously.
     */
    private static final int MAX_ACCURACY_FOR_OLD_LOCATION = 255;
    /**
     * Maximum number of values to upload to Geotrigger Service in a single request.
     */
    private static final int DEFAULT_MAX_BATCH_SIZE = 1000;
    /**
     * An {@link java.util.concurrent.ExecutorService} for dispatching database-related work off
     * of the main thread.
     */
    public static final ExecutorService THREAD_EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Created lazily by prepDatabaseHelper from the first Context passed in. Every later call
     * reuses it.
     */
    private static GeotriggerDatabaseHelper DATABASE_HELPER;

    private GeotriggerUtils() {}

    /**
     * Returns the appropriate location tracker based on the hardware and Google Play Services availability.
     * @param context to use to get the current Location and listen for location updates
     * @param serviceClass the Service that will handle location updates when using this instance
     * @return the appropriate location tracker for the device at runtime; null without Google Play services
     * when the legacy tracker fallback is not allowed
     * @throws IllegalArgumentException if <code>context</code> is <code>null</code>
     * @throws IllegalArgumentException if the passed class is not an Android Service
     */
    public static Tracker getTracker(final Context context, final Class serviceClass) {
        if (context == null) {
            throw new IllegalArgumentException("Provided Context cannot be null!");
        }
        // serviceClass must be non-null, since isAssignableFrom throws NullPointerException on
        // null.
        if (!Service.class.isAssignableFrom(serviceClass)) {
            throw new IllegalArgumentException("Provided Class object must represent an android.app.Service.");
        }
        Tracker tracker;

        if (GeotriggerUtils.isGooglePlayServicesAvailable(context)) {
            GTLog.logDebug(TAG, "Google Play services is available.");
            // If the DefaultTracker constructor throws, the legacy tracker is used instead.
            try {
                tracker = new DefaultTracker(context, serviceClass);
            } catch (Exception e) {
                GTLog.logWarning(TAG, "Could not start LocationClient. Falling back to legacy location tracker.");
                tracker = new LegacyTracker(context, serviceClass);
            }
        } else if (GeotriggerSharedPreferences.isLegacyTrackerFallbackAllowed(context)) {
            GTLog.logDebug(TAG, "Google Play services is not available. Falling back to legacy location tracker.");
            tracker = new LegacyTracker(context, serviceClass);
        } else {
            GTLog.logWarning(TAG, "Google Play services is not available, and the legacy tracker fallback is not allowed.");
            tracker = null;
        }
        return tracker;
    }

    /**
     * Tests <code>context</code> for the current Google Play services connection status.
     * Ensures the following:
     * <ul>
     * <li>Google Play services is able to decipher a known Google Play services error code</li>
     * <li>Google Play services is installed on the device</li>
     * </ul>
     *
     * @param context Application context
     * @return <code>true</code> if connected to Google Play services, <code>false</code> if not
     */
    public static boolean isGooglePlayServicesAvailable(final Context context) {
        // Play Services is reached only through reflection, so this class loads and runs even when
        // the app does not bundle that library.
        Integer resultCode = null;
        Integer successCode = null;

        Class<?> playServicesUtilClz = null;
        /* Is Google Play Services installed on the device (and, therefore, available as a
        dependency within an application)? */
        try {
            playServicesUtilClz = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
        } catch (ClassNotFoundException e) {
            GTLog.logWarning(TAG, "Google Play Services is not included as a dependency of this application! " +
                      "Without Google Play Services, battery efficiency will suffer.");
            GTLog.logWarning(TAG, "Please follow these instructions to include the Google Play Services SDK in your " +
                    "project: http://developer.android.com/google/play-services/setup.html");
            return false;
        }
        /* Is Google Play Services installed and able to serve connections on the device? */
        if (playServicesUtilClz != null) {
            try {
                // first, get the GooglePlayServicesUtil.isGooglePlayServicesAvailable() method
                Method isPlayServicesAvailableMeth = playServicesUtilClz.getMethod("isGooglePlayServicesAvailable", Context.class);

                // second, get the value of ConnectionResult.SUCCESS
                Class connectionResultClz = Class.forName("com.google.android.gms.common.ConnectionResult");
                // SUCCESS is read reflectively instead of hard-coded, so the comparison uses the
                // value from the library actually present.
                successCode = connectionResultClz.getDeclaredField("SUCCESS").getInt(null);

                // finally, use both the method and field to determine whether the device can
                // serve connections to location services
                resultCode = (Integer) isPlayServicesAvailableMeth.invoke(playServicesUtilClz, context);
            } catch (RuntimeException e) {
                // An unchecked error leaves both codes null, so the method returns false through
                // the final check. Checked reflection errors, such as a missing method or field,
                // return false directly below.
                GTLog.logError(TAG, "Error while trying to access Google Play Services! ", e);
                resultCode = null;
                successCode = null;
            } catch (Exception e) {
                GTLog.logWarning(TAG, "Google Play Services are unavailable on this phone! Without Google Play " +
                        "Services, battery efficiency will suffer.");
                GTLog.logWarning(TAG, "For most devices, Google Play Services can be installed, and you should " +
                        "prompt the user to do so by following the instructions at: http://developer.android" +
                        ".com/google/play-services/setup.html");
                GTLog.logWarning(TAG, "On devices that cannot obtain Google Play Services, this SDK will fall " +
                        "back to using an older, less battery efficient method of obtaining location updates.");
                return false;
            }
        }
        return successCode != null && resultCode != null && successCode.equals(resultCode);
    }

    /**
     * A convenience method for testing the accuracy of an old location in the recent past.
     * @param oldLocation the Location to test
     * @return <code>true</code> if has an accuracy measurement from the past {@value #LOCATION_STALENESS_INTERVAL}
     * milliseconds of <= {@value #MAX_ACCURACY_FOR_OLD_LOCATION}, otherwise <code>false</code>
     */
    public static boolean oldLocationIsAcceptable(final Location oldLocation) {
        final long currentTime = System.currentTimeMillis();
        // Accepts a location only when its accuracy is 255 m or better and its timestamp falls
        // within the last 60 s. Timestamps in the future also pass.
        return oldLocation != null &&
                oldLocation.hasAccuracy() &&
                oldLocation.getAccuracy() <= MAX_ACCURACY_FOR_OLD_LOCATION &&
                oldLocation.getTime() > (currentTime - LOCATION_STALENESS_INTERVAL);
    }

    /**
     * Saves a single LocationFix to the database for later upload to Geotrigger Service.
     * @param tracker to use to get the Context
     * @param fix the LocationFix to save
     * @throws IllegalArgumentException if <code>tracker</code> is <code>null</code>
     */
    public static void saveLocationUpdate(final Tracker tracker, final LocationFix fix) {
        if (tracker == null) {
            throw new IllegalArgumentException("Provided Tracker cannot be null!");
        }
        // The helper is created on the caller's thread so it exists before the task runs.
        prepDatabaseHelper(tracker.getContext());
        // The insert happens later on the executor, so this method returns before the fix is
        // stored.
        THREAD_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = DATABASE_HELPER.getWritableDatabase();
                db.insert("fixes", null, fix.toContentValues());
            }
        });
    }

    /**
     * Retrieves the next queue of {@link com.esri.android.geotrigger.internal.tracking.LocationFix}s
     * intended to be uploaded to Geotrigger Service.
     * @param context with which to get a database reference with which to read
     * @param listener to inform of the results of the query
     * @throws IllegalArgumentException if <code>context</code> is <code>null</code>
     */
    public static void nextUpload(final Context context, final UploadListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Provided Context cannot be null!");
        }
        prepDatabaseHelper(context);

        // With no saved device, nothingToUpload is called on the caller's thread. Otherwise the
        // listener is called from an executor thread.
        if (GeotriggerSharedPreferences.isDeviceSaved(context)) {
            // The last-sent location fix is included as "previous" with each upload.
            THREAD_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    SQLiteDatabase db = DATABASE_HELPER.getWritableDatabase();
                    // The previous fix must be read before clearSentLocationFixes runs, because
                    // that call deletes every row marked sent, including this one.
                    Cursor previousCursor = getLastUploadedLocationFix(db);
                    LocationFix previousFix = null;
                    if (previousCursor.moveToFirst()) {
                        previousFix = new LocationFix(previousCursor);
                    }
                    previousCursor.close();

                    // Clear out previously sent location fixes to make room for the next batch
                    clearSentLocationFixes(context);

                    Cursor locationsCursor = getBatchedLocationFixes(db);
                    // This count covers all unsent fixes, while at most DEFAULT_MAX_BATCH_SIZE of
                    // them go into one batch. With 1500 queued, 1000 are sent and totalQueueSize
                    // is 1500, so the listener can tell more remain.
                    int totalQueueSize = locationsCursor.getCount();
                    GTLog.logDebug(TAG, String.format("Need to send %s batched fixes.", totalQueueSize));
                    if (totalQueueSize > 0) {
                        ArrayList<String> locationIds = new ArrayList<String>();

                        locationIds.ensureCapacity(Math.min(totalQueueSize, DEFAULT_MAX_BATCH_SIZE));
                        JSONArray locationArray = new JSONArray();
                        final int _idColumnIndex = locationsCursor.getColumnIndex("_id");

                        // The cursor is ordered oldest first, so the batch takes the oldest fixes.
                        // Positions 0 to 999 are read, which gives at most 1000 rows.
                        while (locationsCursor.moveToNext() && locationsCursor.getPosition() < DEFAULT_MAX_BATCH_SIZE) {
                            LocationFix fix = new LocationFix(locationsCursor);
                            locationArray.put(fix.toJson());
                            locationIds.add(Integer.toString(locationsCursor.getInt(_idColumnIndex)));
                        }
                        locationsCursor.close();

                        JSONObject previous = null;
                        if (previousFix != null) {
                            previous = previousFix.toJson();
                        }
                        JSONObject locationsJson = new JSONObject();
                        try {
                            locationsJson.put("locations", locationArray);
                            // org.json drops the key when the value is null, so "previous" is left
                            // out when no fix has been sent yet.
                            locationsJson.put("previous", previous);
                        } catch (JSONException e) {
                            GTLog.logError(TAG, "Error creating location/update params.", e);
                        }
                        listener.onUploadReady(locationsJson, locationIds, totalQueueSize);
                    } else {
                        locationsCursor.close();
                        listener.nothingToUpload();
                        GTLog.logDebug(TAG, "No location fixes to upload!");
                    }
                }
            });
        } else {
            listener.nothingToUpload();
            GTLog.logError(TAG, "Service tried to upload queue with null or unregistered device!");
        }
    }

    /**
     * Once a batch of locations has been uploaded to Geotrigger Service, remove them from the
     * phone's local database.
     * @param context Application Context used to initialize the database
     * @param locationIds IDs representing the recently sent locations
     */
    public static void removeLocationFixesFromQueue(final Context context, final ArrayList<String> locationIds) {
        // locationIds must be non-empty, since its last element is read below.
        prepDatabaseHelper(context);
        // Keep the LocationFix that was last uploaded, marked as sent, so it can be
        // used as the previous fix of the next upload.
        THREAD_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = DATABASE_HELPER.getWritableDatabase();
                // The last item in the batched queue should be marked as the mostRecentLocation
                final String previousId = locationIds.get(locationIds.size() - 1);
                db.beginTransaction();
                try {
                    final String whereClause = "_id = ?";
                    // The fix is read before the delete loop, because afterward it no longer
                    // exists.
                    final Cursor previousCursor = db.query(
                            "fixes", null, whereClause, new String[]{previousId}, null, null, null);
                    LocationFix previousFix = null;
                    if (previousCursor.moveToFirst()) {
                        previousFix = new LocationFix(previousCursor);
                    }
                    previousCursor.close();
                    ContentValues previousValues = null;
                    if (previousFix != null) {
                        previousValues = previousFix.toContentValues();
                        previousValues.put("fix_sent", "1");
                    }

                    for (final String id : locationIds) {
                        // If another thread is waiting, this can commit the deletes done so far
                        // and start a new transaction. The work is then not one atomic unit.
                        db.yieldIfContendedSafely();
                        final String[] whereArgs = {id};
                        db.delete("fixes", whereClause, whereArgs);
                    }
                    if (previousValues != null) {
                        // The "provider" column is given as the null-column hack so the insert is
                        // accepted even if the values come out empty.
                        db.insert("fixes", "provider", previousValues);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Sends a broadcast containing a new location update based on the most recent
     * Location provided by the OS. Saves the LocationFix to the local database for
     * future upload if appropriate.
     * @param tracker to use to get the Context that will send the broadcast and the
     * @param location the new location to use in the update
     * @param isOnDemand <code>true</code> if the location update is based on a recent
     *                   on-demand request for a location to be sent to Geotrigger Service.
     *                   <code>false</code> if it results from a typical location update
     * @see #ACTION_LOCATION_UPDATE_RECEIVED
     * @throws IllegalArgumentException if <code>tracker</code> is <code>null</code>
     */
    public static void sendLocationUpdateBroadcast(final Tracker tracker, final Location location, final boolean isOnDemand) {
        if (tracker == null) {
            throw new IllegalArgumentException("Provided Tracker cannot be null!");
        }
        // A null location is ignored without saving or broadcasting anything.
        if (location != null) {
            // fixTimestamp changes the caller's Location object in place.
            final LocationFix fix = new LocationFix(fixTimestamp(location));
            final Context context = tracker.getContext();
            if (context != null) {
                fix.populateBatteryState(context);
                final String profile = tracker.getProfile();
                fix.setTrackingProfile(profile);
                // record the current adaptive interval with the fix
                if (TRACKING_PROFILE_ADAPTIVE.equals(profile)) {
                    // Adaptive fixes store the interval in effect when they were taken, so the
                    // interval can be recovered per fix.
                    fix.setMinTime(tracker.getCurrentAdaptiveInterval());
                }
                // The fix is queued for upload before the broadcast goes out, but the insert runs
                // asynchronously and may finish later.
                saveLocationUpdate(tracker, fix);
                final Bundle bundle = new Bundle();
                bundle.putParcelable(GeotriggerUtils.EXTRA_LOCATION, fix);
                bundle.putBoolean(GeotriggerUtils.EXTRA_IS_ON_DEMAND, isOnDemand);
                sendScopedBroadcast(context, GeotriggerUtils.ACTION_LOCATION_UPDATE_RECEIVED, bundle);
            } else {
                GTLog.logDebug(TAG, String.format("Inaccurate update received from %s provider.", fix.getProvider()));
            }
        }
    }

    /**
     * Send an Intent to the Geotrigger Service letting it know that the upload interval timer
     * has elapsed and new locations are available.
     * @param tracker to get the Context from with which to send the broadcast and the Class
     *                of which to check for the Service Intent
     */
    public static void uploadIntervalReached(final Tracker tracker) {
        // A null tracker throws IllegalArgumentException here.
        Intent intent = getServiceIntent(tracker);
        intent.setAction(ACTION_UPLOAD_INTERVAL_REACHED);
        tracker.startService(intent);
    }

    /**
     * Returns the wrapped a {@link android.content.Intent} targeted toward the Geotrigger Service
     * Class used by the provided {@link com.esri.android.geotrigger.internal.tracking.Tracker}.
     * @param tracker to use to obtain relevant Context and Service Class
     * @return an appropriately-configured Intent targeting the Geotrigger Service
     * @throws IllegalArgumentException if the provided Tracker is <code>null</code>
     */
    private static Intent getServiceIntent(final Tracker tracker) {
        if (tracker == null) {
            throw new IllegalArgumentException("Provided Tracker cannot be null!");
        }
        return new Intent(tracker.getContext(), tracker.getServiceClass());
    }

    /**
     * A convenience method for sending broadcasts scoped to the current package.
     * @param context Application Context
     * @param action the Intent action to broadcast
     */
    public static void sendScopedBroadcast(final Context context, final String action) {
        sendScopedBroadcast(context, action, null);
    }

    /**
     * A convenience method for sending broadcasts scoped to the current package.
     * @param context Application Context
     * @param action the Intent action to broadcast
     * @param extras a Bundle of extras for the Intent to broadcast
     */
    public static void sendScopedBroadcast(final Context context, final String action,
                                           final Bundle extras) {
        final Intent intent = new Intent(action);
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Verifies that a new tracking profile is valid.
     * @param newProfile new tracking profile to set
     * @param oldProfile old tracking profile to switch from
     * @return <code>true</code> if the new profile is a valid profile (one of {@value #TRACKING_PROFILE_OFF},
     * {@value #TRACKING_PROFILE_ROUGH}, {@value #TRACKING_PROFILE_ADAPTIVE}, or {@value #TRACKING_PROFILE_FINE}),
     * <code>false</code> otherwise
     */
    public static boolean canSwitchToProfile(final String newProfile, final String oldProfile) {
        boolean canSwitch = false;
        // Returns true only when the new profile is non-empty, differs from the old one, and is
        // one of the four known profiles. A null old profile is allowed.
        if (!TextUtils.isEmpty(newProfile) && !newProfile.equals(oldProfile)) {
            if (newProfile.equals(TRACKING_PROFILE_OFF) ||
                    newProfile.equals(TRACKING_PROFILE_ROUGH) ||
                    newProfile.equals(TRACKING_PROFILE_ADAPTIVE) ||
                    newProfile.equals(TRACKING_PROFILE_FINE)) {
                canSwitch = true;
            } else if (!newProfile.equals(oldProfile)) {
                GTLog.logWarning(TAG, String.format("Unable to change tracking profile from %s to %s.",
                        oldProfile,
                        newProfile));
            } else {
                GTLog.logVerbose(TAG, "Ignoring request to set tracking profile. Already set to " + newProfile);
            }
        }
        return canSwitch;
    }

    /**
     * Convenience method for initializing the static GeotriggerDatabaseHelper
     * @param context to use to initialize the Helper
     * @see com.esri.android.geotrigger.internal.GeotriggerDatabaseHelper
     */
    private static void prepDatabaseHelper(final Context context) {
        if (DATABASE_HELPER == null) {
            DATABASE_HELPER = new GeotriggerDatabaseHelper(context);
        }
    }

    /**
     * Returns an ISO 8601 formatted date from the provided Long. Will return <code>null</code> if
     * <code>time</code> is <code>null</code>.
     * @param time nullable Long to transform to ISO 8601 date
     * @return ISO 8601 formatted String representing <code>time </code>
     */
    public static String formatTimestamp(final Long time) {
        String timestamp = null;
        if (time != null) {
            timestamp = formatTimestamp(new Date(time));
        }
        return timestamp;
    }

    /**
     * Returns an ISO 8601 formatted date from the provided {@link java.util.Date}. Will return
     * <code>null</code> if <code>date</code> is <code>null</code>.
     * @param date Date to transform to ISO 8601 date
     * @return ISO 8601 formatted String representing <code>date</code>
     */
    public static String formatTimestamp(final Date date) {
        String timestamp = null;
        if (date != null) {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe
            // and this runs on executor threads. Locale.US keeps the digits ASCII. The output uses
            // the device time zone, drops milliseconds, and writes the offset without a colon,
            // such as -0800.
            SimpleDateFormat sdf = new SimpleDateFormat(ISO_8601_DATE, Locale.US);
            timestamp = sdf.format(date);
        }
        return timestamp;
    }

    /**
     * Check to ensure that the timestamp associated with the current location update
     * is within 12 hours of the system clock. If not, set the timestamp to the current
     * system time. Sometimes, devices can report locations with timestamps far in the
     * past or future.
     * @param location to check and possibly update
     * @return the passed location, altered if ncessary
     */
    private static Location fixTimestamp(final Location location) {
        final long now = System.currentTimeMillis();
        final long delta = Math.abs(location.getTime() - now);
        // 1000 * 60 * 60 * 12 = 43,200,000 ms, i.e. 12 hours. The check applies to timestamps both
        // before and after the system clock.
        if (delta > (1000 * 60 * 60 * 12)) {
            GTLog.logInfo(TAG, "Incorrect location timestamp! Falling back to system clock.");
            location.setTime(now);
        }
        return location;
    }

    /**
     * Runs synchronously on the calling thread. nextUpload calls it from an executor thread.
     */
    private static void clearSentLocationFixes(final Context context) {
        prepDatabaseHelper(context);

        final SQLiteDatabase db = DATABASE_HELPER.getWritableDatabase();
        db.beginTransaction();
        try {
            final String whereClause = "fix_sent = ?";
            final String[] whereArgs = {"1"};
            db.delete("fixes", whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Convenience method for obtaining a {@link android.database.Cursor} pointing
     * to the {@link com.esri.android.geotrigger.internal.tracking.LocationFix}
     * that was most recently uploaded to Geotrigger Service.
     * @param db open database handle to read from
     * @return a Cursor loaded with all appropriate data
     */
    private static Cursor getLastUploadedLocationFix(final SQLiteDatabase db) {
        final String selection = "fix_sent = ?";
        final String[] selectionArgs = {"1"};
        // Newest sent row first, with the limit keeping only that one.
        final String orderBy = "timestamp DESC";
        final String limit = "1";
        return db.query(
                "fixes",
                null, selection, selectionArgs, null, null, orderBy, limit);
    }

    /**
     * Convenience method for obtaining a Cursor pointing to a collection of
     * {@link com.esri.android.geotrigger.internal.tracking.LocationFix}es
     * yet to be uploaded (ie. all records marked "fix_sent = 0").
     * @param db open database handle to read from
     * @return a Cursor loaded with all appropriate data
     */
    private static Cursor getBatchedLocationFixes(final SQLiteDatabase db) {
        // All unsent rows, oldest first. No limit is set here; nextUpload caps the batch while
        // reading.
        final String selection = "fix_sent == ?";
        final String[] selectionArgs = {"0"};
        final String orderBy = "timestamp ASC";

        return db.query(
                "fixes",
                null, selection, selectionArgs, null, null, orderBy);
    }

    public static interface UploadListener {
        /**
         * totalQueueSize can exceed locationIds.size() when more fixes are queued than one batch
         * holds.
         */
        public void onUploadReady(JSONObject uploadParams, ArrayList<String> locationIds, int totalQueueSize);
        public void nothingToUpload();
    }
}
