package com.esri.android.geotrigger;

import com.esri.android.geotrigger.internal.util.ApiCallback;

import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * Handles the token refresh started when a response reports code 498. On success it writes the new
 * token into headers[0] of the shared array and runs the request again; failures go to the
 * response callback.
 */
class GeotriggerApiClient$3$1 implements ApiCallback {
    final ApiCallback val$callback;
    final GeotriggerApiClient$3 val$requestCallback;

    GeotriggerApiClient$3$1(final GeotriggerApiClient$3 val$requestCallback, final ApiCallback val$callback) {
        this.val$requestCallback = val$requestCallback;
        this.val$callback = val$callback;
    }

    @Override
    public void onSuccess(final JSONObject response) {
        val$requestCallback.val$headers[0] = new BasicHeader("Authorization", String.format("Bearer %s", val$requestCallback.val$device.getAccessToken()));
        GeotriggerApiClient.executeRequest(val$requestCallback.val$context, val$requestCallback.val$route, val$requestCallback.val$headers, val$requestCallback.val$params, val$requestCallback.val$listener);
    }

    @Override
    public void onFailure(final JSONObject response, final int status) {
        // The response callback turns this into an exception carrying the status for the listener.
        this.val$callback.onFailure(response, status);
    }

    @Override
    public void onError(final Throwable e) {
        this.val$callback.onError(e);
    }
}
