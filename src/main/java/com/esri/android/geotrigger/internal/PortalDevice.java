package com.esri.android.geotrigger.internal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.esri.android.geotrigger.internal.util.AgoOAuth2HttpUtil;
import com.esri.android.geotrigger.internal.util.GTLog;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;
import com.esri.android.geotrigger.internal.util.JsonRequestListener;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.StatusLine;
import org.json.JSONObject;

/**
 * Device credentials for ArcGIS Online and GCM registration.
 */
public final class PortalDevice {
    String clientId;
    private String accessToken;
    private long expiresAt;
    private String deviceId;
    private String refreshToken;
    private String senderId;

    Context context;
    Handler handler;

    /**
     * Creates a PortalDevice with the given credentials and registers it with ArcGIS Online.
     *
     * @param clientId the client ID credential for ArcGIS Online
     * @param senderId the Google Cloud Messaging sender ID
     * @param context  a Context to be used for storing and loading credentials from Shared Preferences
     */
    public PortalDevice(String clientId, String senderId, Context context) {
        this.context = context;
        handler = new Handler(context.getMainLooper());

        this.clientId = clientId;
        this.senderId = senderId;

        // Registration runs asynchronously. Until it succeeds, deviceId, accessToken and
        // refreshToken stay null and hasValidCredentials returns false.
        registerDevice();
    }

    /**
     * Creates a PortalDevice with the given credentials.
     *
     * @param clientId     the client ID credential for ArcGIS Online
     * @param deviceId     the device ID credential
     * @param accessToken  the access token credential
     * @param expiresAt    unix timestamp in milliseconds representing when the access token expires
     * @param refreshToken the refresh token credential
     * @param senderId     the Google Cloud Messaging sender ID
     * @param context      the Application Context
     */
    public PortalDevice(String clientId, String deviceId, String accessToken, long expiresAt, String refreshToken, String senderId, Context context) {
        // Restores a saved device without any network call.
        this.context = context;
        handler = new Handler(context.getMainLooper());

        this.clientId = clientId;
        this.deviceId = deviceId;
        this.accessToken = accessToken;
        this.expiresAt = expiresAt;
        this.refreshToken = refreshToken;
        this.senderId = senderId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PortalDevice)) {
            return false;
        }

        PortalDevice otherPortalDevice = (PortalDevice) other;

        // Equality covers all six credential fields, matching hashCode.
        return TextUtils.equals(otherPortalDevice.getClientId(), clientId) &&
                TextUtils.equals(otherPortalDevice.getSenderId(), senderId) &&
                TextUtils.equals(otherPortalDevice.getDeviceId(), deviceId) &&
                TextUtils.equals(otherPortalDevice.getAccessToken(), accessToken) &&
                otherPortalDevice.getExpiresAt() == expiresAt &&
                TextUtils.equals(otherPortalDevice.getRefreshToken(), refreshToken);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + (clientId == null ? 0 : clientId.hashCode());
        result = 31 * result + (senderId == null ? 0 : senderId.hashCode());
        result = 31 * result + (deviceId == null ? 0 : deviceId.hashCode());
        result = 31 * result + (accessToken == null ? 0 : accessToken.hashCode());
        result = 31 * result + Long.valueOf(expiresAt).hashCode();
        result = 31 * result + (refreshToken == null ? 0 : refreshToken.hashCode());
        return result;
    }

    /**
     * Registers the ArcGIS Geotrigger SDK with ArcGIS Online. If successful this method will populate the PortalDevice with the necessary credentials to make Geotrigger calls.
     */
    protected void registerDevice() {
        registerDevice(1);
    }

    /**
     * Registers the ArcGIS Geotrigger SDK with ArcGIS Online. If successful this method will populate the PortalDevice with the necessary credentials to make Geotrigger calls.
     *
     * @param attempt the number that this request has been performed
     */
    private void registerDevice(final int attempt) {
        // Registration and its network call run on the shared executor, not on the caller's
        // thread.
        GeotriggerUtils.THREAD_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("expiration", "-1");

                AgoOAuth2HttpUtil.agoPost(context, clientId, "sharing/oauth2/registerDevice", params, new JsonRequestListener() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        JSONObject device = result.optJSONObject("device");
                        JSONObject deviceToken = result.optJSONObject("deviceToken");
                        if (device == null || deviceToken == null) {
                            onFailure(new Exception("The registration lacks the device or its token."));
                            return;
                        }

                        String newDeviceId = device.optString("deviceId");
                        String newAccessToken = deviceToken.optString("access_token");

                        // Expiry is stored one minute early so the token counts as expired before
                        // the server rejects it. With expires_in 7200, expiresAt is now plus
                        // 7,140,000 ms. A missing expires_in gives 0 and an expiresAt already a
                        // minute in the past.
                        long newExpiresAt = System.currentTimeMillis() + (deviceToken.optInt("expires_in") * 1000) - 60000;

                        String newRefreshToken = deviceToken.optString("refresh_token");

                        storeCredentials(clientId, newDeviceId, newAccessToken, newExpiresAt, newRefreshToken, senderId);

                        // READY is broadcast only after the credentials are stored, and only if
                        // all four are non-empty. GCM registration follows it.
                        notifyReady();

                        // If a sender ID is set, register for push notifications.
                        if (!TextUtils.isEmpty(senderId)) {
                            registerWithGcm(senderId);
                        } else {
                            GTLog.logWarning("PortalDevice", "Could not register this device for GCM notifications. Missing GCM sender ID.");
                        }
                    }

                    @Override
                    public void onError(JSONObject error, StatusLine status) {
                        broadcastRegisterFailure();
                        GTLog.logError("PortalDevice",
                                String.format("Failed to register device! Status '%d'", status.getStatusCode()));

                        retry();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        broadcastRegisterFailure();
                        GTLog.logError("PortalDevice", "Failed to register device!", error);

                        retry();
                    }

                    private void retry() {
                        // Backoff is (2^attempt - 1) / 2 seconds: attempt 1 waits 500 ms, attempt
                        // 2 waits 1500 ms, attempt 3 waits 3500 ms. There is no attempt limit
                        // here, so registration keeps retrying until a request succeeds.
                        double interval = (Math.pow(2, attempt) - 1) / 2;
                        long milliseconds = Math.round(interval * 1000);

                        // The delay runs on the main looper. The retried call then goes back to
                        // the executor before it sends.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                registerDevice(attempt + 1);
                            }
                        }, milliseconds);
                    }

                    private void broadcastRegisterFailure() {
                        GeotriggerUtils.sendScopedBroadcast(context, "com.esri.android.geotrigger.action.DEVICE_REGISTER_FAIL");
                    }
                });
            }
        });
    }

    /**
     * @see #sendPushToken(String, int)
     */
    public void updatePushToken(String pushToken) {
        sendPushToken(pushToken, 1);
    }

    /**
     * Sends the provided GCM Registration ID to ArcGIS Online.
     *
     * @param registrationId to be used for push notification delivery
     * @param attempt        the number that this request has been performed
     */
    final void sendPushToken(String registrationId, final int attempt) {
        final String lastPushToken = GeotriggerSharedPreferences.getPushToken(context);
        // A null registrationId never counts as unchanged, so it is always stored and sent.
        boolean tokenUnchanged = registrationId != null && registrationId.equals(lastPushToken);
        // The success flag is cleared before any send and set only in onSuccess. A failed,
        // abandoned or interrupted send leaves it false, so the next call with the same token
        // sends again.
        boolean lastPushTokenSentSuccessfully = GeotriggerSharedPreferences.getPushTokenUpdateSuccess(context);

        // If the registration ID has not changed, only retry to register for PNs if needed
        if (lastPushTokenSentSuccessfully && tokenUnchanged) {
            GTLog.logDebug("PortalDevice", "Not updating GCM Registration ID. ID already sent to AGO.");
            return;
        }

        // Indicate that an attempt to update the push token is occurring should that fail.
        GeotriggerSharedPreferences.setPushTokenUpdateSuccess(context, false);
        // A new token is saved even when the device has no credentials yet, so it is kept for a
        // later call once registration completes.
        if (!tokenUnchanged) {
            // Store the ID so that it may be sent to the back end server if needed
            GeotriggerSharedPreferences.setPushToken(context, registrationId);
        }

        // If the device has credentials, go ahead and try to send it to back-end as well.
        if (hasValidCredentials() && !TextUtils.isEmpty(accessToken)) {
            if (!TextUtils.isEmpty(clientId) || !TextUtils.isEmpty(deviceId)) {
                final Map<String, String> params = new HashMap<String, String>();
                params.put("token", accessToken);
                params.put("gcmRegistrationId", registrationId);
                final String pushToken = registrationId;

                final String url = String.format("sharing/oauth2/apps/%s/devices/%s/update", clientId, deviceId);

                GeotriggerUtils.THREAD_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        AgoOAuth2HttpUtil.agoPost(context, clientId, url, params, new JsonRequestListener() {
                            @Override
                            public void onSuccess(JSONObject data) {
                                GTLog.logInfo("PortalDevice", "Successfully sent the current GCM token to the server.");

                                GeotriggerSharedPreferences.setPushTokenUpdateSuccess(context, true);
                                notifyTokenEvent("com.esri.android.geotrigger.action.PUSH_TOKEN_REGISTERED");
                            }

                            @Override
                            public void onError(JSONObject data, StatusLine status) {
                                GTLog.logError("PortalDevice",
                                        String.format("Failed to send the current GCM token to the server! Status '%d'", status.getStatusCode()));

                                // 498 is handled as an expired access token. After a successful
                                // refresh, the send is made again as the next attempt; from the
                                // last attempt on, a 498 is handled like any other error.
                                // refreshAccessToken reports every failure through onFailure, so a
                                // failed refresh ends in this callback's onFailure path: a fail
                                // broadcast and a delayed retry.
                                if (status.getStatusCode() == 498 && attempt <= 10) {
                                    // Refresh the access token if expired
                                    final JsonRequestListener self = this;
                                    refreshAccessToken(new JsonRequestListener() {
                                        @Override
                                        public void onSuccess(JSONObject data) {
                                            sendPushToken(pushToken, attempt + 1);
                                        }

                                        @Override
                                        public void onError(JSONObject error, StatusLine status) {
                                            self.onError(error, status);
                                        }

                                        @Override
                                        public void onFailure(Throwable error) {
                                            self.onFailure(error);
                                        }
                                    });
                                } else {
                                    notifyTokenEvent("com.esri.android.geotrigger.action.PUSH_TOKEN_REGISTER_FAIL");

                                    retry();
                                }
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                GTLog.logError("PortalDevice", "Failed to send the current GCM token to the server!", error);

                                notifyTokenEvent("com.esri.android.geotrigger.action.PUSH_TOKEN_REGISTER_FAIL");

                                retry();
                            }

                            private void retry() {
                                final int maxAttemptCount = 10;

                                double interval = (Math.pow(2, attempt) - 1) / 2;
                                long milliseconds = Math.round(interval * 1000);

                                // Retries are scheduled while attempt is at most 10, and the
                                // longest wait (attempt 10) is 511,500 ms. The send made as
                                // attempt 11 is the last one.
                                if (attempt > maxAttemptCount) {
                                    GTLog.logWarning("PortalDevice", String.format("Failed to upload GCM token to ArcGIS Online after %d attempts.", maxAttemptCount));
                                } else {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendPushToken(pushToken, attempt + 1);
                                        }
                                    }, milliseconds);
                                }
                            }

                            private void notifyTokenEvent(String action) {
                                // Broadcast a message containing the current push token.
                                Bundle extrasBundle = new Bundle();
                                // Both the success and failure broadcasts carry the token this
                                // send used, under "push_token".
                                extrasBundle.putString("push_token", pushToken);
                                GeotriggerUtils.sendScopedBroadcast(context, action, extrasBundle);
                            }
                        });
                    }
                });
            } else {
                GTLog.logWarning("PortalDevice", "Unable to send GCM Registration ID to ArcGIS Online. Missing client ID or device ID. Please verify your client ID and make sure that the device ready event is being fired.");
            }
        } else {
            GTLog.logWarning("PortalDevice", "Unable to send GCM Registration ID to ArcGIS Online. Device has not completed registration.");
        }
    }

    /**
     * Uses `grant_type=refresh_token` to grant a new access token to the calling client.
     *
     * @param callback an {@link com.esri.android.geotrigger.internal.util.JsonRequestListener} object to fire in the callbacks
     */
    public void refreshAccessToken(final JsonRequestListener callback) {
        // Ensure that a refresh token is present
        if (TextUtils.isEmpty(refreshToken)) {
            // An empty refresh token fails through callback.onFailure at once, on the calling
            // thread, without sending a request.
            callback.onFailure(new Exception("Failed to refresh access token: No refresh_token available."));
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);

        AgoOAuth2HttpUtil.agoPost(context, clientId, "sharing/oauth2/token", params, new JsonRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                // access_token
                String newAccessToken = data.optString("access_token");
                if (!TextUtils.isEmpty(newAccessToken)) {
                    accessToken = newAccessToken;
                    // This uses the same one-minute margin as registration. optLong keeps the
                    // product in long arithmetic.
                    expiresAt = System.currentTimeMillis() + (1000 * data.optLong("expires_in")) - 60000;

                    // persist change to SharedPreferences
                    String newRefreshToken = data.optString("refresh_token");
                    // When the response omits a new refresh token, the existing one is kept.
                    if (!TextUtils.isEmpty(newRefreshToken)) {
                        refreshToken = newRefreshToken;
                    }

                    // The device is saved here without the validity check that storeCredentials
                    // applies.
                    GeotriggerSharedPreferences.saveDevice(context, PortalDevice.this);

                    // notify caller
                    callback.onSuccess(data);
                } else {
                    // A response without access_token leaves every field unchanged and fails
                    // through onFailure.
                    callback.onFailure(new Exception("Unable to register device with ArcGIS Online."));
                }
            }

            @Override
            public void onError(JSONObject error, StatusLine status) {
                callback.onFailure(new Exception(String.format("Failed to refresh access_token. Status '%d'", status.getStatusCode())));
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(new Exception(String.format("Failed to refresh access_token: %s", error)));
            }
        });
    }

    /**
     * Registers your app to receive Google Cloud Messaging notifications.
     *
     * @param senderId the Google Cloud Messaging sender ID for your project
     */
    public void registerWithGcm(String senderId) {
        // An empty sender ID makes this a no-op.
        if (!TextUtils.isEmpty(senderId)) {
            // Missing manifest permissions surface here as a SecurityException, which is logged
            // rather than thrown.
            try {
                Intent registrationIntent = new Intent();
                registrationIntent.setAction("com.google.android.c2dm.intent.REGISTER");
                registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(),
                        0));
                registrationIntent.putExtra("sender", senderId);
                context.startService(registrationIntent);
            } catch (SecurityException e) {
                GTLog.logWarning("PortalDevice", "Failed to initialize GCM! Please ensure that the required permissions are declared in AndroidManifest.xml");
            } catch (IllegalArgumentException e) {
                GTLog.logWarning("PortalDevice", "Failed to initialize GCM! The registration service could not be started.");
            }
        }
    }

    /**
     * @return the device ID credential
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @return the client ID credential (developer app name)
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * @return the access token credential
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * @return a Unix timestamp, in milliseconds, representing when the access token expires. This can be fed into a Java Date using "new Date(long)".
     */
    public long getExpiresAt() {
        return expiresAt;
    }

    /**
     * @return the refresh token credential
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * @return the Google Cloud Messaging sender ID
     */
    public String getSenderId() {
        return senderId;
    }

    /**
     * Checks to see that the credentials are not null and belong to a device ID (meaning that they are probably valid).
     */
    public boolean hasValidCredentials() {
        // Expiry and sender ID are not checked, so an expired access token still counts as valid.
        return (!TextUtils.isEmpty(clientId) &&
                !TextUtils.isEmpty(deviceId) &&
                !TextUtils.isEmpty(accessToken) &&
                !TextUtils.isEmpty(refreshToken));
    }

    /**
     * @return whether the access token is set and has not expired yet
     */
    public boolean isTokenValid() {
        return !TextUtils.isEmpty(accessToken) && expiresAt > System.currentTimeMillis();
    }

    /**
     * Marks the access token as expired and persists that, so the next request refreshes it.
     */
    public void invalidateToken() {
        expiresAt = 0;
        GeotriggerSharedPreferences.saveDevice(context, this);
    }

    /**
     * Fires off a broadcast with an Intent of "com.esri.android.geotrigger.action.READY" when the credentials are valid.
     */
    private void notifyReady() {
        if (hasValidCredentials()) {
            GeotriggerUtils.sendScopedBroadcast(context, "com.esri.android.geotrigger.action.READY");
        }
    }

    /**
     * Stores the current credentials and persists them via SharedPreferences when they are valid.
     */
    private void storeCredentials(String clientId, String deviceId, String accessToken, long expiresAt, String refreshToken, String senderId) {
        // Fields are replaced even when the new set is incomplete. Only a set that passes
        // hasValidCredentials is persisted.
        this.clientId = clientId;
        this.deviceId = deviceId;
        this.accessToken = accessToken;
        this.expiresAt = expiresAt;
        this.refreshToken = refreshToken;
        this.senderId = senderId;

        if (hasValidCredentials()) {
            GeotriggerSharedPreferences.saveDevice(context, this);
        } else {
            GTLog.logError("PortalDevice", "Device credentials are invalid!");
        }
    }
}
