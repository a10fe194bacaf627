package com.esri.core.tasks.ags.geotrigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.esri.core.portal.ApiRequestListener;
import com.esri.core.portal.PortalDevice;

import host.AndroidHost;
import host.DevicePortal;
import host.HostRunner;
import host.LocalServer;
import host.TriggerApi;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** G11: the older device client registers the device and sends trigger API requests with its token. */
@RunWith(HostRunner.class)
public class DeviceTaskTest {

    private Context context;
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        TriggerApi.install();
        context = RuntimeEnvironment.getApplication();
        handler = new Handler(Looper.getMainLooper());
    }

    @Test
    public void registersDeviceAndSetsTagsRefreshingAnExpiredToken() throws Exception {
        PortalDevice device = new PortalDevice("client-g11", null, context, handler);
        Intent ready = AndroidHost.await(() -> AndroidHost.lastBroadcast(PortalDevice.ACTION_DEVICE_READY));
        PortalDevice.DeviceCredentials credentials = ready.getParcelableExtra(PortalDevice.EXTRA_DEVICE_CREDENTIALS);
        assertEquals(device.getDeviceId(), credentials.deviceId);
        assertEquals("client-g11", LocalServer.last("/registerDevice").params.get("client_id"));

        Result result = new Result();
        new DeviceTask(device, context, handler).setTags(new String[] {"a", "b"}, result);
        assertNotNull(AndroidHost.await(result.success::get));
        assertEquals(Set.of("device:" + device.getDeviceId(), "a", "b"), TriggerApi.tags(device.getDeviceId()));
        assertEquals("Bearer " + device.getAccessToken(), LocalServer.last("/device/update").header("Authorization"));

        // The server lets the token expire: the client refreshes it and sends the request again.
        String oldToken = device.getAccessToken();
        DevicePortal.expireToken(device.getDeviceId());
        Result retried = new Result();
        new DeviceTask(device, context, handler).setTags(new String[] {"c"}, retried);
        assertNotNull(AndroidHost.await(retried.success::get));
        assertTrue(!oldToken.equals(device.getAccessToken()));
        assertEquals(Set.of("device:" + device.getDeviceId(), "c"), TriggerApi.tags(device.getDeviceId()));
    }

    static class Result implements ApiRequestListener {
        final AtomicReference<JSONObject> success = new AtomicReference<>();

        @Override
        public void onSuccess(JSONObject json, Header[] headers) {
            success.set(json);
        }

        @Override
        public void onFailure(Exception e) {
            throw new AssertionError(e);
        }

        @Override
        public void onComplete(JSONObject json, Header[] headers, StatusLine statusLine) {
            throw new AssertionError(statusLine + " " + json);
        }
    }
}
