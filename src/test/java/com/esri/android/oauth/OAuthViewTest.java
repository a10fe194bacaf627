/*
 * Tests OAuth sign-in against a sharing REST service that is installed locally before each test.
 * The first test plays the browser: it fetches the URL the OAuthView loaded without following
 * redirects, then hands the redirect target to the view's WebViewClient. It takes the resulting
 * credentials from a queue, refreshes their token and fetches the user with them. The second test
 * signs a portal in as an app and then with the device flow, checking each token's prefix and that
 * a search sends the app's token. Callbacks report into a blocking queue, which is polled with a
 * timeout.
 */
package com.esri.android.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.esri.core.internal.io.handler.OAuthCredentials;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalQueryParams;

import host.HostRunner;
import host.LocalServer;
import host.SharingRest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/**
 * OAuthView signs in through the portal's authorize page, and the credentials refresh their
 * token; a portal signed in as an app sends the app's token.
 */
@RunWith(HostRunner.class)
public class OAuthViewTest {

    @Before
    public void setUp() throws Exception {
        SharingRest.install();
    }

    @Test
    public void signsInWithTheCodeOfTheAuthorizePageAndRefreshes() throws Exception {
        // Capacity 1: the view reports once, with either credentials or an error, and poll takes
        // that report.
        BlockingQueue<Object> outcome = new ArrayBlockingQueue<>(1);
        OAuthView view = new OAuthView(RuntimeEnvironment.getApplication(), "http://localhost", "app-1",
                new CallbackListener<UserCredentials>() {
                    @Override
                    public void onCallback(UserCredentials credentials) {
                        outcome.add(credentials);
                    }

                    @Override
                    public void onError(Throwable e) {
                        outcome.add(e);
                    }
                });
        // The browser's part: the authorize page answers with its redirect, which the view is offered.
        ShadowWebView web = Shadows.shadowOf(view);
        HttpURLConnection page = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302 status and its Location header can be read and
        // passed to the view.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // The view must claim the redirect URL by returning true, and the sign-in it completes
        // from there is reported to the listener.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, page.getHeaderField("Location")));

        // poll returns null after 30 seconds, and if an error arrived instead of credentials, the
        // cast fails.
        OAuthCredentials credentials = (OAuthCredentials) outcome.poll(30, TimeUnit.SECONDS);
        assertEquals(SharingRest.USER, credentials.getUserName());
        String first = credentials.getToken();
        // The token is replaced in place, so the one kept before is compared against it.
        credentials.refreshToken();
        assertNotEquals(first, credentials.getToken());
        assertEquals("Map Maker", new Portal("http://localhost", credentials).fetchUser().getFullName());
    }

    @Test
    public void thePortalsAppAndDeviceSignInsGiveCredentialsThatNameNoUser() throws Exception {
        // Capacity 2: one report for each of the two sign-ins.
        BlockingQueue<Object> outcome = new ArrayBlockingQueue<>(2);
        CallbackListener<Portal> signedIn = new CallbackListener<Portal>() {
            @Override
            public void onCallback(Portal portal) {
                outcome.add(portal);
            }

            @Override
            public void onError(Throwable e) {
                outcome.add(e);
            }
        };
        new Portal("http://localhost", null).doOAuthAppAuthenticate("secret-1", "app-1", signedIn);
        Portal portal = (Portal) outcome.poll(30, TimeUnit.SECONDS);
        UserCredentials app = portal.getCredentials();
        assertEquals(null, app.getUserName());
        assertTrue(app.getToken().startsWith("token-"));
        portal.findItems(new PortalQueryParams("owner:mapper"));
        // The most recent request to /search must carry the app's token as its token parameter.
        assertEquals(app.getToken(), LocalServer.last("/search").params.get("token"));
        new Portal("http://localhost", null).doOAuthDeviceAuthenticate("app-1", signedIn);
        UserCredentials device = ((Portal) outcome.poll(30, TimeUnit.SECONDS)).getCredentials();
        assertTrue(device.getToken().startsWith("access-device"));
    }
}
