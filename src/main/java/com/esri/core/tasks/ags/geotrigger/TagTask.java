/*
 * Geotrigger task for tag resources. Every get and post path starts with "tag/", so the path
 * "list" is sent to "tag/list". All request handling is inherited.
 */
package com.esri.core.tasks.ags.geotrigger;

import android.content.Context;
import android.os.Handler;

import com.esri.core.portal.PortalDevice;

public class TagTask extends GeotriggerTaskBase {

    public TagTask(PortalDevice.DeviceCredentials credentials, Context context, Handler callbackHandler) {
        super(credentials, context, callbackHandler);
    }

    public TagTask(PortalDevice device, Context context, Handler callbackHandler) {
        super(device, context, callbackHandler);
    }

    @Override
    protected String getUrlSegment() {
        return "tag/";
    }
}
