/*
 * Sends HTTP GET or POST requests through the shared client inherited from EsriHttpUtils,
 * returning either the whole body as bytes or a live stream. Both paths resolve the URL, attach a
 * token parameter or HTTP credentials taken from the AuthenticatedUrl, and let addUrlParams choose
 * between GET and POST. When an image was requested but text came back, the body is parsed as a
 * service error, and token-protected URLs get one retry with a freshly fetched token. Unauthorized
 * responses become EsriSecurityException. requestBytes also follows 301/302 reported as
 * EsriServiceException, while the stream path re-requests JSON error responses that name another
 * resource.
 */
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class HttpRequestHandler2 extends EsriHttpUtils {
  private static final long serialVersionUID = 1L;

  /**
   * Executes http requests/posts accepting a Map of parameter name-value pairs
   */
  public static byte[] requestBytes(String furl, Map<String, String> params) throws Exception {
    // The shorter overloads call the four-argument form with null for whatever is omitted.
    return requestBytes(furl, params, null);
  }
  
  /**
   * Executes http requests/posts accepting a Map of parameter name-value pairs
   */
  public static byte[] requestBytes(String furl, Map<String, String> params, AuthenticatedUrl authUrl) throws Exception {
    return requestBytes(furl, params, authUrl, null);
  }

  /**
   * Executes http requests/posts accepting a Map of parameter name-value pairs
   */
  public static byte[] requestBytes(String furl, Map<String, String> params, AuthenticatedUrl authUrl, ResponseListener onRequestListener)
      throws Exception {
    HttpEntity entity = null;
    HttpUriRequest httpRequest = null;
    HttpUriRequest retryRequest = null;

    // Resolved once up front and reused by the retry and redirect paths, while HTTP credentials
    // are registered against the unresolved furl.
    String resolvedRequestUrl = EsriHttpUtils.resolveUrl(furl, authUrl);

    try {
      List<NameValuePair> pairs = new ArrayList<NameValuePair>();
      // Credentials come only from authUrl. Without them authType is null and the request goes out
      // unauthenticated.
      UserCredentials creds = (authUrl != null && authUrl.credentials != null) ? authUrl.credentials : null;
      UserCredentials.AuthenticationType authType = creds != null ? creds.getAuthenticationType() : null;

      if (authType == UserCredentials.AuthenticationType.TOKEN) {
        String token = EsriHttpUtils.resolveToken(authUrl);
        if (token != null) {
          // The token is written into the caller's map, and a new map is created only when params
          // is null. The retry path later overwrites this same key.
          if (params == null) {
            params = new HashMap<String, String>();
          }
          params.put("token", token);
        }
      } else if (authType == UserCredentials.AuthenticationType.HTTP) {
        setCredentials2(furl, creds);
      }

      // addUrlParams fills pairs, and its return value picks GET over POST.
      boolean isGetMethod = addUrlParams(resolvedRequestUrl, params, pairs);
      if (isGetMethod) {
        httpRequest = buildGet(resolvedRequestUrl, pairs, getReferer(authUrl));
      } else {
        httpRequest = buildPost(resolvedRequestUrl, pairs, getReferer(authUrl));
      }

      // The client follows redirects itself before checkResponseStatus looks at the final
      // response.
      httpRequest.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, Boolean.TRUE);

      HttpResponse response = httpClient.execute(httpRequest);

      checkResponseStatus(response);

      entity = response.getEntity();
      // The body is read fully here, so the entity can be consumed in finally whatever the
      // outcome.
      byte[] content = EntityUtils.toByteArray(entity);

      // Only an f=image request answered with a non-empty content type containing "text" is
      // treated as a possible error. Example: f=image with "text/plain;charset=utf-8" enters;
      // "image/png" or a missing header goes straight on to the listener.
      if (params != null && params.containsKey("f") && params.get("f").equals("image") && entity.getContentType() != null
          && !entity.getContentType().getValue().equals("") && entity.getContentType().getValue().contains("text")) {

        EsriServiceException exception = null;
        JsonParser jsonParser = null;
        try {
          // A body that is not JSON leaves exception null, so the text bytes are returned as if
          // they were the image.
          jsonParser = JsonUtils.createParser(content);
          jsonParser.nextToken();
          exception = EsriServiceException.fromJson(jsonParser);
        } catch (JsonParseException e) {
        } finally {
          if (jsonParser != null) {
            jsonParser.close();
          }
        }

        // check to see if we need to invalidate the token and retry
        if (exception != null) {
          content = null;
          //further check if this url expects a token
          if (requiresToken(authUrl)) {
            // The first request is aborted and cleared so the catch block does not abort it again.
            // params is non-null here because the f=image check above required it.
            httpRequest.abort();
            httpRequest = null;

            // don't fetch a new token if the thread was interrupted
            if (Thread.currentThread().isInterrupted()) {
              throw new InterruptedIOException();
            }

            // fetch a new token
            fetchToken(authUrl, 1);
            // reset the token on the request, and try again
            params.put("token", EsriHttpUtils.resolveToken(authUrl));
            // The pairs are rebuilt from scratch so the new token replaces the old one in the
            // request.
            List<NameValuePair> pairs2 = new ArrayList<NameValuePair>();
            boolean isGetMethod2 = addUrlParams(resolvedRequestUrl, params, pairs2);
            if (isGetMethod2) {
              retryRequest = buildGet(resolvedRequestUrl, pairs2, getReferer(authUrl));
            } else {
              retryRequest = buildPost(resolvedRequestUrl, pairs2, getReferer(authUrl));
            }
            HttpResponse retryResponse = httpClient.execute(retryRequest);
            checkResponseStatus(retryResponse);
            HttpEntity retryEntity = retryResponse.getEntity();
            // if we are asking for f=image, make sure the content type is not text
            Header contentType = retryEntity.getContentType();
            // Unlike the first check, an empty content type also counts as failure here, and there
            // is no second retry.
            if (params.containsKey("f") && (params.get("f").equals("image"))) {
              if (contentType != null && (contentType.getValue().equals("") || contentType.getValue().contains("text"))) {
                throw new EsriServiceException(
                    "Requested an image but received content type text. Either the token used to access this server has expired or the parameters of this request are invalid.");
              }
            }
            // Replacing entity makes finally consume the retry entity; the first one was already
            // drained by toByteArray.
            entity = retryEntity;
            
            // A listener that returns true takes over the response, and the method returns null.
            if (onRequestListener != null && onRequestListener.onResponseInterception(retryResponse))
              return null;

            return EntityUtils.toByteArray(retryEntity);
            
          } else {
            // An error for a URL that takes no token is final.
            throw new EsriServiceException(
                "Requested an image but received content type text. Either the token used to access this server has expired or the parameters of this request are invalid.");
          }
        }
      }
      
      if (onRequestListener != null && onRequestListener.onResponseInterception(response))
        return null;

      return content;
    } catch (Exception e) {
      // On any failure both requests are aborted so their connections are released.
      if (httpRequest != null) {
        httpRequest.abort();
      }
      if (retryRequest != null)
        retryRequest.abort();

      // Only HttpResponseException and EsriServiceException are remapped; any other exception is
      // rethrown as is.
      if (e instanceof HttpResponseException)
        if (e.getMessage().contains("Unauthorized"))
          throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials", e);
        else
          throw e;

      if (e instanceof EsriServiceException)
        if (e.getMessage().trim().contains("Unauthorized")
            || ((EsriServiceException) e).getCode() == 401) {
          throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials", e);
        } else if (((EsriServiceException) e).getCode() == 302 || ((EsriServiceException) e).getCode() == 301) {
          String locationHeaderUrl = e.getMessage();
          int j = locationHeaderUrl.indexOf(':');
          URI uri = new URI(locationHeaderUrl.substring(0, j), locationHeaderUrl.substring(j + 1), null);
          return requestBytes(uri.toString(), params, authUrl, onRequestListener);
        } else
          throw e;

      throw e;
    } finally {
      // Consuming the entity releases the connection. A socket error here is only printed, so it
      // cannot replace the returned value or the exception already in flight.
      if (entity != null) {
        try {
          entity.consumeContent();
        } catch (SocketException se) {
          se.printStackTrace();
        }
      }
    }

  }

  /**
   * Executes http requests/posts accepting a Map of parameter name-value pairs
   */
  public static InputStream requestStream(String url, Map<String, String> params, AuthenticatedUrl authUrl) throws Exception {
    // Starts at try 1 with no Range header (rangeStart -1).
    return executeStream(url, params, -1, 1, authUrl, null);
  }
  
  public static InputStream requestStream(String url, Map<String, String> params, long rangeStart,
      AuthenticatedUrl authUrl, ResponseListener onRequestListener) throws Exception {
    return executeStream(url, params, rangeStart, 1, authUrl, onRequestListener);
  }

  /**
   * tryNum starts at 1, grows by one for each resource checkErrorResponse redirects the request
   * to, and is passed into checkErrorResponse each time.
   */
  private static InputStream executeStream(String furl, Map<String, String> params, long rangeStart, int tryNum,
      AuthenticatedUrl authUrl, ResponseListener onRequestListener) throws Exception {
    HttpUriRequest httpRequest = null;
    HttpUriRequest retryRequest = null;
    // httpRequest2 is the request actually built. httpRequest aliases it for the catch block and
    // is cleared once the request has been aborted on purpose.
    HttpUriRequest httpRequest2 = null;
    
    String resolvedRequestUrl = EsriHttpUtils.resolveUrl(furl, authUrl);

    try {

      List<NameValuePair> pairs = new ArrayList<NameValuePair>();
      UserCredentials creds = (authUrl != null && authUrl.credentials != null) ? authUrl.credentials : null;
      UserCredentials.AuthenticationType authType = creds != null ? creds.getAuthenticationType() : null;

      if (authType == UserCredentials.AuthenticationType.TOKEN) {
        String token = EsriHttpUtils.resolveToken(authUrl);
        if (token != null) {
          if (params == null) {
            params = new HashMap<String, String>();
          }
          params.put("token", token);
        }
      } else if (authType == UserCredentials.AuthenticationType.HTTP) {
        setCredentials2(furl, creds);
      }

      boolean isGetMethod = addUrlParams(resolvedRequestUrl, params, pairs);
      if (isGetMethod) {
        httpRequest2 = buildGet(resolvedRequestUrl, pairs, getReferer(authUrl));
      } else {
        httpRequest2 = buildPost(resolvedRequestUrl, pairs, getReferer(authUrl));
      }

      httpRequest2.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, Boolean.TRUE);
      httpRequest = httpRequest2;

      // Resumes a download: rangeStart 1024 sends "Range: bytes=1024-", while -1 sends no header.
      if (rangeStart > -1) {
        httpRequest2.addHeader("Range", "bytes=" + rangeStart + "-");
      }

      HttpResponse response = httpClient.execute(httpRequest2);
      checkResponseStatus(response);
      HttpEntity ent = response.getEntity();

      // The stream stays open and is returned to the caller, so no finally consumes the entity on
      // this path.
      InputStream content = ent.getContent();

      if (params != null && params.containsKey("f") && params.get("f").equals("image") && ent.getContentType() != null
          && !ent.getContentType().getValue().equals("") && ent.getContentType().getValue().contains("text")) {
        EsriServiceException exception = null;
        JsonParser jsonParser = null;
        try {
          jsonParser = JsonUtils.createParser(content);
          jsonParser.nextToken();
          exception = EsriServiceException.fromJson(jsonParser);
        } catch (JsonParseException e) {
          // Here unparseable text is an error, unlike requestBytes, which returns such text as the
          // body.
          throw new EsriServiceException(
              "Requested an image but received content type text. Either the token used to access this server has expired or the parameters of this request are invalid.");
        }finally
        {
          if (jsonParser != null) {
            jsonParser.close();
          }
        }
        if (exception != null) {
          // Same single token retry as in requestBytes.
          if (requiresToken(authUrl)) {
            httpRequest2.abort();
            httpRequest = null;

            // don't fetch a new token if the thread was interrupted
            if (Thread.currentThread().isInterrupted()) {
              throw new InterruptedIOException();
            }

            // fetch a new token
            fetchToken(authUrl, 1);
            // reset the token on the request, and try again
            params.put("token", EsriHttpUtils.resolveToken(authUrl));
            List<NameValuePair> pairs2 = new ArrayList<NameValuePair>();
            boolean isGetMethod2 = addUrlParams(resolvedRequestUrl, params, pairs2);
            if (isGetMethod2) {
              retryRequest = buildGet(resolvedRequestUrl, pairs2, getReferer(authUrl));
            } else {
              retryRequest = buildPost(resolvedRequestUrl, pairs2, getReferer(authUrl));
            }
            HttpResponse retryResponse = httpClient.execute(retryRequest);
            checkResponseStatus(retryResponse);
            HttpEntity retryEnt = retryResponse.getEntity();
            
            // The listener sees the retry response before its content type is checked, which is
            // the opposite order to requestBytes.
            if (onRequestListener != null && onRequestListener.onResponseInterception(retryResponse))
              return null;
            
            // if we are asking for f=image, make sure the content type is not text
            Header retryContentType = retryEnt.getContentType();
            if (params.containsKey("f") && (params.get("f").equals("image"))) {
              if (retryContentType != null && (retryContentType.getValue().equals("") || retryContentType.getValue().contains("text"))) {
                throw new EsriServiceException(
                    "Requested an image but received content type text. Either the token used to access this server has expired or the parameters of this request are invalid.");
              }
            }
            
            return retryEnt.getContent();
          } else {
            throw new EsriServiceException(
                "Requested an image but received content type text. Either the token used to access this server has expired or the parameters of this request are invalid.");
          }
        }
      } else {
        // For f=json, a text response may carry an error object, so it is inspected before the
        // stream is handed out.
        if (params != null && params.containsKey("f") && params.get("f").equals("json")) {
          String error = null;

          // when a json stream is requested, only inspect responses known to be smaller than 1 KB
          long length = ent.getContentLength();
          // A jsonStream request with unknown length (-1) or 1024 bytes or more is returned
          // unread.
          if (params.get("jsonStream") == null || (length >= 0 && length < 1024)) {
            if (ent.getContentType() != null) {
              String contentType = ent.getContentType().getValue();
              if (contentType.startsWith("text")) {
                // The body is buffered, then content is replaced by a stream over the same bytes
                // so the caller still receives the whole response.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int ch = 0;
                while ((ch = content.read()) != -1) {
                  bos.write(ch);
                }
                bos.flush();
                byte[] bytes = bos.toByteArray();
                // Decoded with the platform default charset for checkErrorResponse.
                error = new String(bytes);
                content = new ByteArrayInputStream(bytes);

                // Text that is not JSON is returned unchanged.
                JsonParser jsonParser = null;
                try {
                  jsonParser = JsonUtils.jsonFactory.createJsonParser(new ByteArrayInputStream(bytes));
                  jsonParser.nextToken();

                  // One-element array used as an out parameter for an exception checkErrorResponse
                  // may report.
                  EsriSecurityException[] exceptions = new EsriSecurityException[1];
                  String resource = checkErrorResponse(error, jsonParser, resolvedRequestUrl, exceptions, tryNum, authUrl);

                  // A non-null resource means the request is repeated against that URL with tryNum
                  // one higher. The current request is aborted and cleared first so the catch
                  // block skips it.
                  if (resource != null) {
                    httpRequest.abort();
                    httpRequest = null;
                    tryNum++;
                    return executeStream(resource, params, rangeStart, tryNum, authUrl, onRequestListener);
                  } else if (exceptions[0] != null) {
                    throw exceptions[0];
                  }
                } catch (JsonParseException e) {
                  // ignore
                }
              }
            }
          }
        }
      }

      // Reached for normal responses and for text that produced no error.
      if (onRequestListener != null && onRequestListener.onResponseInterception(response))
        return null;
      
      return content;
    } catch (Exception e) {
      if (httpRequest != null) {
        httpRequest.abort();
      }
      if (retryRequest != null)
        retryRequest.abort();

      if (e instanceof HttpResponseException)
        if (e.getMessage().contains("Unauthorized"))
          throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials", e);
        else
          throw e;

      // This path has no redirect handling, so 301/302 errors are rethrown.
      if (e instanceof EsriServiceException) {
        if (e.getMessage().trim().contains("Unauthorized")
            || ((EsriServiceException) e).getCode() == 401) {
          throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials", e);
        } else
          throw e;
      }

      throw e;
    }

  }
}
