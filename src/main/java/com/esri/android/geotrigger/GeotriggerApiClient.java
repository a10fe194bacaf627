/*
 * Sends authenticated POST requests to the Geotrigger API for the device saved in shared
 * preferences. runRequest checks on the caller's thread that a device with valid credentials and a
 * network connection exist, builds the auth and device-description headers, wraps the caller's
 * listener so results are posted to the main looper, and queues sendRequest on the shared thread
 * executor. sendRequest refreshes an expired access token before posting, and invalidates the
 * token on an API error code 498 or an HTTP 401 before trying again. Play Services availability
 * and the carrier name are cached in static fields shared by all calls.
 */
package com.esri.android.geotrigger;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.esri.android.geotrigger.internal.GeotriggerSharedPreferences;
import com.esri.android.geotrigger.internal.PortalDevice;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;
import com.esri.android.geotrigger.internal.util.GTLog;
import com.esri.android.geotrigger.internal.util.HttpUtils;
import com.esri.android.geotrigger.internal.util.JsonRequestListener;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * A simple Java client for the Geotrigger API that has all the necessary 
 * headers for device authentication and hardware information.
 */
public final class GeotriggerApiClient {
  private static String LOG_TAG = "GeotriggerApiClient";
  /**
   * Null means not yet checked; after the first check the Boolean is reused for the life of the
   * process.
   */
  private static Boolean playServicesAvailable = null;
  /**
   * Cached carrier name; it is looked up again on each request while it is null or empty.
   */
  private static String carrierName = null;
  
  private GeotriggerApiClient() {}
  
  /**
   * Run an endpoint request.
   * 
   * @param context   Android context
   * @param endpoint  String; Geotrigger API endpoint to be called. Prepended with 
   * https://geotrigger.arcgis.com/
   * @param listener  Callback listener
   */
  public static void runRequest(final Context context, final String endpoint, 
      final GeotriggerApiListener listener) {
    // No parameters are sent, so params reaches postJson as null.
    runRequest(context, endpoint, null, listener);
  }
  
  /**
   * Run an endpoint request with parameters.
   * 
   * @param context   Android context
   * @param endpoint  String; Geotrigger API endpoint to be called. Prepended with 
   * https://geotrigger.arcgis.com/
   * @param params    JSONObject; parameters for the request; null if there are no 
   * parameters
   * @param listener  Callback listener
   */
  public static void runRequest(final Context context, final String endpoint, 
      final JSONObject params, final GeotriggerApiListener listener) {
    // These early failures call the caller's own listener directly, so they arrive on the calling
    // thread rather than on the main looper.
    final PortalDevice device = loadValidDevice(context);
    if (device == null) {
      String msg = "Cannot perform Geotrigger API request. " + 
          "Device is not registered or is invalid.";
      GTLog.logError(LOG_TAG, msg);
      listener.onFailure(new Exception(msg));
      return;
    }
    
    if (!HttpUtils.isNetworkAvailable(context)) {
      String msg = "Cannot perform Geotrigger API request. No available network connection.";
      GTLog.logError(LOG_TAG, msg);
      listener.onFailure(new Exception(msg));
      return;
    }
    
    // The Authorization header must stay at index 0 because sendRequest overwrites headers[0] in
    // place after a token refresh.
    final Header[] headers = new Header[] {
      new BasicHeader(
        "Authorization", String.format("Bearer %s", device.getAccessToken())),
      new BasicHeader("X-GT-Device-Manufacturer", Build.MANUFACTURER),
      new BasicHeader("X-GT-Device-Hardware", Build.HARDWARE),
      new BasicHeader("X-GT-Device-Model", Build.MODEL),
      new BasicHeader("X-GT-Device-OS", "Android"),
      new BasicHeader("X-GT-Device-Version", Build.VERSION.RELEASE),
      new BasicHeader("X-GT-Package-Name", context.getPackageName()),
      new BasicHeader("X-GT-Package-Version", 
          GeotriggerSharedPreferences.getPackageVersionFromManifest(context)),
      new BasicHeader("X-GT-Client-Name", "geotrigger-sdk-android"),
      new BasicHeader("X-GT-Client-Version", GeotriggerService.SDK_VERSION),
      new BasicHeader("X-GT-Build-Type", "release"),
      new BasicHeader("X-GT-Carrier-Name", getCarrierName(context)),
      new BasicHeader("X-GT-Google-Play-Services", 
          isPlayServicesAvailable(context) ? "available" : "unavailable"),
      new BasicHeader("X-GT-Cert-Pinning", 
          GeotriggerSharedPreferences.isSslCertPinningEnabled(context) ? "1" : "0")};
    
    // The request runs on an executor thread, so every result is re-posted to the main looper
    // before it reaches the caller's listener.
    final GeotriggerApiListener postingListener = postResultsTo(
        new Handler(context.getMainLooper()), listener);
    
    GeotriggerUtils.THREAD_EXECUTOR.execute(new Runnable() {
      
      @Override
      public void run() {
        sendRequest(context, endpoint, headers, params, postingListener);
      }
    });
  }
  
  /**
   * Static synchronized, so executor threads enter one at a time; the device is loaded again
   * because its token may have changed since runRequest queued the call.
   */
  static synchronized void sendRequest(final Context context, final String route, 
      final Header[] headers, final JSONObject params, final GeotriggerApiListener listener) {
    final PortalDevice device = loadValidDevice(context);
    if (device == null) {
      String msg = "Cannot perform Geotrigger API request. " + 
          "Device is not registered or is invalid.";
      GTLog.logError(LOG_TAG, msg);
      listener.onFailure(new Exception(msg));
      return;
    }
    
    // Expiry is compared with wall-clock milliseconds, and an expiry exactly equal to now counts
    // as expired.
    if ((device.getExpiresAt()) <= System.currentTimeMillis()) {
      // Token has expired; refresh before running request
      device.refreshAccessToken(new JsonRequestListener() {
        @Override
        public void onSuccess(JSONObject response) {
          // The refreshed token replaces the shared header, then sendRequest starts over from the
          // device check.
          headers[0] = new BasicHeader("Authorization", 
              String.format("Bearer %s", device.getAccessToken()));
          sendRequest(context, route, headers, params, listener);
        }
        
        @Override
        public void onError(JSONObject errorResponse, StatusLine status) {
          // Only the HTTP status code is reported; the error body of the refresh reply is not
          // used.
          listener.onFailure(new Exception(
              String.format("Error '%d' while refreshing token", status.getStatusCode())));
        }
        
        @Override
        public void onFailure(Throwable e) {
          listener.onFailure(e);
        }
      });
    } else {
      // Token is valid
      String url = "https://geotrigger.arcgis.com/" + route;      
      HttpUtils.postJson(context, url, params, headers, new JsonRequestListener() {
        
        @Override
        public void onSuccess(JSONObject response) {
          // A reply that holds an "error" object is a failure
          JSONObject error = response.optJSONObject("error");
          // A reply with an error object but no code is treated as 400; a reply with no error
          // object gives 0, which the next check accepts as success.
          int code = (error != null) ? error.optInt("code", 400) : 0;
          if (error == null) {
            listener.onSuccess(response);
          } else if (code == 498) {
            // Expired token: the invalidated token is refreshed before the request runs again
            device.invalidateToken();
            sendRequest(context, route, headers, params, listener);
          } else {
            // Check for 401 errors (usually from bad tokens)
            if (code == HttpStatus.SC_UNAUTHORIZED 
                && device.isTokenValid()) {
              // Invalidate auth tokens so that they get regenerated on the next request
              device.invalidateToken();
            }
            // The message carries the API code and the error's message text, which is an empty
            // string when the error has no message.
            listener.onFailure(new Exception(String.format(
                "Geotrigger API call failed with error code: '%d'. %s", 
                code, error.optString("message"))));
          }
        }
        
        @Override
        public void onError(JSONObject errorResponse, StatusLine status) {
          int code = status.getStatusCode();
          // An HTTP-level 401 is retried only while the device still holds valid credentials;
          // otherwise it fails with the status code.
          if (code == HttpStatus.SC_UNAUTHORIZED 
              && device.hasValidCredentials()) {
            device.invalidateToken();
            
            // Restarts from runRequest, which rebuilds every header from the current token and
            // checks the network again; the listener here already posts to the main looper, so
            // results still arrive there.
            runRequest(context, route, params, listener);
          } else {
            String msg = String.format(
                "Geotrigger API call failed with error code: '%d'.", code);
            listener.onFailure(new Exception(msg));
          }
        }
        
        @Override
        public void onFailure(Throwable e) {
          listener.onFailure(e);
        }
      });
    }
  }
  
  /**
   * Returns the saved device, or null after logging why, when none is saved or its credentials are
   * not valid; both callers turn null into a failure.
   */
  private static PortalDevice loadValidDevice(Context context) {
    PortalDevice device = GeotriggerSharedPreferences.loadDevice(context);
    if (device == null) {
      String msg = "Unable to load device! Device is null.";
      GTLog.logError(LOG_TAG, msg);
      return null;
    }
    
    if (!device.hasValidCredentials()) {
      String msg = "Unable to load device! Device is not valid.";
      GTLog.logError(LOG_TAG, msg);
      return null;
    }
    
    return device;
  }
  
  /**
   * Adapter that moves each success or failure into a Runnable on the given handler, so the
   * wrapped listener runs on the handler's thread.
   */
  private static GeotriggerApiListener postResultsTo(final Handler handler, 
      final GeotriggerApiListener listener) {
    return new GeotriggerApiListener() {
      
      @Override
      public void onSuccess(final JSONObject response) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            listener.onSuccess(response);
          }
        });
      }
      
      @Override
      public void onFailure(final Throwable error) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            listener.onFailure(error);
          }
        });
      }
    };
  }
  
  private static boolean isPlayServicesAvailable(Context context) {
    // Only the first result is stored; a change in Play Services availability later in the process
    // is not picked up.
    if (playServicesAvailable == null) {
      playServicesAvailable = GeotriggerUtils.isGooglePlayServicesAvailable(context);
    }
    
    return playServicesAvailable;
  }
  
  private static String getCarrierName(Context context) {
    // An empty operator name, as on a device with no network operator, is not kept, so the
    // TelephonyManager is asked again on the next request.
    if (TextUtils.isEmpty(carrierName)) {
      TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      carrierName = tm.getNetworkOperatorName();
    }
    
    return carrierName;
  }
}
