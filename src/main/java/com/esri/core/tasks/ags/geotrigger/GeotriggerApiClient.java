/*
 * Sends authenticated HTTP requests to the Geotrigger service and turns its replies into listener
 * callbacks. Each get and post first checks that the device exists and is valid. It then passes
 * the path, the body and a fresh set of headers to the request runners of the base client.
 * handleResponse sorts each reply into one of three paths: a non-200 status goes straight to
 * onComplete, and a 200 body with no error object goes to onSuccess. A 200 body that does carry an
 * error object becomes either a made-up failure status or, for an expired token, a refresh through
 * the device.
 */
package com.esri.core.tasks.ags.geotrigger;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.esri.android.geotrigger.internal.util.GeotriggerUtils;
import com.esri.core.portal.ApiRequestListener;
import com.esri.core.portal.BaseHttpClient;
import com.esri.core.portal.PortalDevice;

import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GeotriggerApiClient extends BaseHttpClient {
    private static final String TAG = "GeotriggerApiClient";
    private static final String GEOTRIGGER_URL_BASE = "https://geotriggersdev.arcgis.com/";

    private static final String TRIGGERS_FIELD_ERROR = "error";
    private static final String TRIGGERS_FIELD_ERROR_TYPE = "type";
    private static final String TRIGGERS_FIELD_ERROR_MESSAGE = "message";
    private static final String TRIGGERS_FIELD_HEADERS = "headers";

    private static final String TRIGGERS_VALUE_INVALID_HEADER = "invalidHeader";

    private static final String TRIGGERS_HEADER_AUTHORIZATION = "Authorization";

    /**
     * The device supplies the bearer token for every request and is asked to refresh it when the
     * service reports it as invalid.
     */
    private PortalDevice mDevice;

    GeotriggerApiClient(PortalDevice.DeviceCredentials credentials, Context context, Handler callbackHandler) {
        super(GEOTRIGGER_URL_BASE, context, callbackHandler);

        // The device is built from the credentials with the same context and handler that were
        // given to the client.
        mDevice = new PortalDevice(credentials, context, callbackHandler);
    }

    GeotriggerApiClient(PortalDevice device, Context context, Handler callbackHandler) {
        super(GEOTRIGGER_URL_BASE, context, callbackHandler);

        mDevice = device;
    }

    /** Overrides BaseHttpClient to handle application level errors in responses.
     */
    @Override
    protected void handleResponse(final StatusLine status, final JSONObject json, final Header[] headers,
                                  final ApiRequestListener listener, HttpRequestBase request) {
        // The service can report application errors inside a 200 reply, so only a non-200 status
        // is treated as an HTTP failure here.
        if (status.getStatusCode() == HttpStatus.SC_OK) {

            final JSONObject errorObject = json.optJSONObject(TRIGGERS_FIELD_ERROR);
            if (errorObject != null) {
                // we got an application level error
                boolean refreshToken = false;
                // Application errors have no HTTP code of their own. They reach the listener as
                // 400, with the service's message if it sent one.
                int code = HttpStatus.SC_BAD_REQUEST;
                String message = "Application level error received.";
                message = errorObject.optString(TRIGGERS_FIELD_ERROR_MESSAGE, message);
                ProtocolVersion version = status.getProtocolVersion();

                // Only an invalidHeader error whose headers object has an Authorization entry is
                // checked for an expired token. Every other error takes the plain error path
                // below.
                if (errorObject.has(TRIGGERS_FIELD_ERROR_TYPE)) {
                    final String type = errorObject.optString(TRIGGERS_FIELD_ERROR_TYPE);
                    if (type.equals(TRIGGERS_VALUE_INVALID_HEADER)) {
                        final JSONObject headerObject = errorObject.optJSONObject(TRIGGERS_FIELD_HEADERS);
                        if (headerObject != null) {
                            if (headerObject.has(TRIGGERS_HEADER_AUTHORIZATION)) {
                                // need to look at the array passed in as the Authorization value
                                final JSONArray authErrors = headerObject.optJSONArray(TRIGGERS_HEADER_AUTHORIZATION);
                                // Scans the Authorization errors until one has type "invalid". An
                                // entry that is not a JSON object is skipped. For example,
                                // [{"type":"missing"},{"type":"invalid","message":"expired"}]
                                // stops at index 1, with refreshToken true and message "expired".
                                for (int i = 0; i < authErrors.length(); ++i) {
                                    try {
                                        // check to see if the type is 'invalid' which in this case means the token has expired
                                        refreshToken = authErrors.getJSONObject(i).optString("type").equals("invalid");
                                        if (refreshToken) {

                                            message = authErrors.getJSONObject(i).optString("message", message);

                                            break;
                                        }
                                    } catch (JSONException e) {
                                        // ignore
                                    }
                                }
                            }
                        }
                    }
                }

                // log the error message
                Log.v(TAG, String.format("Invalid request, '%s'!", message));

                // check if the token has expired
                if (refreshToken) {
                    // have the device refresh the access token for the request
                    mDevice.refreshAccessToken(request, listener, new PortalDevice.RequestAuthHandler() {

                        @Override
                        public HttpRequestBase setAccessToken(HttpRequestBase request, String accessToken) {
                            // add the token to the header list
                            Log.d(TAG, "Setting original header with: " + accessToken);
                            // setHeader overwrites the existing Authorization header rather than
                            // adding a second one, so the request carries the new bearer token.
                            request.setHeader("Authorization", "Bearer " + accessToken);
                            return request;
                        }

                    });
                } else {
                    // the token did not expire, just notify the listener about the error
                    listener.onComplete(json, headers, createStatusLine(version, code, message));
                }
            } else {
                // success
                Log.v(TAG, "Request was successful!");
                // The listener gets the parsed body and the response headers unchanged.
                listener.onSuccess(json, headers);
            }
        } else {
            // failure.
            Log.v(TAG, String.format("Request completed with status '%s'!", status));
            // The service's own status line is passed on as it is, together with the JSON and
            // headers the base client received.
            listener.onComplete(json, headers, status);
        }
    }

    /**
     * Returns false without sending a request or calling the listener when the device is missing
     * or invalid. True only means the request was handed to runPostRequest.
     */
    boolean post(String path, JSONObject json, ApiRequestListener listener) {

        if (mDevice != null && mDevice.isValid()) {
            runPostRequest(path, json, getRequestHeaders(),listener);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same device check and headers as the JSONObject overload, for bodies that are JSON arrays.
     */
    boolean post(String path, JSONArray json, ApiRequestListener listener) {

        if (mDevice != null && mDevice.isValid()) {
            runPostRequest(path, json, getRequestHeaders(),listener);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The query parameters are passed to runGetRequest as a map. The device check and headers are
     * the same as for post.
     */
    boolean get(String path, Map<String,String> queryParams, ApiRequestListener listener) {

        if (mDevice != null && mDevice.isValid()) {
            runGetRequest(path, queryParams, getRequestHeaders(),listener);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The headers are rebuilt on every call, so they always carry the device's current token and
     * the current time.
     */
    private Header[] getRequestHeaders() {
        // The seven slots are fixed, so a new header also needs a larger array.
        Header[] headers = new Header[7];
        headers[0] = new BasicHeader(TRIGGERS_HEADER_AUTHORIZATION, "Bearer " + mDevice.getAccessToken());
        headers[1] = new BasicHeader("X-LQ-Device-Manufacturer", Build.MANUFACTURER);
        headers[2] = new BasicHeader("X-LQ-Device-Hardware", Build.MODEL);
        headers[3] = new BasicHeader("X-LQ-Device-OS", "Android");
        headers[4] = new BasicHeader("X-LQ-Device-Version", Build.VERSION.RELEASE);
        headers[5] = new BasicHeader("X-LQ-Package-Name", mContext.getPackageName());

        TimeZone tz = TimeZone.getDefault();
        // The value joins the formatted current time and the default zone ID with two semicolons,
        // for example "<timestamp>;;America/Los_Angeles".
        headers[6] = new BasicHeader("Timezone", String.format("%s;;%s", GeotriggerUtils.formatTimestamp(System.currentTimeMillis()), tz.getID()));

        return headers;
    }

}
