/*
 * Sends a request to a service URL and returns the body as a UTF-8 string. executeWithRedirect
 * adds a token parameter when resolveToken yields one, lets addUrlParams choose GET or POST, and
 * runs the request through the shared httpClient with a handler that checks the status before
 * reading the entity. SSL errors and unauthorized responses are turned into EsriSecurityException.
 * A 302 reported as EsriServiceException is followed by calling executeWithRedirect again.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.util.EntityUtils;

public class ServiceRequest extends EsriHttpUtils {
  private static final long serialVersionUID = 1L;
  /**
   * The count starts at 1 and a redirect is followed only while count < 10, so at most nine
   * redirects happen before the 302 exception is rethrown.
   */
  private static final int MAX_REDIRECTS = 10;

  public static final String executeRequest(String url, Map<String, String> params) throws Exception {
    return executeWithRedirect(url, params, 1);
  }

  private static final String executeWithRedirect(String url, Map<String, String> params, int count) throws Exception {
    String httpResponse = null;
    HttpUriRequest request = null;

    try {
      List<NameValuePair> list = new ArrayList<NameValuePair>();

      AuthenticatedUrl authUrl = AuthenticatedUrl.create(url, null);
      String token = null;
      if ((token = resolveToken(authUrl)) != null) {
        if (params == null) {
          params = new HashMap<String, String>();
        }
        // When the caller passed a map, the token is written into that same map.
        params.put("token", token);
      }
      boolean isGet = addUrlParams(url, params, list);
      String referer = getReferer(authUrl);
      request = isGet ? buildGet(url, list, referer) : buildPost(url, list, referer);
      httpResponse = httpClient.execute(request, new BasicResponseHandler() {
        @Override
        public String handleResponse(final HttpResponse response) throws IOException, HttpResponseException {
          checkResponseStatus(response);
          return EntityUtils.toString(response.getEntity(), "UTF-8");
        };
      });
    } catch (SSLException ssle) {
      throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE,
          "Untrusted server certificate from " + url, ssle);
    } catch (HttpResponseException authEx) {
      if (authEx.getMessage().contains("Unauthorized")) {
        throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
            "Invalid or missing user credentials", authEx);
      }
      throw authEx;
    } catch (EsriServiceException esrie) {
      if (esrie.getCode() == HttpStatus.SC_UNAUTHORIZED || esrie.getMessage().trim().contains("Unauthorized")) {
        throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
            "Invalid or missing user credentials", esrie);
      } else if (esrie.getCode() == HttpStatus.SC_MOVED_TEMPORARILY && count < MAX_REDIRECTS) {
        // The exception message is used as the redirect target. No params are passed, so the
        // original parameters are not resent, though a token is added again if one resolves.
        String location = esrie.getMessage();
        return executeWithRedirect(location, null, count + 1);
      } else {
        throw esrie;
      }
    }
    return httpResponse;
  }
}
