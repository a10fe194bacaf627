package com.esri.core.internal.io.handler;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * Static helpers that send a request through the inherited httpClient, add a token or HTTP
 * credentials from the request context, and treat an image request answered with a JSON error as a
 * cue to renew the token and retry once.
 */
public class ServiceRequestHandler extends ServiceRequests {
  private static final long serialVersionUID = 1L;

  /**
   * Fetch data from a URL in a byte buffer
   * 
   * @param url
   *          - resource url
   * @param params
   *          - rest parameters
   * @return data raw buffer
   * @throws Exception
   */
  public static byte[] fetchBytes(String url, Map<String, String> params)
      throws Exception {
    return fetchBytesWithCredentials(url, params, null);
  }
  public static byte[] fetchBytesWithCredentials(String url,
      Map<String, String> params,
      AuthenticatedUrl c) throws Exception {

    return fetchBytesWithListener(url, params, c, null);

  }

   /**
    * Returns the whole body as bytes, or null when a listener intercepts the response. The finally
    * block consumes the current entity even after a throw, so its connection is released.
    */
   public static byte[] fetchBytesWithListener(String url,
       Map<String, String> params, AuthenticatedUrl c, ResponseListener listener)
       throws Exception {

    HttpUriRequest request = null;
    HttpUriRequest request2 = null;
    byte[] result = null;

    HttpEntity entity = null;
    boolean imageError;

    String requestUrl = appendAuth(url, c);

    try {

      UserCredentials.AuthenticationType type = c != null && c.credentials != null ?
              c.credentials.getAuthenticationType() : null;
      // params may be null on entry. It is created here only when a token has to be added, so
      // later checks must still allow null.
      if (type == UserCredentials.AuthenticationType.TOKEN) {
        String token = getToken(c);
      if (token != null) {
            if (params == null) {
               params = new HashMap<String, String>();
            }
            // This writes into the caller's map, so the token stays in it after the call returns.
            params.put("token", token);
      }
      } else if (type == UserCredentials.AuthenticationType.HTTP) {
         setCredentials2(url, c.credentials);
      }

      request = buildRequest(requestUrl, params, getReferer(c), false);

      request.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS,
            Boolean.TRUE);

    HttpResponse response = httpClient.execute(request);

      checkHttpResponse(response);

    entity = response.getEntity();

      // The body is read in full before the content type is checked, so an error JSON can be
      // parsed from the same bytes.
      result = EntityUtils.toByteArray(entity);

      // Only f=image requests are checked. A text content type there means the server sent an
      // error instead of an image.
      if (params != null && params.containsKey("f")
            && params.get("f").equals("image")) {
      if (entity.getContentType() != null
            && !entity.getContentType().getValue().equals("")
            && entity.getContentType().getValue().contains("text")) {
        imageError = true;
      } else {
        imageError = false;
        }

        if (imageError) {
          // determine if this error is due to token being expired, if so,
          // fail over to token service.
        EsriServiceException mse = null;
        JsonParser json = null;
        // A JsonParseException leaves mse null, so a text body that is not JSON is returned as if
        // it were the image.
        try {
          json = JsonUtils.createParser(result);
          json.nextToken();
          mse = EsriServiceException.fromJson(json);
        } catch (JsonParseException e) {
          // assume not an error.
        } finally {
          if (json != null) {
            json.close();
          }
        }

        if (mse != null) {

          // the server returned an error instead of an image.
          result = null;

          // Without a token there is nothing to renew, so the error goes straight to the caller.
          if (!usesToken(c)) {
            // failed by binary image not returned properly, and not
            // using token, most likely cause is bad parameters for the
            // web-services url.
            throw new EsriServiceException(
                  "Requested an image but received content type text."
                  + " Either the token used to access this server has"
                  + " expired or the parameters of this request are"
                  + " invalid.");
          } else {
            // The first request is aborted and cleared so the catch block does not abort it again.
            // request2 takes over that role.
            request.abort();
            request = null;
            
            // An interrupt here stops the retry before a new token is fetched.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
            }
            fetchToken(c, 1);
            // params is non-null here because the f=image check above matched it.
            params.put("token", getToken(c));
            request2 = buildRequest(requestUrl, params, getReferer(c), false);

        HttpResponse response2 = httpClient.execute(request2);
        checkHttpResponse(response2);

          HttpEntity entity2 = response2.getEntity();

            if (params.containsKey("f")
                  && params.get("f").equals("image")) {
          // Unlike the first check, an empty content type also counts as failure on the retry.
          // Only one retry is made.
          if (entity2.getContentType() != null
              && (entity2.getContentType().getValue().equals("") || entity2
                  .getContentType().getValue().contains("text"))) {
              //failed by binary image not returned properly
              throw new EsriServiceException(
                    "Requested an image but received content type text."
                    + " Either the token used to access this server has"
                    + " expired or the parameters of this request are"
                    + " invalid.");
          }
        }

          // Pointing entity at the retry makes the finally block consume the retry's body. The
          // first body was already read in full.
          entity = entity2;
          result = EntityUtils.toByteArray(entity2);

                  // check for intercepted response
                  if (listener != null) {
                    // When the retry is intercepted, the method returns at once, so the listener
                    // never sees the first response.
                    if (listener.onResponseInterception(response2)) {
                      // new request, return null to
                      // signal current request is done.
                      return null;
                    }
                  }
                  return result;
          }
        }
      }
      }

      // check for intercepted response
      if (listener != null) {
        // An interception discards the bytes already read.
        if (listener.onResponseInterception(response)) {
          // new request, return null to
          // signal current request is done.
          result = null;
        }
      }
    } catch (Exception e) {
      // Either request may still be open when the exception arrives. Aborting it releases its
      // connection.
      if (request != null) {
        request.abort();
      }
      if (request2 != null) {
        request2.abort();
      }

      if (e instanceof HttpResponseException) {
        String errMsg = e.getMessage();
        // Both exception types map an unauthorized answer to the same EsriSecurityException, so
        // callers handle a single type.
        if (errMsg.contains("Unauthorized")) {
          throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
              "Invalid or missing user credentials", e);
        }

        throw e;
      } else if (e instanceof EsriServiceException) {
        EsriServiceException se = (EsriServiceException) e;
        if (se.getMessage().trim().contains("Unauthorized")
            || se.getCode() == 401) {
          throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
              "Invalid or missing user credentials", e);
        }

        if (se.getCode() == 302 || se.getCode() == 301) {
          int index = se.getMessage().indexOf(':');
          String authority = se.getMessage().substring(0, index);
          String fragment = se.getMessage().substring(index + 1);
          URI u = new URI(authority, fragment, null);
          String newUrl = u.toString();

          // Each further redirect recurses again. The listener is not passed on to the new
          // request.
          return fetchBytesWithCredentials(newUrl, params, c);
        }
      }
      throw e;
    } finally {
      if (entity != null) {
        try {
          // A SocketException while releasing the entity is only printed, and the result is still
          // returned.
          entity.consumeContent();
        } catch (SocketException e) {
          e.printStackTrace();
        }
      }
    }

    return result;
  }

  public static InputStream openInputStream(final String url,
      final Map<String, String> params, AuthenticatedUrl c) throws Exception {

    return openInputStreamInternal(url, params, -1L, 1, c, null);

  }

  public static InputStream openInputStreamFrom(final String url,
      final Map<String, String> params, long contentLength, AuthenticatedUrl c,
      ResponseListener listener) throws Exception {

    return openInputStreamInternal(url, params, contentLength, 1, c, listener);
  }

  /**
   * On success the returned stream is live and unread, and the caller owns it. retryCount starts
   * at 1 and counts retries that checkErrorResponse asks for.
   */
  private static InputStream openInputStreamInternal(String url,
      Map<String, String> params, long contentLength, int retryCount, AuthenticatedUrl c,
      ResponseListener listener) throws Exception {

    HttpUriRequest request = null;
    HttpUriRequest request2 = null;
    HttpEntity entity = null;

    String requestUrl = appendAuth(url, c);

    try {

      UserCredentials.AuthenticationType type = c != null && c.credentials != null ?
              c.credentials.getAuthenticationType() : null;

      // Unlike fetchBytes, no token is added to params when the URL already carries one.
      if (type == UserCredentials.AuthenticationType.TOKEN && !url.contains("token=")) {
        String token = getToken(c);
      if (token != null) {
            if (params == null) {
               params = new HashMap<String, String>();
            }
            params.put("token", token);
      }
      } else if (type == UserCredentials.AuthenticationType.HTTP) {
         setCredentials2(url, c.credentials);
      }

      request = buildRequest(requestUrl, params, getReferer(c), false);

      request.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS,
            Boolean.TRUE);
    // contentLength works as a resume offset. 5000 sends "Range: bytes=5000-", which asks for byte
    // 5000 to the end. -1 asks for the whole body.
    if (contentLength > -1L) {
        request.addHeader("Range", "bytes=" + contentLength + "-");
    }

       HttpResponse response = httpClient.execute(request);
       checkHttpResponse(response);

    entity = response.getEntity();

      InputStream stream = entity.getContent();

      if (params != null && params.containsKey("f")
            && params.get("f").equals("image")) {
      if (entity.getContentType() != null
            && !entity.getContentType().getValue().equals("")
            && entity.getContentType().getValue().contains("text")) {
          // determine if this error is due to token being expired, if so, fail over
          // to token service.
        ByteArrayOutputStream imageOutput = new ByteArrayOutputStream();
        int b;
        while ((b = stream.read()) != -1) {
          imageOutput.write(b);
        }
        byte[] imageBody = imageOutput.toByteArray();
        stream = new ByteArrayInputStream(imageBody);
        EsriServiceException mse = null;
        JsonParser json = null;
        try {
          // Here the error is parsed from a buffered copy of the body, so the stream stays unread.
          json = JsonUtils.createParser(imageBody);
          json.nextToken();
          mse = EsriServiceException.fromJson(json);
        } catch (JsonParseException e) {
          // assume not an error.
        } finally {
          if (json != null) {
            json.close();
          }
        }

        if (mse != null) {

            // the server returned an error instead of an image.

          // if this request uses a token, then the token service could
            // be used to renew the token.
          if (usesToken(c)) {
              request.abort();
              request = null;

              if (Thread.currentThread().isInterrupted()) {
                  throw new InterruptedIOException();
              }
            fetchToken(c, 1);
            // params is non-null because the f=image check matched it.
            params.put("token", getToken(c));
            request2 = buildRequest(requestUrl, params, getReferer(c), false);
            if (contentLength > -1L) {
                request2.addHeader("Range", "bytes=" + contentLength + "-");
            }

          HttpResponse response2 = httpClient.execute(request2);
          checkHttpResponse(response2);

            // check for intercepted response
            if (listener != null) {
              if (listener.onResponseInterception(response2)) {
              // new request, return null to
                  // signal current request is done.
                  return null;
              }
            }
            // On success the retry's stream is returned and request2 is left open for the caller
            // to read.
            entity = response2.getEntity();

              if (params.containsKey("f")
                    && params.get("f").equals("image")) {
            if (entity.getContentType() != null
                && (entity.getContentType().getValue().equals("") || entity
                    .getContentType().getValue().contains("text"))) {
              // might have been an error again with the new token
                // failed by binary image not returned properly
                throw new EsriServiceException(
                    "Requested an image but received content type text."
                    + " Either the token used to access this server has"
                    + " expired or the parameters of this request are"
                    + " invalid.");
                }
            }
            return entity.getContent();
          } else {
              // failed by binary image not returned properly,
              // and not using token, most likely cause is bad parameters
              // for the service url.
              throw new EsriServiceException(
                  "Requested an image but received content type text."
                  + " Either the token used to access this server has"
                  + " expired or the parameters of this request are"
                  + " invalid.");
          }
        }
      }
    } else if (params != null && params.containsKey("f")
          && params.get("f").equals("json")
          && (params.get("jsonStream") == null || (entity.getContentLength() >= 0 && entity.getContentLength() < 1024))
            && entity.getContentType() != null
            && entity.getContentType().getValue().startsWith("text")) {

        // can only check errors on a size limited stream, because we may
      // have to consume the entire content.

      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // The whole body is copied byte by byte. When jsonStream is set, only bodies known to be
      // under 1024 bytes are buffered.
      int t;
      while ((t = stream.read()) != -1) {
        output.write(t);
      }
    output.flush();
    final byte[] buffer = output.toByteArray();
      // The bytes are decoded with the platform default charset for the error check only. The
      // caller gets the original bytes.
      String result = new String(buffer);

      // return the resulting new stream.
      stream = new ByteArrayInputStream(buffer);

      // check if an error occured.
    try {
          // A second parser reads the same buffer, so the stream handed back stays unread.
          JsonParser json = JsonUtils.jsonFactory
              .createJsonParser(new ByteArrayInputStream(buffer));
        json.nextToken();

        // The one-element array lets checkErrorResponse hand back an exception as well as the URL
        // it returns.
        EsriSecurityException[] ex = new EsriSecurityException[1];

          // need to check the stream for an error before retuning it.
          String newUrl = checkErrorResponse(result, json, requestUrl, ex, retryCount, c);

          // A non-null URL means the request is retried there. The incremented retryCount tells
          // the next call how many tries were made.
          if (newUrl != null) {
            request.abort();
            request = null;
            retryCount++;
            return openInputStreamInternal(newUrl, params, contentLength, retryCount, c, listener);
          } else if (ex[0] != null) {
            throw ex[0];
          }

    } catch (JsonParseException e) {
        // ignore. couldn't parse the response, the response was not an exception.
    }

    }

      // check for intercepted response
      if (listener != null) {
        if (listener.onResponseInterception(response)) {
        // new request, return null to
            // signal current request is done.
            return null;
        }
      }

    return stream;
    } catch (Exception e) {
      if (request != null) {
        request.abort();
      }
      if (request2 != null) {
        request2.abort();
      }

      // Same mapping as fetchBytesWithListener, but with no 301/302 handling.
      if (e instanceof HttpResponseException) {
        String errMsg = e.getMessage();
        if (errMsg.contains("Unauthorized")) {
          throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
              "Invalid or missing user credentials", e);
        }

        throw e;
      } else if (e instanceof EsriServiceException) {
        EsriServiceException se = (EsriServiceException) e;
        if (se.getMessage().trim().contains("Unauthorized")
            || se.getCode() == 401) {
          throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
              "Invalid or missing user credentials", e);
        }
      }
      throw e;
    }
  }

}
