/*
 * Holds an ArcGIS Online device's OAuth credentials, registers a new device with the server,
 * refreshes its access token and sends its GCM push token to the server. Each network call runs on
 * GeotriggerUtils.THREAD_EXECUTOR and reports back through a JsonRequestListener. Retries are
 * posted with a delay to a Handler on the main looper, and each one starts a fresh background
 * request. When registration succeeds, the credentials are stored, ACTION_DEVICE_READY is
 * broadcast, and a push token is requested from the c2dm service. updatePushToken sends a token
 * only once registration has filled in the credentials, and on a 498 reply it calls
 * refreshAccessToken before trying again.
 */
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
 * <p>
 * A device registered with ArcGIS Online, holding its credentials and registering for GCM push messaging.
 * </p>
 */
public final class PortalDevice {
  
  private static final String TAG = "PortalDevice";
  
  /** Broadcast action indicating this device is ready to perform operations with ArcGIS Online. {@value} */
  public static final String ACTION_DEVICE_READY = "com.esri.android.action.DEVICE_READY";
  /** Broadcast action indicating this device was successfully registered with ArcGIS Online to receive push notifications. {@value} */
  public static final String ACTION_PUSH_TOKEN_REGISTERED = "com.esri.android.action.PUSH_TOKEN_REGISTERED";
  /** Broadcast action indicating this device tried but failed to register with the ArcGIS Online push system. {@value} */
  public static final String ACTION_PUSH_TOKEN_REGISTER_FAIL = "com.esri.android.action.PUSH_TOKEN_REGISTER_FAIL";
  /** Broadcast action indicating this device failed to register with ArcGIS Online. {@value} */
  public static final String ACTION_DEVICE_REGISTER_FAIL = "com.esri.android.action.DEVICE_REGISTER_FAIL";
  
  /**
   * Action of the c2dm registration service that registerForPushToken starts; EXTRA_SENDER and
   * EXTRA_APP are the keys of that intent's extras.
   */
  public static final String ACTION_C2DM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
  
  /** The extra key for the push token in push token broadcasts. */
  public static final String EXTRA_PUSH_TOKEN = "push_token";
  
  public static final String EXTRA_SENDER = "sender";
  
  public static final String EXTRA_APP = "app";
  
  /**
   * The update retry gives up once attempts exceeds this value, so one updatePushToken call sends
   * at most 11 update requests (attempts 1 through 11).
   */
  private static final int MAX_PUSH_TOKEN_UPDATE_ATTEMPTS = 10;

  /**
   * isRegistered requires the client ID, device ID, access token and refresh token to all be
   * non-empty; the sender ID is not required.
   */
  private String mClientId;
  private String mDeviceId;
  private String mAccessToken;
  private String mRefreshToken;
  private String mSenderId;
  
  private Context mContext;
  /**
   * Bound to the main looper, so retry delays are timed there while the HTTP requests themselves
   * run on the executor.
   */
  private Handler mHandler;
  
  
  /**
   * Creates a PortalDevice from previously saved credentials
   */
  public PortalDevice(String clientId, String deviceId, String accessToken, String refreshToken, String senderId, Context context) {
    // Only restores the saved state and makes no network call; whether the device counts as
    // registered depends entirely on the values passed in.
    mContext = context;
    mHandler = new Handler(mContext.getMainLooper());
    mClientId = clientId;
    mDeviceId = deviceId;
    mAccessToken = accessToken;
    mRefreshToken = refreshToken;
    mSenderId = senderId;
  }
  
  
  /**
   * Creates a new PortalDevice and initiates registration with ArcGIS Online.
   */
  public PortalDevice(String clientId, String senderId, Context context) {
    mContext = context;
    mHandler = new Handler(mContext.getMainLooper());
    mClientId = clientId;
    mSenderId = senderId;
    // Registration is asynchronous, so the device ID and both tokens stay null until the success
    // callback calls setCredentials.
    registerDevice();
  }
  
  
  @Override
  public boolean equals(Object o) {
    // Compares the five string fields with TextUtils.equals, which treats two nulls as equal; the
    // context and handler are ignored, matching hashCode.
    if (!(o instanceof PortalDevice)) {
      return false;
    }
    PortalDevice p = (PortalDevice) o;
    return TextUtils.equals(p.getClientId(), mClientId) &&
        TextUtils.equals(p.getSenderId(), mSenderId) &&
        TextUtils.equals(p.getDeviceId(), mDeviceId) &&
        TextUtils.equals(p.getAccessToken(), mAccessToken) &&
        TextUtils.equals(p.getRefreshToken(), mRefreshToken);
  }
  
  
  @Override
  public int hashCode() {
    // Mixes the same five fields, in the same order, with multiplier 31 and null counted as 0, so
    // objects that are equal also hash equally.
    int result = 17;
    result = 31 * result + (mClientId == null ? 0 : mClientId.hashCode());
    result = 31 * result + (mSenderId == null ? 0 : mSenderId.hashCode());
    result = 31 * result + (mDeviceId == null ? 0 : mDeviceId.hashCode());
    result = 31 * result + (mAccessToken == null ? 0 : mAccessToken.hashCode());
    result = 31 * result + (mRefreshToken == null ? 0 : mRefreshToken.hashCode());
    return result;
  }
  
  
  protected void registerDevice() {
    // Numbering starts at 1 because the attempt count drives the backoff delay in retry.
    registerDevice(1);
  }
  
  
  /**
   * Unlike the push token update, retry here checks no maximum, so registration keeps being
   * rescheduled for as long as requests fail.
   */
  private void registerDevice(final int attempts) {
    GeotriggerUtils.THREAD_EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("expiration", "-1");
        // Send device registration request to AGO
        AgoOAuth2HttpUtil.agoPost(mContext, mClientId, "sharing/oauth2/registerDevice", params, new JsonRequestListener() {
          @Override
          public void onSuccess(JSONObject json) {
            JSONObject deviceJson = json.optJSONObject("device");
            JSONObject deviceToken = json.optJSONObject("deviceToken");
            // optJSONObject and optString yield null or an empty string when a key is missing, so
            // an incomplete response stores empty credentials; setCredentials then logs an error
            // and nothing is saved.
            String deviceId = deviceJson != null ? deviceJson.optString("deviceId") : "";
            String accessToken = deviceToken != null ? deviceToken.optString("access_token") : "";
            String refreshToken = deviceToken != null ? deviceToken.optString("refresh_token") : "";
            setCredentials(mClientId, deviceId, accessToken, refreshToken, mSenderId);
            // Broadcasts only if the stored credentials pass isRegistered.
            sendDeviceReadyBroadcast();
            // Push registration is started only after the credentials are set, because
            // updatePushToken needs them to send the token.
            if (!TextUtils.isEmpty(mSenderId)) {
              registerForPushToken(mSenderId);
            } else {
              GTLog.w(TAG, "Could not register this device for GCM push messaging with Google. No GCM sender ID.");
            }
          }
          
          @Override
          public void onError(JSONObject json, StatusLine status) {
            sendFailureIntent();
            GTLog.e(TAG, "Failed to register device! " + status.getReasonPhrase());
            retry();
          }
          
          @Override
          public void onFailure(Throwable error) {
            sendFailureIntent();
            GTLog.e(TAG, "Failed to register device!", error);
            retry();
          }
          
          /**
           * Retry the registration with exponential backoff.
           */
          private void retry() {
            // Delay is (2^attempts − 1) / 2 seconds: attempt 1 waits 0.5 s, attempt 2 waits 1.5 s,
            // attempt 3 waits 3.5 s, and attempt 10 waits 511.5 s; the value is rounded to
            // milliseconds.
            double delaySeconds = (Math.pow(2, attempts) - 1d) / 2d;
            mHandler.postDelayed(new Runnable() {
              @Override
              public void run() {
                // Runs on the main looper, but registerDevice hands the request back to the
                // executor.
                registerDevice(attempts + 1);
              }
            }, Math.round(delaySeconds * 1000));
          }
          
          /**
           * Notify the client that the device was unable to register with AGO.
           */
          private void sendFailureIntent() {
            GeotriggerUtils.sendScopedBroadcast(mContext, ACTION_DEVICE_REGISTER_FAIL);
          }
        });
      }
    });
    
  }
  
  public void updatePushToken(String pushToken) {
    updatePushToken(pushToken, 1);
  }
  
  
  private void updatePushToken(final String pushToken, final int attempts) {
    // If we've already successfully sent the push token to AGO for the current device, don't send it again
    String currentPushToken = GeotriggerSharedPreferences.getPushToken(mContext);
    // A null token never counts as equal, so it always goes on to the send path.
    boolean pushTokensEqual = (pushToken != null && pushToken.equals(currentPushToken)) ? true : false;
    boolean updateSuccessful = GeotriggerSharedPreferences.getPushTokenUpdateSuccess(mContext);
    // Skips only when the token matches the stored one and the previous send was marked
    // successful; a matching token whose send failed is sent again.
    if (pushTokensEqual && updateSuccessful) {
      GTLog.d(TAG, "Call to updatePushToken() with token that is known and has already been sent to AGO.");
      return;
    }
    
    // Mark the update as unsuccessful in preferences
    GeotriggerSharedPreferences.setPushTokenUpdateSuccess(mContext, false);
    
    // If the token has changed, store the latest token
    if (!pushTokensEqual) {
      // The new token is stored even if the checks below return early, so it is not lost while the
      // device is still unregistered.
      GeotriggerSharedPreferences.setPushToken(mContext, pushToken);
    }
    
    // Make sure we have the necessary credentials
    if (!isRegistered()) {
      GTLog.w(TAG, "Unable to register push token. Device hasn't completed registration with ArcGIS Online.");
      return;
    }
    if (TextUtils.isEmpty(mAccessToken)) {
      GTLog.w(TAG, "No access token from AGO, cannot update push token. Is device registered?");
      return;
    }
    if (TextUtils.isEmpty(mClientId) && TextUtils.isEmpty(mDeviceId)) {
      GTLog.w(TAG, "Missing client ID or device ID. Something odd must have happened for this message "
          + "to be displayed. Make sure the client ID has been provided and that the device is registered.");
      return;
    }
    
    // The fields are read from the current mAccessToken; each retry calls updatePushToken again
    // and rebuilds them, so it picks up a refreshed token.
    final Map<String, String> fields = new HashMap<String, String>();
    fields.put("token", mAccessToken);
    fields.put("gcmRegistrationId", pushToken);
    // For example, client ID "abc" and device ID "d1" give
    // "sharing/oauth2/apps/abc/devices/d1/update".
    final String path = String.format("sharing/oauth2/apps/%s/devices/%s/update", mClientId, mDeviceId);
    
    GeotriggerUtils.THREAD_EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        AgoOAuth2HttpUtil.agoPost(mContext, mClientId, path, fields, new JsonRequestListener() {
          @Override
          public void onSuccess(JSONObject json) {
            GTLog.i(TAG, "Successfully sent the active push token to the server.");
            // Mark the push token as successfully sent to AGO
            GeotriggerSharedPreferences.setPushTokenUpdateSuccess(mContext, true);
            sendIntent(ACTION_PUSH_TOKEN_REGISTERED);
          }
          
          @Override
          public void onError(JSONObject json, StatusLine status) {
            GTLog.e(TAG, "Failed to send the active push token to the server! " + status.getReasonPhrase());
            // Refresh the access token and try to update the push token again
            if (status.getStatusCode() == 498) {
              // Keeps this listener so that a failed refresh goes through its own failure
              // handling, which broadcasts failure and retries; refreshAccessToken reports errors
              // only through onFailure.
              final JsonRequestListener originalListener = this;
              refreshAccessToken(new JsonRequestListener() {
                @Override
                public void onSuccess(JSONObject json) {
                  // A successful refresh still waits out the backoff and counts as an attempt
                  // toward the maximum.
                  retry();
                }
                
                @Override
                public void onError(JSONObject json, StatusLine status) {
                  originalListener.onError(json, status);
                }
                
                @Override
                public void onFailure(Throwable error) {
                  originalListener.onFailure(error);
                }
              });
            }
            // Notify the client, retry with exponential backoff
            else {
              sendIntent(ACTION_PUSH_TOKEN_REGISTER_FAIL);
              retry();
            }
          }
          
          @Override
          public void onFailure(Throwable error) {
            GTLog.e(TAG, "Failed to send the active push token to the server!", error);
            sendIntent(ACTION_PUSH_TOKEN_REGISTER_FAIL);
            retry();
          }
          
          /**
           * Retry the push token update with exponential backoff, up to a maximum number of attempts.
           */
          private void retry() {
            // The delay follows the same formula as device registration; the limit is checked
            // before posting, so attempt 11 fails without scheduling attempt 12.
            double delaySeconds = (Math.pow(2, attempts) - 1d) / 2d;
            if (attempts > MAX_PUSH_TOKEN_UPDATE_ATTEMPTS) {
              GTLog.w(TAG, "Could not update push token with AGO after " + MAX_PUSH_TOKEN_UPDATE_ATTEMPTS + " attempts.");
              return;
            }
            mHandler.postDelayed(new Runnable() {
              @Override
              public void run() {
                updatePushToken(pushToken, attempts + 1);
              }
            }, Math.round(delaySeconds * 1000));
          }
          
          // Each push token broadcast carries the token being sent under EXTRA_PUSH_TOKEN.
          private void sendIntent(String action) {
            Bundle extras = new Bundle();
            extras.putString(EXTRA_PUSH_TOKEN, pushToken);
            GeotriggerUtils.sendScopedBroadcast(mContext, action, extras);
          }
          
        });
      }
    });
  }
  
  
  /**
   * With no refresh token, this fails at once on the caller's thread; otherwise it posts a
   * refresh_token grant in the background. Server errors and exceptions both reach
   * listener.onFailure, and onError is never called. On success, the new tokens are stored and the
   * listener receives the raw response.
   */
  public void refreshAccessToken(final JsonRequestListener listener) {
    if (TextUtils.isEmpty(mRefreshToken)) {
      listener.onFailure(new Exception("Failed to refresh access token: No refresh token available."));
      return;
    }
    
    final Map<String, String> fields = new HashMap<String, String>();
    fields.put("grant_type", "refresh_token");
    fields.put("refresh_token", mRefreshToken);
    
    GeotriggerUtils.THREAD_EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        AgoOAuth2HttpUtil.agoPost(mContext, mClientId, "sharing/oauth2/token", fields, new JsonRequestListener() {
          @Override
          public void onSuccess(JSONObject json) {
            // An empty access_token in the response counts as failure, and neither token is
            // changed or saved.
            String access_token = json.optString("access_token");
            if (!TextUtils.isEmpty(access_token)) {
              mAccessToken = access_token;
              String refresh_token = json.optString("refresh_token");
              // If the response holds no new refresh token, the old one is kept.
              if (!TextUtils.isEmpty(refresh_token)) {
                mRefreshToken = refresh_token;
              }
              // Saved before the listener runs, so the stored device already holds the new token
              // when a retry starts.
              GeotriggerSharedPreferences.saveDevice(mContext, PortalDevice.this);
              listener.onSuccess(json);
            } else {
              listener.onFailure(new Exception("This device was unable to register with ArcGIS Online."));
            }
          }
          
          @Override
          public void onError(JSONObject json, StatusLine status) {
            listener.onFailure(new Exception(String.format("Failed to refresh access token: %s", status.getReasonPhrase())));
          }
          
          @Override
          public void onFailure(Throwable error) {
            listener.onFailure(new Exception(String.format("Failed to refresh access token: %s", error)));
          }
        });
      }
    });
  }
  
  
  /**
   * Does nothing for an empty sender ID; a missing permission is caught as SecurityException and
   * logged, so the caller gets no error.
   */
  public void registerForPushToken(String senderId) {
    // Start GCM service to register for a push token.
    if (!TextUtils.isEmpty(senderId)) {
      try {
        // The c2dm service identifies the application by a pending intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(), 0);
        Intent intent = new Intent();
        intent.setAction(ACTION_C2DM_REGISTER);
        intent.putExtra(EXTRA_APP, pendingIntent);
        intent.putExtra(EXTRA_SENDER, senderId);
        mContext.startService(intent);
      } catch (SecurityException e) {
        GTLog.w(TAG, "Failed to initialize push messaging!"
            + " Missing required permissions.");
      }
    }
  }
  
  
  public String getDeviceId() {
    return mDeviceId;
  }
  
  
  public String getClientId() {
    return mClientId;
  }
  
  
  public String getAccessToken() {
    return mAccessToken;
  }
  
  
  public String getRefreshToken() {
    return mRefreshToken;
  }
  
  
  public String getSenderId() {
    return mSenderId;
  }
  
  
  public boolean isRegistered() {
    return !TextUtils.isEmpty(mClientId) &&
        !TextUtils.isEmpty(mDeviceId) &&
        !TextUtils.isEmpty(mAccessToken) &&
        !TextUtils.isEmpty(mRefreshToken);
  }
  
  
  /**
   * A registration response with missing fields therefore produces no ready broadcast, only the
   * error logged by setCredentials.
   */
  private void sendDeviceReadyBroadcast() {
    if (isRegistered()) {
      GeotriggerUtils.sendScopedBroadcast(mContext, ACTION_DEVICE_READY);
    }
  }
  
  
  /**
   * All five fields are overwritten even when they are invalid; only credentials that pass
   * isRegistered are persisted.
   */
  private void setCredentials(String clientId, String deviceId, String accessToken, String refreshToken, String senderId) {
    mClientId = clientId;
    mDeviceId = deviceId;
    mAccessToken = accessToken;
    mRefreshToken = refreshToken;
    mSenderId = senderId;
    
    if (isRegistered()) {
      GeotriggerSharedPreferences.saveDevice(mContext, this);
    } else {
      GTLog.e(TAG, "Device credentials were invalid!");
    }
  }
}
