package com.esri.android.geotrigger.internal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.esri.android.geotrigger.internal.util.AgoApiClient;
import com.esri.android.geotrigger.internal.util.GTLog;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;
import com.esri.android.geotrigger.internal.util.JsonRequestListener;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.StatusLine;
import org.json.JSONObject;

/**
 * <p>
 * Represents a Geotrigger Service capable device with a specific client ID.
 * 
 */
public final class PortalDevice {

    /**
     * Broadcast intent sent when a device ID has been assigned to this app; authentication with AGO was successful; and credentials have been saved.
     */
    public static final String ACTION_DEVICE_READY = "com.esri.android.geotrigger.action.DEVICE_READY";

    /**
     * Broadcast intent sent when registering a device with ArcGIS Online fails.
     */
    public static final String ACTION_DEVICE_REGISTER_FAIL = "com.esri.android.geotrigger.action.DEVICE_REGISTER_FAIL";

    /**
     * Broadcast intent sent when a push token has been sent to ArcGIS Online.
     */

    public static final String ACTION_PUSH_TOKEN_REGISTERED = "com.esri.android.geotrigger.action.PUSH_TOKEN_REGISTERED";

    /**
     * Broadcast intent sent when sending a push token to ArcGIS Online fails.
     */
    public static final String ACTION_PUSH_TOKEN_REGISTER_FAIL = "com.esri.android.geotrigger.action.PUSH_TOKEN_REGISTER_FAIL";

    /**
     * Action of the intent used to request a GCM registration ID.
     */
    public static final String ACTION_C2DM_REGISTER = "com.google.android.c2dm.intent.REGISTER";

    /**
     * Key in the Intent Bundle containing a PendingIntent identifying the application.
     * Used when sending C2DM intent.
     */
    public static final String EXTRA_APP = "app";

    /**
     * Key in the Intent Bundle containing the sender ID.
     * Used when sending C2DM intent.
     */
    public static final String EXTRA_SENDER = "sender";

    /**
     * Key in the broadcast Bundle containing the push token.
     */
    public static final String EXTRA_PUSH_TOKEN = "push_token";

    private static final String TAG = "PortalDevice";

    /**
     * The number of milliseconds to pad when determining if the access token has expired. Authentication with AGO will start this many milliseconds before it actually expires.
     */
    private static final long TOKEN_EXPIRY_BUFFER = 60 * 1000;

    /** The maximum number of times to attempt to upload a GCM token to AGO. */
    private static final int MAX_PUSH_TOKEN_UPDATE_ATTEMPTS = 10;

    /** The GCM sender ID used for push token registration. */
    private String mSenderId;

    /** The ID of the AGO application using Geotrigger. */
    private String mClientId;

    /** The ID of this device as assigned by AGO. */
    private String mDeviceId;

    /** The OAuth access token. */
    private String mAccessToken;

    /** The date/time when the access token expires. */
    private long mExpiresAt;

    /** The OAuth refresh_token. */
    private String mRefreshToken;

    private Context mContext;

    private Handler mHandler;

    /**
     * <p>
     * The PortalDevice class represents a Geotrigger Service capable device and manages registration with ArcGIS Online.
     * 
     * @param clientId
     *        The ID of the AGO application using Geotrigger.
     * @param senderId
     *        The GCM sender ID.
     * @param context
     *        an instance of a {@linkplain Context}
     */
    public PortalDevice(String clientId, String senderId, Context context) {
        mContext = context;
        // Delayed retries run on the main looper and then hand the network work back to the
        // executor.
        mHandler = new Handler(mContext.getMainLooper());
        mClientId = clientId;
        mSenderId = senderId;
        // Registration starts at once and runs asynchronously. The credential fields stay unset
        // until it succeeds.
        registerDevice();
    }

    /**
     * Restores a device from saved credentials without contacting ArcGIS Online.
     */
    public PortalDevice(String clientId, String deviceId, String accessToken, long expiresAt, String refreshToken, String senderId, Context ctx) {
        mContext = ctx;
        mHandler = new Handler(mContext.getMainLooper());
        mClientId = clientId;
        mDeviceId = deviceId;
        mAccessToken = accessToken;
        mExpiresAt = expiresAt;
        mRefreshToken = refreshToken;
        mSenderId = senderId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PortalDevice)) {
            return false;
        }

        PortalDevice p = (PortalDevice) o;
        // All six fields take part here. hashCode uses the same set, so equal devices hash alike.
        return TextUtils.equals(p.getClientId(), mClientId)
                && TextUtils.equals(p.getSenderId(), mSenderId)
                && TextUtils.equals(p.getDeviceId(), mDeviceId)
                && TextUtils.equals(p.getAccessToken(), mAccessToken)
                && p.getExpiresAt() == mExpiresAt
                && TextUtils.equals(p.getRefreshToken(), mRefreshToken);
    }

    @Override
    public int hashCode() {
        int result = 17;

        result = 31 * result + (mClientId == null ? 0 : mClientId.hashCode());
        result = 31 * result + (mSenderId == null ? 0 : mSenderId.hashCode());
        result = 31 * result + (mDeviceId == null ? 0 : mDeviceId.hashCode());
        result = 31 * result + (mAccessToken == null ? 0 : mAccessToken.hashCode());
        result = 31 * result + Long.valueOf(mExpiresAt).hashCode();
        result = 31 * result + (mRefreshToken == null ? 0 : mRefreshToken.hashCode());

        return result;
    }

    /**
     * Registers the device with ArcGIS Online, retrying on failure.
     */
    protected void registerDevice() {
        // The first attempt is numbered 1, which sets the first retry delay to 0.5 seconds.
        registerDevice(1);
    }

    private void registerDevice(final int attempts) {
        GeotriggerUtils.THREAD_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                // Allow the refresh_token to never expire.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("expiration", "-1");

                AgoApiClient.agoPost(mContext, mClientId, "sharing/oauth2/registerDevice", params,
                        new JsonRequestListener() {

                            @Override
                            public void onSuccess(JSONObject json) {
                                // The response must contain both the device and deviceToken
                                // objects, since optJSONObject returns null for a missing key and
                                // the next lines dereference both.
                                JSONObject device = json.optJSONObject("device");
                                JSONObject deviceToken = json.optJSONObject("deviceToken");

                                String deviceId = device.optString("deviceId");
                                String accessToken = deviceToken.optString("access_token");
                                // Expiry is stored 60 seconds early. For example, expires_in 7200
                                // gives now + 7,200,000 - 60,000 = now + 7,140,000 ms. A missing
                                // expires_in reads as 0, which puts the expiry 60 seconds in the
                                // past.
                                long expiresAt = System.currentTimeMillis()
                                        + ((1000 * deviceToken.optInt("expires_in")) - PortalDevice.TOKEN_EXPIRY_BUFFER);
                                String refreshToken = deviceToken.optString("refresh_token");

                                // Credentials are stored and persisted before the ready broadcast,
                                // so receivers can read them.
                                setCredentials(mClientId, deviceId, accessToken, expiresAt, refreshToken, mSenderId);

                                // Send this broadcast even if there is no senderId to indicate that
                                // the device has completed registration.
                                sendDeviceReadyBroadcast();

                                if (!TextUtils.isEmpty(mSenderId)) {
                                    registerForPushToken(mSenderId);
                                } else {
                                    GTLog.w(TAG, "Could not register this device for GCM notifications. Missing GCM sender ID.");
                                }
                            }

                            @Override
                            public void onError(JSONObject json, StatusLine status) {
                                // The failure broadcast fires on every failed attempt, so
                                // receivers may see it many times before a success.
                                sendFailureIntent();

                                GTLog.e(TAG, "Failed to register device! " + status.getReasonPhrase());
                                // Retry waits (2^attempts - 1) / 2 seconds: 0.5 s after attempt 1,
                                // 1.5 s after attempt 2, 3.5 s after attempt 3. Registration has
                                // no attempt limit and keeps retrying until it succeeds.
                                retry();
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                sendFailureIntent();

                                GTLog.e(TAG, "Failed to register device!", error);
                                retry();
                            }

                            /**
                             * Retries registering the device with an exponentially increasing wait time.
                             */
                            private void retry() {
                                // Determine how long to wait by evaluating the sum of a geometric series.
                                double backoff = (Math.pow(2, attempts) - 1) / 2.0;

                                // Schedule another attempt.
                                mHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        registerDevice(attempts + 1);
                                    }
                                }, Math.round(backoff * 1000));
                            }

                            private void sendFailureIntent() {
                                // Send this broadcast to indicate that device registration has failed.
                                GeotriggerUtils.sendScopedBroadcast(mContext, PortalDevice.ACTION_DEVICE_REGISTER_FAIL);
                            }
                        });
            }
        });
    }

    /**
     * Saves the GCM registration ID and sends it to ArcGIS Online unless it has already been sent.
     * 
     * @param pushToken
     *        a GCM registration ID
     */
    public void updatePushToken(String pushToken) {
        // Attempt numbering starts at 1, which counts toward the MAX_PUSH_TOKEN_UPDATE_ATTEMPTS
        // limit.
        updatePushToken(pushToken, 1);
    }

    private void updatePushToken(final String pushToken, final int attempts) {
        final String savedToken = GeotriggerSharedPreferences.getPushToken(mContext);
        final boolean alreadySaved = pushToken != null && pushToken.equals(savedToken);
        // Skips only when the last upload succeeded and the token is unchanged. A null token never
        // counts as saved, so it is always processed.
        final boolean alreadyDone = GeotriggerSharedPreferences.getPushTokenUpdateSuccess(mContext) && alreadySaved;

        if (alreadyDone) {
            GTLog.v(TAG, "Not updating GCM Registration ID. ID already sent to AGO.");
            return;
        }

        // Set update status to false to track error conditions.
        GeotriggerSharedPreferences.setPushTokenUpdateSuccess(mContext, false);

        // Save the current push token offline in case it needs to be sent again
        // without the broadcast.
        if (!alreadySaved) {
            // A changed or first token is stored before the network checks, so it survives a
            // deferred or failed upload.
            GeotriggerSharedPreferences.setPushToken(mContext, pushToken);
        }

        // By this point the token is stored and the success flag is false, so a later call, after
        // registration completes, will send it.
        if (!isRegistered() || TextUtils.isEmpty(mAccessToken)) {
            GTLog.w(TAG, "Unable to send GCM Registration ID to ArcGIS Online. Device has not completed registration.");
            return;
        }

        if (TextUtils.isEmpty(mClientId) && TextUtils.isEmpty(mDeviceId)) {
            GTLog.w(TAG, "Unable to send GCM Registration ID to ArcGIS Online. Missing client ID or device ID. Please verify your client ID and make sure that the device ready event is being fired.");
            return;
        }

        final HashMap<String, String> fields = new HashMap<String, String>();
        // The access token is sent as a form field and read when this call is made, not when the
        // request runs.
        fields.put("token", mAccessToken);
        fields.put("gcmRegistrationId", pushToken);

        // The path contains both IDs, so each must be non-empty to address this device.
        final String path = String.format("sharing/oauth2/apps/%s/devices/%s/update", mClientId, mDeviceId);

        GeotriggerUtils.THREAD_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                AgoApiClient.agoPost(mContext, mClientId, path, fields, new JsonRequestListener() {

                    @Override
                    public void onSuccess(JSONObject json) {
                        GTLog.d(TAG, "Successfully sent the current GCM token to the server.");

                        // Set update token success to true to track error conditions.
                        GeotriggerSharedPreferences.setPushTokenUpdateSuccess(mContext, true);

                        sendIntent(PortalDevice.ACTION_PUSH_TOKEN_REGISTERED);
                    }

                    @Override
                    public void onError(JSONObject json, StatusLine status) {
                        GTLog.e(TAG, "Failed to send the current GCM token to the server! " + status.getReasonPhrase());

                        // 498: invalid or expired token; refresh it and send the push token again.
                        if (status.getStatusCode() == 498) {
                            final JsonRequestListener originalListener = this;
                            // Keeps a reference to the outer listener so refresh failures can be
                            // reported through it.
                            refreshAccessToken(new JsonRequestListener() {

                                @Override
                                public void onSuccess(JSONObject json) {
                                    // The retry rebuilds the request fields, so the refreshed
                                    // access token is sent. A 498 counts toward the retry limit.
                                    retry();
                                }

                                @Override
                                public void onError(JSONObject json, StatusLine status) {
                                    originalListener.onError(json, status);
                                }

                                @Override
                                public void onFailure(Throwable error) {
                                    // Refresh failures reach the outer onFailure, which broadcasts
                                    // the failure and retries with the current attempt count.
                                    originalListener.onFailure(error);
                                }
                            });
                        } else {
                            // Non-498 errors broadcast the failure and then back off.
                            sendIntent(PortalDevice.ACTION_PUSH_TOKEN_REGISTER_FAIL);

                            retry();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        GTLog.e(TAG, "Failed to send the current GCM token to the server!", error);

                        sendIntent(PortalDevice.ACTION_PUSH_TOKEN_REGISTER_FAIL);

                        retry();
                    }

                    /**
                     * Retries uploading the pushToken token to AGO after an exponentially increasing interval. The maximum number of attempts is pre-determined.
                     */
                    private void retry() {
                        // Determine how long to wait by evaluating the sum of a geometric series.
                        double backoff = (Math.pow(2, attempts) - 1) / 2.0;

                        // Stop trying to upload the token after a while.
                        if (attempts > MAX_PUSH_TOKEN_UPDATE_ATTEMPTS) {
                            // Stops once attempt 11 fails, so up to 11 uploads are made; the last
                            // wait, after attempt 10, is (1024 - 1) / 2 = 511.5 seconds.
                            GTLog.w(TAG, String.format("Failed to upload GCM token to ArcGIS Online after %d attempts.", MAX_PUSH_TOKEN_UPDATE_ATTEMPTS));
                            return;
                        }

                        // Schedule another attempt.
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                updatePushToken(pushToken, attempts + 1);
                            }
                        }, Math.round(backoff * 1000));
                    }

                    private void sendIntent(String action) {
                        Bundle extras = new Bundle();
                        // Receivers get the token that was attempted, whether the upload succeeded
                        // or failed.
                        extras.putString(PortalDevice.EXTRA_PUSH_TOKEN, pushToken);

                        GeotriggerUtils.sendScopedBroadcast(mContext, action, extras);
                    }
                });
            }
        });
    }

    /**
     * Refreshes the OAuth access token.
     * 
     * @param listener
     *        An asynchronous request handler response {@linkplain JsonRequestListener}
     */
    public void refreshAccessToken(final JsonRequestListener listener) {
        // With no refresh token this fails right away on the caller's thread, without a network
        // request.
        if (TextUtils.isEmpty(mRefreshToken)) {
            listener.onFailure(new Exception("Failed to refresh access token: No refresh_token available."));
            return;
        }

        Map<String, String> fields = new HashMap<String, String>();
        fields.put("grant_type", "refresh_token");
        fields.put("refresh_token", mRefreshToken);

        // Post the request to ArcGIS Online asynchronously.
        AgoApiClient.agoPost(mContext, mClientId, "sharing/oauth2/token", fields, new JsonRequestListener() {

            @Override
            public void onSuccess(JSONObject json) {
                String accessToken = json.optString("access_token");

                if (!TextUtils.isEmpty(accessToken)) {
                    mAccessToken = accessToken;
                    // For example, expires_in 1800 gives now + 1,740,000 ms. The 1000L keeps the
                    // product in long arithmetic.
                    mExpiresAt = System.currentTimeMillis()
                            + ((1000L * json.optLong("expires_in")) - TOKEN_EXPIRY_BUFFER);

                    String refreshToken = json.optString("refresh_token");
                    // The current refresh token is kept when the response leaves one out.
                    if (!TextUtils.isEmpty(refreshToken)) {
                        mRefreshToken = refreshToken;
                    }

                    // Persist the refreshed device object
                    GeotriggerSharedPreferences.saveDevice(mContext, PortalDevice.this);

                    // Credentials are updated and saved before the caller is notified, so its
                    // handler sees the new token.
                    listener.onSuccess(json);
                } else {
                    listener.onFailure(new Exception("Unable to register device with ArcGIS Online."));
                }
            }

            @Override
            public void onError(JSONObject json, StatusLine status) {
                // Error responses are reported as onFailure, so callers of this method only ever
                // see onSuccess or onFailure.
                listener.onFailure(new Exception(String.format("Failed to refresh access_token: %s", status.getReasonPhrase())));
            }

            @Override
            public void onFailure(Throwable error) {
                listener.onFailure(new Exception(String.format("Failed to refresh access_token: %s", error)));
            }
        });
    }

    /**
     * Requests a GCM registration ID for the given sender.
     * 
     * @param senderId
     *        The GCM sender ID.
     */
    public void registerForPushToken(String senderId) {
        // An empty sender ID is silently ignored.
        if (!TextUtils.isEmpty(senderId)) {
            try {
                Intent registrationIntent = new Intent();
                registrationIntent.setAction(PortalDevice.ACTION_C2DM_REGISTER);
                // The PendingIntent identifies this app to the registration service. Request code
                // 0 and flags 0 are used.
                registrationIntent.putExtra(PortalDevice.EXTRA_APP, PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
                registrationIntent.putExtra(PortalDevice.EXTRA_SENDER, senderId);
                // Throws SecurityException when the manifest lacks the required permissions. That
                // case is logged and otherwise ignored.
                mContext.startService(registrationIntent);
            } catch (SecurityException se) {
                GTLog.w(TAG,
                        "Failed to initialize GCM! Please ensure that the required permissions are declared in AndroidManifest.xml");
            }
        }
    }

    /**
     * @return the device ID assigned by ArcGIS Online
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * @return the ID of the AGO application using Geotrigger.
     */
    public String getClientId() {
        return mClientId;
    }

    /**
     * @return the current OAuth 2.0 access token associated with the registered device.
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * @return the date/time when the OAuth 2.0 access token expires.
     */
    public long getExpiresAt() {
        return mExpiresAt;
    }

    /**
     * @return the refresh token associated with this device.
     */
    public String getRefreshToken() {
        return mRefreshToken;
    }

    /**
     * @return the GCM sender ID
     */
    public String getSenderId() {
        return mSenderId;
    }

    /**
     * @return a boolean indicating whether this device was successfully registered with ArcGIS Online
     */
    public boolean isRegistered() {
        // The token expiry time and the sender ID are not checked.
        return !TextUtils.isEmpty(mClientId)
                && !TextUtils.isEmpty(mDeviceId)
                && !TextUtils.isEmpty(mAccessToken)
                && !TextUtils.isEmpty(mRefreshToken);
    }

    /**
     * This method sends the Devices Ready broadcast intent. This indicates that a valid access_token has been acquired.
     */
    private void sendDeviceReadyBroadcast() {
        // Send this broadcast to indicate that the device is ready to be used.
        if (isRegistered()) {
            // Nothing is broadcast when the credentials are incomplete, and in that case no
            // registration retry is scheduled either.
            GeotriggerUtils.sendScopedBroadcast(mContext, PortalDevice.ACTION_DEVICE_READY);
        }
    }

    private void setCredentials(String clientId, String deviceId, String accessToken, long expiresAt, String refreshToken, String senderId) {
        mClientId = clientId;
        mDeviceId = deviceId;
        mAccessToken = accessToken;
        mExpiresAt = expiresAt;
        mRefreshToken = refreshToken;
        mSenderId = senderId;

        // The fields are overwritten even when incomplete, but they are persisted only when
        // complete.
        if (isRegistered()) {
            // Persist the new device object
            GeotriggerSharedPreferences.saveDevice(mContext, this);
        } else {
            GTLog.e(TAG, "Device credentials are invalid!");
        }
    }
}
