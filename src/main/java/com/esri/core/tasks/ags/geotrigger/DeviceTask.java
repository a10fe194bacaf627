/*
 * Sends device requests to the Geotrigger service. The inherited get and post calls put "device/"
 * in front of every path. setTags builds a JSON body from a tag array and posts it to the update
 * endpoint.
 */
package com.esri.core.tasks.ags.geotrigger;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.esri.core.portal.ApiRequestListener;
import com.esri.core.portal.PortalDevice;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTask extends GeotriggerTaskBase {

    private static final String TAG = "DeviceTaak";

    public DeviceTask(PortalDevice.DeviceCredentials credentials, Context context, Handler callbackHandler) {
        super(credentials, context, callbackHandler);
    }

    public DeviceTask(PortalDevice device, Context context, Handler callbackHandler) {
        super(device, context, callbackHandler);
    }

    @Override
    protected String getUrlSegment() {
        return "device/";
    }

    public void setTags(String[] tags, ApiRequestListener listener) {
        JSONObject json = new JSONObject();
        try {
            // Arrays.asList turns the tags into a list, so each tag becomes one array element. For
            // example, the tags {"a","b"} give the body {"setTags":["a","b"]}.
            final JSONArray tagJson = new JSONArray(Arrays.asList(tags));
            json.put("setTags", tagJson);
        }
        catch (JSONException e) {
            Log.w(TAG, "Could not create json for test post to device/update.");
        }

        // If building the body failed, a warning is logged and the request is still posted with
        // whatever json holds. The boolean result of post is ignored here.
        post("update", json, listener);
    }
}
