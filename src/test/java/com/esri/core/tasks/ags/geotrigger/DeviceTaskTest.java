/*
 * Drives a PortalDevice and its task clients against the TriggerApi and DevicePortal hosts
 * installed in setUp. The device is constructed and then announces itself with a broadcast
 * carrying its credentials. DeviceTask, TagTask, TriggerTask and LocationTask then send requests
 * for it and report to a Result listener, whose success reference the test waits on with
 * AndroidHost.await. When the server expires the token, the client is expected to refresh it and
 * resend the request without reporting an error. Result throws AssertionError on any failure or
 * status-line completion.
 */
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
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The older device client registers the device and sends tag, trigger and location requests with its token. */
@RunWith(HostRunner.class)
public class DeviceTaskTest {

    /**
     * Application context, shared with the device and every task built in the test.
     */
    private Context context;
    /**
     * Handler on the main looper, passed to the device and each task.
     */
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
        // Waits until the device-ready broadcast has been sent, then reads the credentials it
        // carries.
        Intent ready = AndroidHost.await(() -> AndroidHost.lastBroadcast(PortalDevice.ACTION_DEVICE_READY));
        PortalDevice.DeviceCredentials credentials = ready.getParcelableExtra(PortalDevice.EXTRA_DEVICE_CREDENTIALS);
        assertEquals(device.getDeviceId(), credentials.deviceId);
        // The registration request sent the client ID that was given to the constructor.
        assertEquals("client-g11", LocalServer.last("/registerDevice").params.get("client_id"));

        Result result = new Result();
        new DeviceTask(device, context, handler).setTags(new String[] {"a", "b"}, result);
        assertNotNull(AndroidHost.await(result.success::get));
        // The stored tag set holds the device's own device: tag beside the tags sent, so sending a
        // and b yields three tags.
        assertEquals(Set.of("device:" + device.getDeviceId(), "a", "b"), TriggerApi.tags(device.getDeviceId()));
        // Requests carry the device's current access token as a Bearer header.
        assertEquals("Bearer " + device.getAccessToken(), LocalServer.last("/device/update").header("Authorization"));

        // The server lets the token expire: the client refreshes it and sends the request again.
        String oldToken = device.getAccessToken();
        // Expires the token on the server only; the client still holds the old one when it sends
        // the next request.
        DevicePortal.expireToken(device.getDeviceId());
        Result retried = new Result();
        new DeviceTask(device, context, handler).setTags(new String[] {"c"}, retried);
        assertNotNull(AndroidHost.await(retried.success::get));
        // A new token replaced the old one, and the tags were replaced rather than added: only c
        // remains beside the device tag.
        assertTrue(!oldToken.equals(device.getAccessToken()));
        assertEquals(Set.of("device:" + device.getDeviceId(), "c"), TriggerApi.tags(device.getDeviceId()));

        // Tags and triggers: a trigger created with the device's tag is listed by that tag and counts in a location update.
        Result tags = new Result();
        new TagTask(device, context, handler).get("list", null, tags);
        // Tags are listed in order, with the device tag first.
        assertEquals("[\"device:" + device.getDeviceId() + "\",\"c\"]", AndroidHost.await(tags.success::get).getJSONArray("tags").toString());
        Result created = new Result();
        // Creates a trigger that fires on leaving a 250 circle around 45.5, -122.6 and that sets
        // tag c, so the list by tag c below finds it.
        new TriggerTask(device, context, handler).post("create", new JSONObject().put("triggerId", "park")
                .put("condition", new JSONObject().put("direction", "leave").put("geo", new JSONObject()
                        .put("latitude", 45.5).put("longitude", -122.6).put("distance", 250)))
                .put("action", new JSONObject().put("message", "left the park")).put("setTags", new JSONArray().put("c")), created);
        assertEquals("leave", AndroidHost.await(created.success::get).getJSONObject("condition").getString("direction"));
        Result listed = new Result();
        new TriggerTask(device, context, handler).post("list", new JSONObject().put("tags", new JSONArray().put("c")), listed);
        JSONObject trigger = AndroidHost.await(listed.success::get).getJSONArray("triggers").getJSONObject(0);
        assertEquals("park", trigger.getString("triggerId"));
        assertEquals("left the park", trigger.getJSONObject("action").getString("message"));
        Result located = new Result();
        // A location 0.01 degrees of longitude west of the trigger's centre; the response names
        // the park as a nearby region, with the 250 distance it was made with.
        new LocationTask(device, context, handler).post("update", new JSONObject().put("locations", new JSONArray()
                .put(new JSONObject().put("latitude", 45.5).put("longitude", -122.61))), located);
        JSONObject region = AndroidHost.await(located.success::get).getJSONArray("nearbyRegions").getJSONObject(0);
        assertEquals("park", region.getString("id"));
        assertEquals(250, region.getDouble("distance"), 0);
    }

    /**
     * Listener that records the JSON of a successful response; a failure or a completion with a
     * status line throws AssertionError carrying the cause or the status and body.
     */
    static class Result implements ApiRequestListener {
        /**
         * Set by onSuccess; the test awaits a non-null value here.
         */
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
