/*
 * Tests that trigger API requests made through GeotriggerApiClient.runRequest still succeed when
 * the device's token is stale. One test registers the device with a token that is expired from the
 * start and checks that adding a tag first refreshes it. The other expires the token on the
 * portal, then checks that both a tag update and a push-token registration still go through. Each
 * test starts the service with the OFF profile after AddOn.setUp. addTags waits for the listener's
 * callback and turns a failure into an assertion error.
 */
package com.esri.android.geotrigger;

import static com.esri.android.geotrigger.AddOn.broadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import host.AndroidHost;
import host.DevicePortal;
import host.HostRunner;
import host.LocalServer;
import host.TriggerApi;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Trigger API requests with the device's token, refreshed when it has expired. */
@RunWith(HostRunner.class)
public class GeotriggerApiClientTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AddOn.setUp();
    }

    @Test
    public void runRequestRefreshesAnExpiredTokenAndSendsIt() throws Exception {
        // A token that lives a minute counts as expired at once: the client keeps a minute's margin.
        DevicePortal.expiresIn = 60;
        String deviceId;
        try {
            deviceId = AddOn.start(null, GeotriggerService.TRACKING_PROFILE_OFF);
        } finally {
            // DevicePortal.expiresIn is static, so it is reset to 1800 in finally; later tests get
            // long-lived tokens even if start throws.
            DevicePortal.expiresIn = 1800;
        }
        String registered = DevicePortal.device(deviceId).accessToken;

        assertNotNull(addTags("g2"));
        String token = DevicePortal.device(deviceId).accessToken;
        // The portal's token after the update differs from the one issued at registration, so a
        // refresh happened before the request.
        assertNotEquals(registered, token);
        // The refresh used the refresh_token grant, and the update carried the new token, not the
        // registered one.
        assertEquals("refresh_token", LocalServer.last("/sharing/oauth2/token").params.get("grant_type"));
        assertEquals("Bearer " + token, LocalServer.last("/device/update").header("Authorization"));
        assertTrue(TriggerApi.tags(deviceId).contains("g2"));
    }

    /** The server's 498 (invalid token), to the trigger API and to the device record: refresh, then the same request again. */
    @Test
    public void invalidTokenIsRefreshedAndTheRequestSentAgain() throws Exception {
        String deviceId = AddOn.start(null, GeotriggerService.TRACKING_PROFILE_OFF);

        DevicePortal.expireToken(deviceId);
        assertNotNull(addTags("498"));
        assertTrue(TriggerApi.tags(deviceId).contains("498"));

        DevicePortal.expireToken(deviceId);
        // Re-initialising with a sender id makes the add-on register a push token while the token
        // is expired.
        GeotriggerService.init(app, "client", "sender-498", GeotriggerService.TRACKING_PROFILE_OFF);
        Intent registered = AndroidHost.await(() -> broadcast("PUSH_TOKEN_REGISTERED"));
        // The portal holds the same push token the add-on broadcast, so the registration reached
        // the device record after the refresh.
        assertEquals(registered.getStringExtra("push_token"), DevicePortal.device(deviceId).pushToken);
    }

    private JSONObject addTags(String tag) throws Exception {
        // Holds either the response or the error, whichever callback fires; await polls it until
        // it is non-null.
        AtomicReference<Object> result = new AtomicReference<>();
        GeotriggerApiClient.runRequest(app, "device/update", new JSONObject().put("addTags", new JSONArray().put(tag)),
                new GeotriggerApiListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        result.set(response);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        result.set(error);
                    }
                });
        Object outcome = AndroidHost.await(result::get);
        if (outcome instanceof Throwable) {
            // AssertionError given a Throwable keeps it as the cause, so the client's failure
            // shows in the test report.
            throw new AssertionError(outcome);
        }
        return (JSONObject) outcome;
    }
}
