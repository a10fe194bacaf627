/*
 * Each test drives a request to the local REST services into an error reply and checks the
 * exception it becomes and what it leaves behind. Requests go through AuthenticatedUrl and
 * EsriHttpUtils.fetchToken or ServiceRequestHandler2.sendRequest. The renewal test depends on its
 * order: the first request obtains a token, the tokens are then expired, and the next request must
 * come back with a new one.
 */
package com.esri.core.internal.io.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.io.UserCredentials.AuthenticationType;

import host.HostRunner;
import host.LocalServer;
import host.RestServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The error replies that requests rest on: a refused password, token replies 498 and 499, a service error. */
@RunWith(HostRunner.class)
public class RequestErrorsTest {

    /**
     * The token-secured service that the first two tests use.
     */
    static final String SECURE = "https://localhost/maps/rest/services/Secure/MapServer";

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test sends its requests to the services installed here.
        RestServices.install();
    }

    /**
     * Builds token credentials for the services' user; only the password differs between tests.
     */
    private static UserCredentials account(String password) {
        UserCredentials credentials = new UserCredentials();
        credentials.setUserAccount(RestServices.USER, password);
        credentials.setAuthenticationType(AuthenticationType.TOKEN);
        return credentials;
    }

    @Test
    public void aWrongPasswordGetsNoToken() throws Exception {
        UserCredentials credentials = account("wrong");
        try {
            EsriHttpUtils.fetchToken(AuthenticatedUrl.create(SECURE, credentials), 1);
            fail();
        } catch (EsriSecurityException e) {
            assertEquals(EsriSecurityException.AUTHENTICATION_FAILED, e.getCode());
            assertTrue(e.getMessage().contains("Unable to generate token."));
        }
        // The refused token request leaves no token stored in the credentials.
        assertNull(credentials.getToken());
    }

    @Test
    public void anExpiredTokenIsRenewedOn498AndAMissingOneRefusedOn499() throws Exception {
        AuthenticatedUrl secure = AuthenticatedUrl.create(SECURE, account(RestServices.PASSWORD));
        // The request is sent only to obtain a token; the reply is not read, so its parser is
        // closed at once.
        ServiceRequestHandler2.sendRequest(SECURE, null, secure).close();
        String first = secure.credentials.getToken();

        // After expiry the stored token no longer works, so the next request must fetch a new
        // token and repeat itself; a map name arriving and a changed token show that it did.
        RestServices.expireTokens();
        assertEquals("Secure", JsonUtils.readTree(ServiceRequestHandler2.sendRequest(SECURE, null, secure)).get("mapName").getTextValue());
        assertNotEquals(first, secure.credentials.getToken());
        // The last request the local server recorded for this path carried the renewed token, not
        // the expired one.
        assertEquals(secure.credentials.getToken(), LocalServer.last("/Secure/MapServer").params.get("token"));

        try {
            // Sent without credentials, the request carries no token, and the refusal becomes an
            // authentication failure, not a service error.
            ServiceRequestHandler2.sendRequest(SECURE, null);
            fail();
        } catch (EsriSecurityException e) {
            assertEquals(EsriSecurityException.AUTHENTICATION_FAILED, e.getCode());
        }
    }

    @Test
    public void aServiceErrorReplyBecomesAServiceException() throws Exception {
        try {
            // The service error reply's code and message become the exception's code and message.
            ServiceRequestHandler2.sendRequest("https://localhost/maps/rest/services/Missing/MapServer", null);
            fail();
        } catch (EsriServiceException e) {
            assertEquals(400, e.getCode());
            assertEquals("Service Missing not found", e.getMessage());
        }
    }
}
