/*
 * Checks that authentication types are detected from a service's reply, and that a token is
 * generated and then sent with requests. Creating an AuthenticatedUrl fills in the credentials'
 * type, which the test never sets itself. fetchToken then stores the token and the token service
 * URL in those same credentials. HttpRequestHandler2 reads them from there when it adds the token
 * to a request.
 */
package com.esri.core.io;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.esri.core.internal.io.handler.AuthenticatedUrl;
import com.esri.core.internal.io.handler.EsriHttpUtils;
import com.esri.core.internal.io.handler.HttpRequestHandler2;
import com.esri.core.io.UserCredentials.AuthenticationType;

import host.HostRunner;
import host.LocalServer;
import host.RestServices;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A service's authentication type is detected, and a token is generated and sent with requests. */
@RunWith(HostRunner.class)
public class UserCredentialsTest {

    /**
     * One service for each type that detection is expected to report: none, token, HTTP and
     * certificate.
     */
    static final String OPEN = "https://localhost/maps/rest/services/Open/MapServer";
    static final String SECURE = "https://localhost/maps/rest/services/Secure/MapServer";
    static final String WEB = "https://localhost/maps/rest/services/Web/MapServer";
    static final String PKI = "https://localhost/maps/rest/services/Pki/MapServer";

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test talks to the services installed here.
        RestServices.install();
    }

    @Test
    public void detectsTokenSecurityThenGeneratesATokenAndSendsIt() throws Exception {
        assertEquals(AuthenticationType.NONE, UserCredentials.getServiceAuthenticationType(OPEN));
        assertEquals(AuthenticationType.TOKEN, UserCredentials.getServiceAuthenticationType(SECURE));

        UserCredentials credentials = new UserCredentials();
        credentials.setUserAccount(RestServices.USER, RestServices.PASSWORD);
        AuthenticatedUrl secure = AuthenticatedUrl.create(SECURE, credentials);
        assertEquals(AuthenticationType.TOKEN, credentials.getAuthenticationType());

        // The returned token is also kept in the credentials, along with the token service URL it
        // came from.
        String token = EsriHttpUtils.fetchToken(secure, 1);
        assertEquals(token, credentials.getToken());
        assertEquals("https://localhost/maps/tokens/generateToken", credentials.getTokenServiceUrl());

        // Asks the service for a JSON reply, which is then read for its map name.
        Map<String, String> params = new HashMap<>();
        params.put("f", "json");
        byte[] reply = HttpRequestHandler2.requestBytes(SECURE, params, secure);
        assertEquals("Secure", new JSONObject(new String(reply, UTF_8)).getString("mapName"));
        // The local server recorded the generated token on the request to the secure service.
        assertEquals(token, LocalServer.last("/Secure/MapServer").params.get("token"));

        // Detecting HTTP (401) and certificate (403) security lets the host's connections go: the next detection still gets an answer.
        assertEquals(AuthenticationType.HTTP, UserCredentials.getServiceAuthenticationType(WEB));
        assertEquals(AuthenticationType.CERTIFICATE, UserCredentials.getServiceAuthenticationType(PKI));
        assertEquals(AuthenticationType.NONE, UserCredentials.getServiceAuthenticationType(OPEN));
    }

    @Test
    public void aCopyEqualsItsCredentials() {
        UserCredentials credentials = new UserCredentials();
        credentials.setUserAccount(RestServices.USER, RestServices.PASSWORD);
        // The copy is compared with equals, so it must match the original on whatever equals
        // compares.
        assertEquals(credentials, credentials.getCopy());
    }
}
