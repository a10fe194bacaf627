package com.esri.android.geotrigger;

import android.content.Context;

import com.esri.android.geotrigger.internal.PortalDevice;
import com.esri.android.geotrigger.internal.util.ApiCallback;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Handles the HTTP response of a request. A body with an "error" object is a failure even though
 * the transport succeeded. Code 498 starts a token refresh and retry; any other code fails with
 * the collected messages.
 */
final class GeotriggerApiClient$3 implements ApiCallback {
    final PortalDevice val$device;
    final Header[] val$headers;
    final Context val$context;
    final String val$route;
    final JSONObject val$params;
    final GeotriggerApiListener val$listener;

    GeotriggerApiClient$3(final PortalDevice val$device, final Header[] val$headers, final Context val$context, final String val$route, final JSONObject val$params, final GeotriggerApiListener val$listener) {
        this.val$device = val$device;
        this.val$headers = val$headers;
        this.val$context = val$context;
        this.val$route = val$route;
        this.val$params = val$params;
        this.val$listener = val$listener;
    }

    @Override
    public void onSuccess(final JSONObject response) {
        final JSONObject error = response.optJSONObject("error");
        if (error != null) {
            // A missing code defaults to 400, so an error object without a code takes the generic
            // failure path.
            final int code = error.optInt("code", 400);
            switch (code) {
                case 498: {
                    this.val$device.refreshAccessToken(new GeotriggerApiClient$3$1(this, this));
                    break;
                }
                default: {
                    final String response2 = response.toString();
                    String message = "";
                    // Collects every "message" value from the serialized response, each followed
                    // by "; ". For {"error":{"message":"Bad"}} the result is "Bad; ". With no
                    // message key the exception text is empty.
                    for (int message_start = response2.indexOf("\"message\":"); message_start > 0; message_start = response2.indexOf("\"message\":", message_start + 11)) {
                        message = message + response2.substring(message_start + 10, response2.indexOf("\"", message_start + 11)).replaceAll("\"", "") + "; ";
                    }
                    this.val$listener.onFailure(new Exception(message));
                    break;
                }
            }
        }
        else {
            this.val$listener.onSuccess(response);
        }
    }

    @Override
    public void onFailure(final JSONObject response, final int status) {
        // Transport-level failures pass only the HTTP status to the listener.
        this.val$listener.onFailure(new Exception(String.format("Request failed. Status '%d'", status)));
    }

    @Override
    public void onError(final Throwable e) {
        this.val$listener.onFailure(e);
    }
}
