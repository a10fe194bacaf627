/*
 * Sends authenticated POST requests to the Geotrigger API for the device stored in shared
 * preferences and reports the outcome to a caller's listener. runRequest checks the device and the
 * network on the calling thread, builds the request headers, wraps the listener so results arrive
 * on the main looper, and hands the work to a background executor. executeRequest refreshes an
 * expired access token before posting. A 498 error in the response body triggers a token refresh
 * and a fresh executeRequest. Both refresh paths overwrite element 0 of the shared header array,
 * so the Authorization header must stay first. Carrier name and Play Services availability are
 * cached in static fields across requests.
 */
package com.esri.android.geotrigger;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.esri.android.geotrigger.internal.GeotriggerSharedPreferences;
import com.esri.android.geotrigger.internal.PortalDevice;
import com.esri.android.geotrigger.internal.util.ApiCallback;
import com.esri.android.geotrigger.internal.util.AsyncUtil;
import com.esri.android.geotrigger.internal.util.GTLog;
import com.esri.android.geotrigger.internal.util.HttpUtil;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * Provides a means for authenticated requests to the Geotrigger API.
 */
public final class GeotriggerApiClient
{
    private static String TAG = "GeotriggerApiClient";

    /**
     * Null means not yet checked; the first request fills it and later requests reuse the value
     * for the life of the process.
     */
    private static Boolean playServicesAvailable = null;
    /**
     * Cached operator name; an empty value is looked up again on every request.
     */
    private static String carrierName = null;

    private GeotriggerApiClient()
    {
    }

    /**
     * Convenience overload that passes null as the request body.
     */
    public static void runRequest(final Context context, final String route, final GeotriggerApiListener listener)
    {
        runRequest(context, route, null, listener);
    }

    /**
     * Make an authenticated request to the Geotrigger API.
     *
     * @param context  a {@link Context} object to load device.
     * @param route    the API route to submit the request to.
     * @param params   the request body.
     * @param listener an {@link GeotriggerApiListener} to listen for success or failure responses.
     */
    public static void runRequest(final Context context, final String route, final JSONObject params, final GeotriggerApiListener listener)
    {
        // These early failures call the caller's listener directly on the calling thread, not
        // through the main-thread wrapper.
        PortalDevice device = loadValidDevice(context);
        if (device == null) {
            final String message = "Cannot perform Geotrigger API request. Device is not registered or is invalid.";
            GTLog.e(TAG, message);
            listener.onFailure(new Exception(message));
            return;
        }

        if (!HttpUtil.isNetworkAvailable(context)) {
            final String message = "Cannot perform Geotrigger API request. No available network connection.";
            GTLog.e(TAG, message);
            listener.onFailure(new Exception(message));
            return;
        }

        // Authorization must stay at index 0, because the token-refresh callbacks replace
        // headers[0] and resend this same array.
        final Header[] headers = new Header[]{
                new BasicHeader("Authorization", String.format("Bearer %s", device.getAccessToken())),
                new BasicHeader("X-GT-Device-Manufacturer", Build.MANUFACTURER),
                new BasicHeader("X-GT-Device-Hardware", Build.HARDWARE),
                new BasicHeader("X-GT-Device-Model", Build.MODEL),
                new BasicHeader("X-GT-Device-OS", "Android"),
                new BasicHeader("X-GT-Device-Version", Build.VERSION.RELEASE),
                new BasicHeader("X-GT-Package-Name", context.getPackageName()),
                new BasicHeader("X-GT-Package-Version", GeotriggerSharedPreferences.getPackageVersionFromManifest(context)),
                new BasicHeader("X-GT-Client-Name", "geotrigger-sdk-android"),
                new BasicHeader("X-GT-Client-Version", "1.0.1"),
                new BasicHeader("X-GT-Build-Type", "release"),
                new BasicHeader("X-GT-Carrier-Name", getCarrierName(context)),
                new BasicHeader("X-GT-Google-Play-Services", isPlayServicesAvailable(context) ? "available" : "unavailable")
        };

        // Callbacks from the executor and HTTP threads are reposted to the main looper before the
        // caller's listener sees them.
        final GeotriggerApiListener apiListener = wrapOnMainThread(new Handler(context.getMainLooper()), listener);

        AsyncUtil.executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                executeRequest(context, route, headers, params, apiListener);
            }
        });
    }

    /**
     * Synchronized on the class, so only one thread at a time can check the device and start a
     * post or refresh. It reloads the device instead of trusting the one runRequest checked. Each
     * successful token refresh calls this method again with the same arguments.
     */
    static synchronized void executeRequest(final Context context,
                                            final String route,
                                            final Header[] headers,
                                            final JSONObject params,
                                            final GeotriggerApiListener listener)
    {
        final PortalDevice device = loadValidDevice(context);
        // On this path the request is dropped after logging, and the listener is told of the failure.
        if (device == null) {
            final String message = "Cannot perform Geotrigger API request. Device is not registered or is invalid.";
            GTLog.e(TAG, message);
            listener.onFailure(new Exception(message));
            return;
        }

        long expires = device.getExpiresAt();
        // Expiry is compared in epoch milliseconds, and a token expiring exactly now counts as
        // expired. For example, expiresAt 5000 with a current time of 5000 takes the refresh
        // branch.
        if (expires <= System.currentTimeMillis()) {
            device.refreshAccessToken(new ApiCallback() {

                // Writes the new token into the same header array and re-enters executeRequest.
                // The reloaded device should then carry a future expiry and take the post branch.
                @Override
                public void onSuccess(JSONObject response) {
                    // update the header with the new access token
                    headers[0] = new BasicHeader("Authorization", String.format("Bearer %s", device.getAccessToken()));

                    // retry the request with the refreshed token
                    GeotriggerApiClient.executeRequest(context, route, headers, params, listener);
                }

                @Override
                public void onFailure(JSONObject response, int status) {
                    listener.onFailure(new Exception(String.format("Error '%d' while refreshing token", status)));
                }

                @Override
                public void onError(Throwable e) {
                    listener.onFailure(e);
                }
            });
        } else {
            HttpUtil.post(context, "https://geotrigger.arcgis.com/" + route, params, headers,
                    new ApiResponseCallback(device, headers, context, route, params, listener));
        }
    }

    /**
     * Returns null, after logging which check failed, when nothing is stored or the stored
     * credentials are not valid.
     */
    private static PortalDevice loadValidDevice(Context context)
    {
        PortalDevice device = GeotriggerSharedPreferences.loadDevice(context);
        if (device == null) {
            GTLog.e(TAG, "Unable to load device! Device is null.");
            return null;
        }

        if (!device.hasValidCredentials()) {
            GTLog.e(TAG, "Unable to load device! Device is not valid.");
            return null;
        }

        return device;
    }

    /**
     * Both callbacks capture their argument and post it to the handler, so delivery to the
     * listener happens in posting order on the handler's thread.
     */
    private static GeotriggerApiListener wrapOnMainThread(final Handler handler, final GeotriggerApiListener listener)
    {
        return new GeotriggerApiListener()
        {
            @Override
            public void onSuccess(final JSONObject response)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onSuccess(response);
                    }
                });
            }

            @Override
            public void onFailure(final Throwable e)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onFailure(e);
                    }
                });
            }
        };
    }

    /**
     * Unboxes the cached Boolean after the first check has filled it.
     */
    private static boolean isPlayServicesAvailable(final Context context)
    {
        if (playServicesAvailable == null) {
            playServicesAvailable = AsyncUtil.checkPlayServices(context);
        }

        return playServicesAvailable;
    }

    private static String getCarrierName(final Context context) {
        if (TextUtils.isEmpty(carrierName)) {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // An operator name that comes back empty leaves the cache empty, so the next call
            // queries again.
            carrierName = telephonyManager.getNetworkOperatorName();
        }

        return carrierName;
    }

    /**
     * Keeps everything needed to resend the request, so a 498 error can rerun it after refreshing
     * the token.
     */
    private static final class ApiResponseCallback implements ApiCallback {
        final PortalDevice device;
        final Header[] headers;
        final Context context;
        final String route;
        final JSONObject params;
        final GeotriggerApiListener listener;

        ApiResponseCallback(final PortalDevice device, final Header[] headers, final Context context, final String route, final JSONObject params, final GeotriggerApiListener listener) {
            this.device = device;
            this.headers = headers;
            this.context = context;
            this.route = route;
            this.params = params;
            this.listener = listener;
        }

        @Override
        public void onSuccess(final JSONObject response) {
            // A response that reached onSuccess can still carry an API error object in its body,
            // and that is reported as a failure.
            final JSONObject error = response.optJSONObject("error");
            if (error != null) {
                // A missing code defaults to 400, which goes to the default branch.
                final int code = error.optInt("code", 400);
                switch (code) {
                    case 498: {
                        // This object serves both as the saved request state and as the fallback
                        // callback. A failed refresh therefore reports through this class's
                        // onFailure or onError.
                        this.device.refreshAccessToken(new TokenRefreshCallback(this, this));
                        break;
                    }
                    default: {
                        final String responseText = response.toString();
                        String message = "";
                        // Scans the raw JSON text for each "message": key (10 characters). Each
                        // value is taken from its opening quote to the next quote, and the quotes
                        // are stripped. For example, {"error":{"code":400,"message":"Bad route"}}
                        // yields "Bad route; ". With no message keys, the exception message is
                        // empty.
                        for (int message_start = responseText.indexOf("\"message\":"); message_start > 0; message_start = responseText.indexOf("\"message\":", message_start + 11)) {
                            message = message + responseText.substring(message_start + 10, responseText.indexOf("\"", message_start + 11)).replaceAll("\"", "") + "; ";
                        }
                        this.listener.onFailure(new Exception(message));
                        break;
                    }
                }
            }
            else {
                this.listener.onSuccess(response);
            }
        }

        @Override
        public void onFailure(final JSONObject response, final int status) {
            // Reached for a non-success HTTP status; the response body is not inspected.
            this.listener.onFailure(new Exception(String.format("Request failed. Status '%d'", status)));
        }

        @Override
        public void onError(final Throwable e) {
            this.listener.onFailure(e);
        }
    }

    /**
     * Resends the saved request with the refreshed token on success and passes refresh failures to
     * the given callback.
     */
    private static final class TokenRefreshCallback implements ApiCallback {
        final ApiCallback callback;
        final ApiResponseCallback requestCallback;

        TokenRefreshCallback(final ApiResponseCallback requestCallback, final ApiCallback callback) {
            this.requestCallback = requestCallback;
            this.callback = callback;
        }

        @Override
        public void onSuccess(final JSONObject response) {
            // Mutates the array held by the ApiResponseCallback, which is the one built in
            // runRequest, so the resent request carries the new token.
            requestCallback.headers[0] = new BasicHeader("Authorization", String.format("Bearer %s", requestCallback.device.getAccessToken()));
            GeotriggerApiClient.executeRequest(requestCallback.context, requestCallback.route, requestCallback.headers, requestCallback.params, requestCallback.listener);
        }

        @Override
        public void onFailure(final JSONObject response, final int status) {
            this.callback.onFailure(response, status);
        }

        @Override
        public void onError(final Throwable e) {
            this.callback.onError(e);
        }
    }
}
