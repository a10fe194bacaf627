/*
 * Persists the device's credentials, push-notification settings and a few feature flags as
 * key/value pairs in the application's default SharedPreferences, with every key sharing one
 * string prefix. Every method is static and takes a Context; each call looks up the default
 * preferences again, so nothing is cached in memory. Writes go through private helpers that use a
 * synchronous commit and return its boolean result. saveDevice and loadDevice build on the
 * individual credential getters and setters, with isDeviceSaved deciding whether a stored set of
 * credentials counts as complete. Readers fall back to a fixed default per key when the key is
 * absent.
 */
package com.esri.android.geotrigger.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.esri.android.geotrigger.internal.util.GTLog;

public final class GeotriggerSharedPreferences {

    //**********************************************************************************************
    // SUPER PREFERENCES
    //**********************************************************************************************
    private static final String SUPER = "com.esri.android.geotrigger.util.preference.";
    private static final String TAG = "GeotriggerSharedPreferences";

    //**********************************************************************************************
    // PRIVATE PREFS
    //**********************************************************************************************
    private static final String CLIENT_ID_PREF = SUPER + "CLIENT_ID";
    private static final String DEVICE_ID_PREF = SUPER + "DEVICE_ID";
    private static final String ACCESS_TOKEN_PREF = SUPER + "ACCESS_TOKEN";
    private static final String EXPIRES_AT_PREF = SUPER + "EXPIRES_AT";
    private static final String REFRESH_TOKEN_PREF = SUPER + "REFRESH_TOKEN";
    private static final String TRACKING_PROFILE_PREF = SUPER + "TRACKING_PROFILE";
    private static final String PUSH_NOTIFICATION_HANDLING_ENABLED_PREF =
            SUPER + "PUSH_NOTIFICATION_HANDLING_ENABLED";
    private static final String SHOULD_VIBRATE_PREF = SUPER + "SHOULD_VIBRATE";
    private static final String GCM_SENDER_ID_PREF = SUPER + "GCM_SENDER_ID";
    private static final String PUSH_TOKEN_PREF = SUPER + "PUSH_TOKEN";
    /**
     * Stored as a boolean flag, separate from the token itself, so a caller can tell whether the
     * last push-token update succeeded.
     */
    private static final String PUSH_TOKEN_UPDATE_SUCCESS_PREF = SUPER + "PUSH_TOKEN_UPDATE_SUCCESS";
    private static final String PUSH_ICON = SUPER + "PUSH_ICON";
    private static final String PUSH_SOUND = SUPER + "PUSH_SOUND";
    private static final String ALLOW_LEGACY_TRACKER_FALLBACK = SUPER + "ALLOW_LEGACY_TRACKER_FALLBACK";
    private static final String ENABLE_SSL_CERT_PINNING = SUPER + "ENABLE_SSL_CERT_PINNING";
    private static final String PLAY_SERVICES_ANDROID_ID = SUPER + "ANDROID_ID";

    //**********************************************************************************************
    // METHODS
    //**********************************************************************************************

    public static boolean saveDevice(Context context, PortalDevice device) {
        // loadDevice returns null and logs an error when nothing complete is stored, so the first
        // save of a device also produces that error log.
        if (!device.equals(loadDevice(context))) {
            if (device.hasValidCredentials()) {
                // Each setter commits on its own, so the six writes are not one atomic update, and
                // their return values are ignored. A null or empty client id, device id, token or
                // sender id is rejected by setStringPreference, leaving any older stored value in
                // place.
                setClientId(context, device.getClientId());
                setDeviceId(context, device.getDeviceId());
                setAccessToken(context, device.getAccessToken());
                setExpiresAt(context, device.getExpiresAt());
                setRefreshToken(context, device.getRefreshToken());
                setSenderId(context, device.getSenderId());
                GTLog.logDebug(TAG, "Device saved.");
                GTLog.logDebug(TAG, "\tclient_id: " + device.getClientId());
                GTLog.logDebug(TAG, "\tdevice_id: " + device.getDeviceId());
                // Token values are kept out of the debug log; only the non-secret fields are
                // printed.
                GTLog.logDebug(TAG, "\taccess_token: [REDACTED]");
                GTLog.logDebug(TAG, "\texpires_at: " + device.getExpiresAt());
                GTLog.logDebug(TAG, "\trefresh_token: [REDACTED]");
                GTLog.logDebug(TAG, "\tsender_id: " + device.getSenderId());
                return true;
            } else {
                GTLog.logError(TAG, "Unable to save Device: Device is not valid.");
            }
        } else {
            GTLog.logVerbose(TAG, "Ignoring save request, device is already saved.");
        }
        return false;
    }

    /**
     * Returns null unless isDeviceSaved holds. Expiry and sender id are not part of that check, so
     * a loaded device can carry an expiry of -1 or a null sender id.
     */
    public static PortalDevice loadDevice(Context context) {
        if (isDeviceSaved(context)) {
            return new PortalDevice(getClientId(context), getDeviceId(context), getAccessToken(context),
                    getExpiresAt(context), getRefreshToken(context), getSenderId(context), context);
        } else {
            GTLog.logError(TAG, "Unable to load Device. Device not saved.");
        }
        return null;
    }

    public static boolean setClientId(Context context, String clientId) {
        return setStringPreference(context, CLIENT_ID_PREF, clientId);
    }

    public static String getClientId(Context context) {
        return getStringPreference(context, CLIENT_ID_PREF);
    }

    public static boolean setDeviceId(Context context, String deviceId) {
        return setStringPreference(context, DEVICE_ID_PREF, deviceId);
    }

    public static String getDeviceId(Context context) {

        // Same lookup as getStringPreference: null when the key is absent.
        String deviceId = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            deviceId = prefs.getString(DEVICE_ID_PREF, null);
        }
        return deviceId;
    }

    public static boolean setAccessToken(Context context, String accessToken) {
        return setStringPreference(context, ACCESS_TOKEN_PREF, accessToken);
    }

    public static String getAccessToken(Context context) {

        String accessToken = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            accessToken = prefs.getString(ACCESS_TOKEN_PREF, null);
        }
        return accessToken;
    }

    public static boolean setExpiresAt(Context context, long expiresAt) {
        return setLongPreference(context, EXPIRES_AT_PREF, expiresAt);
    }

    public static long getExpiresAt(Context context) {

        // -1 is returned when no expiry was ever stored. setExpiresAt accepts any long, including
        // zero and negatives, because setLongPreference does no validation.
        long expiresAt = -1L;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            expiresAt = prefs.getLong(EXPIRES_AT_PREF, expiresAt);
        }
        return expiresAt;
    }

    public static boolean setRefreshToken(Context context, String refreshToken) {
        return setStringPreference(context, REFRESH_TOKEN_PREF, refreshToken);
    }

    public static String getRefreshToken(Context context) {

        String refreshToken = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            refreshToken = prefs.getString(REFRESH_TOKEN_PREF, null);
        }
        return refreshToken;
    }

    /**
     * A device counts as saved only when client id, device id, access token and refresh token are
     * all non-empty; expiry and sender id are not checked.
     */
    public static boolean isDeviceSaved(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return ((prefs != null)
                && !TextUtils.isEmpty(getClientId(context))
                && !TextUtils.isEmpty(getDeviceId(context))
                && !TextUtils.isEmpty(getAccessToken(context))
                && !TextUtils.isEmpty(getRefreshToken(context)));
    }

    /**
     * A null or empty profile is rejected and returns false, keeping the previously stored
     * profile.
     */
    public static boolean saveTrackingProfile(Context context, String trackingProfile) {
        return setStringPreference(context, TRACKING_PROFILE_PREF, trackingProfile);
    }

    public static String getTrackingProfile(Context context) {

        String trackingProfile = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            trackingProfile = prefs.getString(TRACKING_PROFILE_PREF, null);
        }
        return trackingProfile;
    }

    public static boolean setSenderId(Context context, String senderId) {
        return setStringPreference(context, GCM_SENDER_ID_PREF, senderId);
    }

    public static String getSenderId(Context context) {
        return getStringPreference(context, GCM_SENDER_ID_PREF);
    }

    public static boolean setPushToken(Context context, String pushToken) {
        return setStringPreference(context, PUSH_TOKEN_PREF, pushToken);
    }

    /**
     * Null when no token is stored or after removePushToken.
     */
    public static String getPushToken(Context context) {

        String pushToken = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            pushToken = prefs.getString(PUSH_TOKEN_PREF, null);
        }
        return pushToken;
    }

    public static boolean setPushTokenUpdateSuccess(Context context, boolean success) {
        return setBooleanPreference(context, PUSH_TOKEN_UPDATE_SUCCESS_PREF, success);
    }

    /**
     * Defaults to false when no update result has been recorded.
     */
    public static boolean getPushTokenUpdateSuccess(Context context) {

        boolean success = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            success = prefs.getBoolean(PUSH_TOKEN_UPDATE_SUCCESS_PREF, success);
        }
        return success;
    }

    /**
     * An explicit remove is needed to clear the token, because setPushToken cannot store an empty
     * value. Returns the commit result, or false when no preferences are available.
     */
    public static boolean removePushToken(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(PUSH_TOKEN_PREF);
            return editor.commit();
        }
        return false;
    }

    public static boolean setPushIcon(Context context, String iconResourceName) {
        return setStringPreference(context, PUSH_ICON, iconResourceName);
    }

    public static String getPushIcon(Context context) {
        return getStringPreference(context, PUSH_ICON);
    }

    /**
     * Null when no sound resource name has been stored.
     */
    public static String getPushSound(Context context) {
        return  getStringPreference(context, PUSH_SOUND);
    }

    public static boolean setPushSound(Context context, String soundResourceName){
        return setStringPreference(context, PUSH_SOUND, soundResourceName);
    }

    public static boolean enablePushNotificationHandling(Context context) {
        return setBooleanPreference(context, PUSH_NOTIFICATION_HANDLING_ENABLED_PREF, true);
    }

    public static boolean disablePushNotificationHandling(Context context) {
        return setBooleanPreference(context, PUSH_NOTIFICATION_HANDLING_ENABLED_PREF, false);
    }

    /**
     * Unlike the other boolean flags here, this one defaults to true, so push handling stays on
     * until disablePushNotificationHandling is called.
     */
    public static boolean isPushNotificationHandlingEnabled(Context context) {

        boolean handlingEnabled = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            handlingEnabled = prefs.getBoolean(PUSH_NOTIFICATION_HANDLING_ENABLED_PREF, handlingEnabled);
        }
        return handlingEnabled;
    }

    /**
     * Only logs warnings and changes no state. A missing sender id and a missing icon are reported
     * separately, so either, both or neither warning can appear.
     */
    public static void validatePushConfig(Context context) {
        if (TextUtils.isEmpty(getSenderId(context))) {
            GTLog.logWarning(TAG, "Missing push account: Push notifications not enabled.");
        }
        if (TextUtils.isEmpty(getPushIcon(context))) {
            GTLog.logWarning(TAG, "Missing push icon: Push notifications have no icon.");
        }
    }

    public static boolean enableVibration(Context context) {
        return setBooleanPreference(context, SHOULD_VIBRATE_PREF, true);
    }

    public static boolean disableVibration(Context context) {
        return setBooleanPreference(context, SHOULD_VIBRATE_PREF, false);
    }

    /**
     * Defaults to false, so vibration stays off until enableVibration has been called.
     */
    public static boolean shouldVibrate(Context context) {

        boolean shouldVibrate = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            shouldVibrate = prefs.getBoolean(SHOULD_VIBRATE_PREF, shouldVibrate);
        }
        return shouldVibrate;
    }

    /**
     * Returns the versionName from the manifest, or an empty string when the package manager is
     * null or the package lookup fails. versionName itself may be null if the manifest declares
     * none.
     */
    public static String getPackageVersionFromManifest(Context context) {

        String version = "";
        PackageManager manager = context.getPackageManager();
        if (manager != null) {
            PackageInfo info = null;
            try {
                info = manager.getPackageInfo(context.getPackageName(), 0);
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                GTLog.logDebug(TAG,
                        "Failed to get application version from AndroidManifest.xml", e);
            }
        }

        return version;
    }

    public static boolean setLegacyTrackerFallbackAllowed(Context context, boolean shouldAllow) {
        return setBooleanPreference(context, ALLOW_LEGACY_TRACKER_FALLBACK, shouldAllow);
    }

    /**
     * False unless explicitly enabled by setLegacyTrackerFallbackAllowed.
     */
    public static boolean isLegacyTrackerFallbackAllowed(Context context) {
        boolean shouldAllow = false;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            shouldAllow = preferences.getBoolean(ALLOW_LEGACY_TRACKER_FALLBACK, false);
        }
        return shouldAllow;
    }

    public static boolean setSslCertPinningEnabled(Context context, boolean shouldEnable) {
        return setBooleanPreference(context, ENABLE_SSL_CERT_PINNING, shouldEnable);
    }

    /**
     * False unless explicitly enabled by setSslCertPinningEnabled.
     */
    public static boolean isSslCertPinningEnabled(Context context) {
        boolean shouldEnable = false;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            shouldEnable = preferences.getBoolean(ENABLE_SSL_CERT_PINNING, false);
        }
        return shouldEnable;
    }

    /**
     * A null or empty id is rejected and returns false, keeping any earlier value.
     */
    public static boolean setAndroidId(Context context, String androidID) {
        return setStringPreference(context, PLAY_SERVICES_ANDROID_ID, androidID);
    }

    public static String getAndroidId(Context context) {

        String androidID = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            androidID = prefs.getString(PLAY_SERVICES_ANDROID_ID, null);
        }
        return androidID;
    }

    /**
     * Returns false without writing when the key or the value is null or empty, so this helper can
     * never clear a stored string. On success it returns the result of the synchronous commit,
     * which is true when the write reached storage.
     */
    private static boolean setStringPreference(Context context, String preference, String value) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null && !TextUtils.isEmpty(preference) && !TextUtils.isEmpty(value)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(preference, value);
            return editor.commit();
        }

        return false;
    }

    /**
     * Unlike the string helper, this one stores any value, including zero and negative numbers.
     */
    private static boolean setLongPreference(Context context, String preference, long value) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(preference, value);
            return editor.commit();
        }

        return false;
    }

    /**
     * Stores either value as given; the only reason it returns false without committing is when no
     * preferences are available.
     */
    private static boolean setBooleanPreference(Context context, String preference, boolean value) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(preference, value);
            return editor.commit();
        }

        return false;
    }

    /**
     * Returns null both when the key is absent and when no preferences are available, so callers
     * cannot tell those two cases apart.
     */
    private static String getStringPreference(Context context, String preference) {

        String prefVal = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            prefVal = prefs.getString(preference, null);
        }
        return prefVal;
    }
}
