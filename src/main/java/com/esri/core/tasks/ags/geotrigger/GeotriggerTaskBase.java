/*
 * Gives each task its own GeotriggerApiClient and forwards get and post calls to it. Every path
 * starts with the resource segment that the subclass returns from getUrlSegment. For example, a
 * subclass that returns "device/" and posts to "update" sends the request to "device/update" under
 * the client's base URL. Each method returns the client's boolean, which is false when the device
 * is missing or invalid.
 */
package com.esri.core.tasks.ags.geotrigger;

import android.content.Context;
import android.os.Handler;

import com.esri.core.portal.ApiRequestListener;
import com.esri.core.portal.PortalDevice;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class GeotriggerTaskBase {
    private GeotriggerApiClient mClient;

    public GeotriggerTaskBase(PortalDevice.DeviceCredentials credentials, Context context, Handler callbackHandler) {
        mClient = new GeotriggerApiClient(credentials, context, callbackHandler);
    }

    public GeotriggerTaskBase(PortalDevice device, Context context, Handler callbackHandler) {
        mClient = new GeotriggerApiClient(device, context, callbackHandler);
    }

    protected abstract String getUrlSegment();

    public boolean get(String path, Map<String,String> queryParams, final ApiRequestListener listener) {
        return mClient.get(getUrlSegment() + path, queryParams, listener);
    }

    public boolean post(String path, JSONArray jsonContent, final ApiRequestListener listener) {
        return mClient.post(getUrlSegment() + path, jsonContent, listener);
    }

    public boolean post(String path, JSONObject jsonContent, final ApiRequestListener listener) {
        return mClient.post(getUrlSegment() + path, jsonContent, listener);
    }
}
