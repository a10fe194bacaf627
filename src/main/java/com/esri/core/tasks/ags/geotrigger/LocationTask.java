/*
 * Geotrigger task for location resources. Every get and post path starts with "location/", so the
 * path "list" is sent to "location/list". All request handling is inherited.
 */
package com.esri.core.tasks.ags.geotrigger;

import android.content.Context;
import android.os.Handler;

import com.esri.core.portal.PortalDevice;

public class LocationTask extends GeotriggerTaskBase {

    public LocationTask(PortalDevice.DeviceCredentials credentials, Context context, Handler callbackHandler) {
        super(credentials, context, callbackHandler);
    }

    public LocationTask(PortalDevice device, Context context, Handler callbackHandler) {
        super(device, context, callbackHandler);
    }

    @Override
    protected String getUrlSegment() {
        return "location/";
    }
}
