package com.esri.core.internal.io.handler;

import com.esri.core.internal.util.ArcGISRuntimeInfo;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.util.StringUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.HttpRequestHandler;
import com.esri.core.io.HttpRequestListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.io.UserCredentials.AuthenticationType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.Serializable;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Every member is static, so all callers share the same client, cookie policy, credentials and
 * host list.
 */
public abstract class ServiceRequests implements Serializable {

  public static final String UTF8 = "UTF-8";
  /**
   * Upper bound for the numTriesAuthenticate counter in checkErrorResponse and requestToken; token
   * fetches are attempted only while the counter is below 3.
   */
  public static final int MAX_RETRIES = 3;
  public static final int SOCKET_BUFFER_SIZE = 8 * 1024;
  /**
   * Milliseconds, so both the connect and the read timeout are 20 minutes; setConnectionTimeout
   * can change the connect value later on the shared client only.
   */
  public static final int CONNECTION_TIMEOUT = 1200000;
  public static final int SOCKET_TIMEOUT = 1200000;
  /**
   * A GET whose full ASCII URL, with query, reaches 2000 characters is sent as a POST by
   * buildRequest instead.
   */
  private static final int MAX_GET_URL_LENGTH = 2000;
  private static final long serialVersionUID = 1L;

  /**
   * Built once in the static block; every request in this class goes through it, including token
   * and info calls.
   */
  protected static final DefaultHttpClient httpClient;
  protected static final ClientConnectionManager connectionManager;
  /**
   * Host keys (see getHostKey) that have HTTP credentials registered through setCredentials2;
   * detectAuthenticationType answers HTTP for these without sending a request.
   */
  protected static final List<String> authenticatedHosts = new ArrayList<String>();
  /**
   * Sent as the "clientid" value ("ref." plus this name), as the referer for generateToken calls
   * and as the third argument when a token is stored on the credentials.
   */
  private static String PRODUCT_NAME = "ArcGIS_AndroidSDK";
  private static final String SLASH = "/";
  private static final String SHARING_REST_PATH = "/sharing/rest/";
  private static final String SERVICES = "services";
  private static final String MOBILE = "mobile";
  private static final String SHARING = "sharing";
  private static final String ARCGIS_OUTPUT = "arcgisoutput";
  /**
   * Base user agent; buildUserAgent prefixes it with appName when one is set.
   */
  private static String userAgent = ArcGISRuntimeInfo.productName;
  private static String appName = null;
  /**
   * Stays null until setSslKeyStores runs; only openPostConnection uses it, while the HttpClient
   * path uses the https scheme in the registry.
   */
  private static SSLSocketFactory sslSocketFactory = null;

  static {
    // One parameter set is shared by the connection manager and the client, so later edits through
    // httpClient.getParams() reach new requests.
    final HttpParams params = new BasicHttpParams();
    // set the protocol version to the client
    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    // sets the charset to the content
    HttpProtocolParams.setContentCharset(params, UTF8);
    // Allows check for stale connections and corrects them
    HttpConnectionParams.setStaleCheckingEnabled(params, true);
    // sets connection timeout (how long to wait for connection to establish).
    HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
    // Socket timeout (how long to wait for data on an established connection)
    HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
    // How big a buffer to allocate for the data being send/received
    HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
    // disable the default-algorithm for following redirects on
    // GET-Operations
    HttpClientParams.setRedirecting(params, false);
    // At class load appName is still null, so the agent is userAgent alone; setAppName and
    // setUserAgent rebuild it.
    HttpProtocolParams.setUserAgent(params, userAgent);

    // HTTP scheme
    final SchemeRegistry schemeRegistry = new SchemeRegistry();
    // Registered for https on port 443; setSslKeyStores replaces this scheme with one built from
    // the given key and trust stores.
    final CustomSSLSocketFactory sslFactory = new CustomSSLSocketFactory();
    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schemeRegistry.register(new Scheme("https", sslFactory, 443));
    // A thread-safe pool, needed because the one static client serves callers on any thread.
    connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);

    httpClient = new DefaultHttpClient(connectionManager, params);
    // Failed requests are retried by the library's default handler before an IOException reaches
    // callers.
    httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler());
    // Pairs with the NTCredentials that setCredentials2 stores under an "ntlm" scope.
    httpClient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
    // Routes follow the JVM's default ProxySelector until setProxy installs its own planner.
    final ProxySelectorRoutePlanner routePlanner = new ProxySelectorRoutePlanner(httpClient.getConnectionManager()
        .getSchemeRegistry(), ProxySelector.getDefault());
    httpClient.setRoutePlanner(routePlanner);

    // The override only delegates to the superclass; redirects stay off client-wide, and
    // executeGet turns them on per request.
    DefaultRedirectHandler defaultRedirectHandler = new DefaultRedirectHandler() {
      @Override
      public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
        return super.getLocationURI(response, context);
      }
    };
    httpClient.setRedirectHandler(defaultRedirectHandler);

    // gzip is asked for only when the caller has not set its own Accept-Encoding; the response
    // interceptor below unpacks it.
    httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
      public void process(final HttpRequest request, final HttpContext context) {
        /* server gzip compression */
        if (!request.containsHeader("Accept-Encoding")) {
          request.addHeader("Accept-Encoding", "gzip");
        }
      }
    });

    // Lets an application listener, found through the HttpRequestHandler singleton, see or change
    // each request just before it is sent.
    httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
      public void process(final HttpRequest request, final HttpContext context) {
        HttpRequestHandler requestHandler = HttpRequestHandler.getInstance();
        HttpRequestListener requestListener = requestHandler.getHttpRequestListener();
        if (requestListener != null) {
          requestListener.onRequestInterception(request, context);
        }
      }
    });

    // Registers the "lenient" cookie spec and makes it the client's default policy in the next
    // step.
    httpClient.getCookieSpecs().register("lenient", new CookieSpecFactory() {
      @Override
      public CookieSpec newInstance(final HttpParams httpparam) {
        return new LenientCookieSpec();
      }
    });
    HttpClientParams.setCookiePolicy(httpClient.getParams(), "lenient");

    // This CookieManager becomes the JVM-wide CookieHandler, which serves the HttpURLConnection
    // path, not the HttpClient one.
    CookieManager cookieManager = new CookieManager();
    cookieManager.setCookiePolicy(new CookiePolicy() {
      @Override
      public boolean shouldAccept(URI uri, HttpCookie cookie) {
        // impose a max age on cookies which don't set a positive one
        if (cookie.getMaxAge() < 1) {
          // Long.MAX_VALUE seconds keeps session cookies and cookies with a zero or negative max
          // age for the whole process.
          cookie.setMaxAge(Long.MAX_VALUE);
        }

        // accept all cookies
        return true;
      }
    });
    CookieHandler.setDefault(cookieManager);

    // Runs on every response before callers see it: rewrites GP job redirects, then swaps in a
    // gunzipping entity.
    httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
      public void process(final HttpResponse response, final HttpContext context) {
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
          final Header[] headers = response.getHeaders("Location");
          if (headers != null) {
            for (final Header h : headers) {
              if (h.getValue().contains("GPServer") && h.getValue().contains("job")) {
                final HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                response.setReasonPhrase(target.getSchemeName() + "://" + target.getHostName()
                    + ((target.getPort() != -1) ? (":" + target.getPort()) : "") + h.getValue());
              }
            }
          }
        }
        // Stops at the first gzip codec, so the entity is wrapped once; without the wrapper
        // callers would read compressed bytes.
        final Header ceheader = response.getEntity().getContentEncoding();
        if (ceheader != null) {
          final HeaderElement[] codecs = ceheader.getElements();
          for (int i = 0; i < codecs.length; i++) {
            if (codecs[i].getName().equalsIgnoreCase("gzip")) {
              response.setEntity(new GzipEntity(response.getEntity()));
              return;
            }
          }
        }
      }
    });
  }

  /**
   * Applies to later HttpClient requests only; openPostConnection always uses CONNECTION_TIMEOUT.
   */
  public static void setConnectionTimeout(int timeout) {
    HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
  }

  public static void setUserAgent(final String agent) {
    ServiceRequests.userAgent = agent;
    // The stored agent is rebuilt so any appName set earlier is kept.
    HttpProtocolParams.setUserAgent(httpClient.getParams(), buildUserAgent());
  }

  public static void setAppName(final String appName) {
    ServiceRequests.appName = appName;
    // Takes effect for later requests on both paths, since openPostConnection also calls
    // buildUserAgent.
    HttpProtocolParams.setUserAgent(httpClient.getParams(), buildUserAgent());
  }

  /**
   * Example: appName "MyApp" and userAgent "Agent" give "MyApp/Agent"; a null or empty appName
   * gives "Agent".
   */
  private static String buildUserAgent() {
    if (StringUtils.isEmpty(appName)) {
      return userAgent;
    }
    return appName + '/' + userAgent;
  }

  /**
   * Returns an unconnected POST connection; the caller writes the body, then uses
   * checkConnectionResponse and readResponse.
   */
  static HttpURLConnection openPostConnection(String urlString, String contentType, String referer) throws IOException {
    URL url = new URL(urlString);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setConnectTimeout(CONNECTION_TIMEOUT);
    // This setter is static, so it turns off redirect following for every HttpURLConnection in the
    // JVM, not just this one.
    HttpURLConnection.setFollowRedirects(false);
    conn.setRequestProperty("User-Agent", buildUserAgent());
    conn.setRequestMethod("POST");
    // Chunked streaming in 64 KB chunks sends the body as it is written instead of buffering it
    // all to compute a length.
    conn.setChunkedStreamingMode(64 * 1024);
    conn.setRequestProperty("Accept-Encoding", "gzip");
    if (contentType != null) {
      conn.setRequestProperty("Content-Type", contentType);
    }
    if (referer != null) {
      conn.setRequestProperty("Referer", referer);
    }

    conn.setDoInput(true);
    conn.setDoOutput(true);
    conn.setUseCaches(false);
    // The custom factory is applied only after setSslKeyStores has set it; before that the
    // platform default is used.
    if (conn instanceof HttpsURLConnection) {
      if (ServiceRequests.sslSocketFactory != null)
        ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
    }
    return conn;
  }

  /**
   * Reads the whole body into a String as UTF-8, unzipping first when the Content-Encoding header
   * is exactly "gzip".
   */
  static String readResponse(HttpURLConnection conn) throws IOException {
    Reader in = null;
    InputStream reponseStream = conn.getInputStream();
    if ("gzip".equals(conn.getContentEncoding())) {
      reponseStream = new GZIPInputStream(reponseStream);
    }
    final CharArrayBuffer sb = new CharArrayBuffer(4 * 1024);
    try {
      in = new InputStreamReader(reponseStream, UTF8);
      final char[] tmp = new char[1024];
      // Each pass appends the l characters just read; read returns -1 at end of stream, which ends
      // the loop.
      for (int l = 0; (l = in.read(tmp)) != -1; sb.append(tmp, 0, l)) {
      }
    } finally {
      if (in != null) {
        // Closing the reader also closes the wrapped gzip and connection streams.
        in.close();
      }
    }
    return sb.toString();
  }

  /**
   * Wraps a gzip-encoded entity so callers read decompressed bytes; each getContent call wraps a
   * fresh GZIPInputStream around the inner content.
   */
  private static class GzipEntity extends HttpEntityWrapper {

    public GzipEntity(final HttpEntity entity) {
      super(entity);
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
      return new GZIPInputStream(wrappedEntity.getContent());
    }

    @Override
    public long getContentLength() {
      // -1 means unknown length, since the decompressed size differs from the Content-Length the
      // server sent.
      return -1;
    }
  }

  /**
   * Opens the response as a stream
   * 
   * @param s
   *          The url of the service
   * @param parameters
   *          Any additional parameters
   * @param ctx
   *          context
   * @return The data retrieved as a {@code InputStream}
   */
  public static final InputStream openStream(String s, Map<String, String> parameters, AuthenticatedUrl ctx)
      throws Exception {
    try {
      final String su = ServiceRequests.appendAuth(s, ctx);
      HttpUriRequest req = null;
      // When parameters is non-null the token is put into the caller's own map, so the caller sees
      // the added "token" entry.
      Map<String, String> p = parameters;
      // No context or no credentials gives null, and the request goes out with no authentication
      // added.
      UserCredentials.AuthenticationType auth = ctx == null || ctx.credentials == null ? null : ctx.credentials
          .getAuthenticationType();
      if (auth == UserCredentials.AuthenticationType.TOKEN) {
        final String token = ServiceRequests.getToken(ctx);
        if (token != null) {
          if (parameters == null) {
            p = new HashMap<String, String>();
          }
          p.put("token", token);
        }
      } else if (auth == UserCredentials.AuthenticationType.HTTP) {
        // HTTP credentials are registered for the host of the original URL s, not the adjusted su.
        ServiceRequests.setCredentials2(s, ctx.credentials);
      }
      // Asks for GET; buildRequest still switches to POST when the URL would be too long.
      req = ServiceRequests.buildRequest(su, p, ServiceRequests.getReferer(ctx), false);
      final HttpResponse response = httpClient.execute(req);
      ServiceRequests.checkHttpResponse(response);
      // The content stream is returned unread; the caller must read and close it to release the
      // pooled connection.
      return response.getEntity().getContent();
    } catch (SSLException e) {
      // SSL failures become UNTRUSTED_SERVER_CERTIFICATE; messages containing "Unauthorized", or
      // code 401 from checkHttpResponse, become AUTHENTICATION_FAILED; other errors pass through.
      throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE, "Untrusted server certificate from " + s, e);
    } catch (HttpResponseException e) {
      if (e.getMessage().contains("Unauthorized")) {
        throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials", e);
      } else {
        throw e;
      }
    } catch (EsriServiceException e) {
      if (e.getCode() == HttpStatus.SC_UNAUTHORIZED
          || e.getMessage().toString().trim().contains("Unauthorized")) {
        throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials", e);
      } else {
        throw e;
      }
    }
  }

  public static HttpResponse executeGet(String surl, List<NameValuePair> nvParams, String referer)
      throws ClientProtocolException, IOException {
    final HttpGet get = buildGetRequest(surl, nvParams, referer);
    // Redirect handling is switched on only for this request, overriding the client-wide setting.
    get.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, true);
    return httpClient.execute(get);
  }

  public static HttpGet buildGetRequest(String surl, List<NameValuePair> nvParams, String referer) {
    surl = normalizeUrl(surl);
    surl += ((nvParams == null || nvParams.isEmpty()) ? ""
        : (surl.contains("?") ? "&" : "?") + URLEncodedUtils.format(nvParams, UTF8));
    final HttpGet get = new HttpGet(surl);
    if (referer != null) {
      get.addHeader("Referer", referer);
    }
    return get;
  }

  public static HttpPost buildPostRequest(String surl, List<NameValuePair> nvParams, String referer)
      throws Exception {
    surl = normalizeUrl(surl);
    final HttpPost post = new HttpPost(surl);
    if (nvParams != null && !nvParams.isEmpty()) {
      // The form entity carries the parameters as UTF-8; with no parameters the POST has no body.
      post.setEntity(new UrlEncodedFormEntity(nvParams, UTF8));
    }
    if (referer != null) {
      post.addHeader("Referer", referer);
    }
    return post;
  }

  /**
   * Posts s as a UTF-8 string body with no referer; an empty or null s gives a POST with no body.
   */
  public static HttpPost buildStringPost(String surl, String s) throws IOException {
    surl = normalizeUrl(surl);

    final HttpPost post = new HttpPost(surl);
    if (StringUtils.isNotEmpty(s)) {
      post.setEntity(new StringEntity(s, UTF8));
    }
    return post;
  }

  /**
   * Example: isPost false and a 2100-character URL fails the length check and falls through to a
   * POST with the same parameters as a form body.
   */
  public static HttpUriRequest buildRequest(String s, Map<String, String> parameters, String referer, boolean isPost)
      throws Exception {
    final List<NameValuePair> nvParams = new ArrayList<NameValuePair>();
    addParams(parameters, nvParams);
    if (!isPost) {
      final HttpGet get = buildGetRequest(s, nvParams, referer);
      if (get.getURI().toASCIIString().length() < MAX_GET_URL_LENGTH) {
        return get;
      }
    }
    return buildPostRequest(s, nvParams, referer);
  }

  /**
   * Entries with a null or empty key, or a null value, are dropped; an empty value is kept.
   */
  public static final void addParams(final Map<String, String> parameters, final List<NameValuePair> nvParams)
      throws Exception {
    if (parameters != null && !parameters.isEmpty()) {
      for (final Entry<String, String> p : parameters.entrySet()) {
        final String key = p.getKey();
        final String value = p.getValue();
        if (!isEmpty2(key) && value != null) {
          nvParams.add(new BasicNameValuePair(key, value));
        }
      }
    }
  }

  private static final boolean isEmpty2(String s) {
    return s == null || s.length() < 1;
  }

  /**
   * Sets a custom truststore for performing SSL-based HTTP requests
   * 
   * @param trustStore
   *          the truststore
   * @see SslContextFactory
   */
  public static void setTrustStore(KeyStore trustStore) throws EsriSecurityException {
    // Passing null key store and password gives a factory that only changes which servers are
    // trusted.
    setSslKeyStores(null, null, trustStore);
  }

  /**
   * Sets key and trust stores to be used for performing SSL-based HTTP requests.
   * 
   * @param keyStore
   *          the keystore (contains the private keys and their X.509 certificates)
   * @param password
   *          The password to access entries
   * @param trustStore
   *          the truststore (contains the trusted certificate authorities)
   * @see SslContextFactory
   */
  public static void setSslKeyStores(KeyStore keyStore, String password, KeyStore trustStore)
      throws EsriSecurityException {
    try {
      // Any failure here, from the socket factory or the SSL context, is wrapped in
      // EsriSecurityException by the catch below.
      CustomSSLSocketFactory socketFactory = new CustomSSLSocketFactory(keyStore, password, trustStore);
      // Registering under "https" replaces the previous scheme in the shared registry, so later
      // HttpClient requests use the new stores.
      httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", socketFactory, 443));
      sslSocketFactory = SslContextFactory.createSslContext(keyStore, password, trustStore).getSocketFactory();
    } catch (Exception e) {
      throw new EsriSecurityException(e);
    }
  }

  /**
   * Returns a URL to retry (s, or an https form of it) after a token refresh or SSL switch, or
   * null. A non-auth service error is thrown; an auth error that cannot be retried is placed in
   * throwX[0], so callers must check that slot when null comes back.
   */
  static final String checkErrorResponse(String response, JsonParser jparser, String s,
      EsriSecurityException[] throwX, int numTriesAuthenticate, AuthenticatedUrl ctx) throws Exception {
    // Only the first 15 characters are searched, so "error" must be the first key. Example: a body
    // starting {"error":{"code" matches; a body of 14 characters or fewer is never treated as an
    // error.
    if (response.length() > 14 && response.substring(0, 15).indexOf("\"error\"") > -1) {
      final EsriServiceException ese = EsriServiceException.fromJson(jparser);
      // Invalid tokens (message text or code 498) are refreshed only when a token service URL is
      // known and fewer than three attempts have been made.
      if (ese.getMessage().toString().trim().contains("Invalid token")
          || ese.getCode() == 498) {
        if (getUrl(ctx) != null && numTriesAuthenticate < ServiceRequests.MAX_RETRIES) {
          if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
          }
          // The refreshed token is stored on the credentials by fetchToken, so the caller can
          // retry s unchanged.
          ServiceRequests.fetchToken(ctx, numTriesAuthenticate + 1);
          return s;
        } else {
          throwX[0] = new EsriSecurityException(EsriSecurityException.TOKEN_INVALID,
              "Invalid token used to access a secure service - " + s);
        }
      } else if (!ese.getMessage().toString().trim().contains("Unauthorized access")
          && !(ese.getCode() == HttpStatus.SC_UNAUTHORIZED)
          && !(ese.getCode() == 499)
          && !(ese.getCode() == HttpStatus.SC_FORBIDDEN)) {
        throw ese;
      } else {
        if (ese.getCode() == HttpStatus.SC_FORBIDDEN
            && ese.getMessage().trim().toString().toLowerCase().contains("ssl")
            && !s.toString().startsWith("https")) {
          return s.replace("http", "https");
        }

        // On 499 the credentials are switched to TOKEN, so later requests through openStream or
        // addAuthParams attach a token.
        if (ese.getCode() == 499 && ctx != null && ctx.credentials != null) {
          ctx.credentials.setAuthenticationType(AuthenticationType.TOKEN);
        }

        // This branch checks the service URL in ctx.url rather than a cached token service URL, so
        // it can retry before any token service is known.
        if (getRawUrl(ctx) != null && numTriesAuthenticate < ServiceRequests.MAX_RETRIES) {
          if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException();
          }
          ServiceRequests.fetchToken(ctx, numTriesAuthenticate + 1);
          return s;
        } else {
          throwX[0] = new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
              "Unauthorized access to a secure service - " + s);
        }
      }
    }
    return null;
  }

  /**
   * Status 400 or above, or a missing entity, throws with the status and reason; 301 and 302 throw
   * with the target location; every other status returns normally.
   */
  static final void checkHttpResponse(HttpResponse response) {
    final StatusLine sl = response.getStatusLine();

    if (sl.getStatusCode() >= HttpStatus.SC_BAD_REQUEST || response.getEntity() == null) {
      throw new EsriServiceException(sl.getStatusCode(), sl.getReasonPhrase());
    }

    if (sl.getStatusCode() != HttpStatus.SC_MOVED_TEMPORARILY && sl.getStatusCode() != HttpStatus.SC_MOVED_PERMANENTLY) {
      return;
    }
    // The reason phrase is used as the location when it contains "?", as the GP job rewrite may
    // produce; otherwise the Location header is used if present.
    String location = sl.getReasonPhrase();
    if (!location.contains("?")) {
      final Header endpoint = response.getFirstHeader("Location");
      if (endpoint != null) {
        location = endpoint.getValue();
      }
    }

    throw new EsriServiceException(sl.getStatusCode(), location);
  }

  /**
   * Same rules as checkHttpResponse for an HttpURLConnection; an IOException while reading the
   * status is rethrown as a RuntimeException.
   */
  static final void checkConnectionResponse(HttpURLConnection conn) {
    try {
      if (conn.getResponseCode() >= HttpStatus.SC_BAD_REQUEST) {
        throw new EsriServiceException(conn.getResponseCode(), conn.getResponseMessage());
      }
      if (conn.getResponseCode() != HttpStatus.SC_MOVED_TEMPORARILY
          && conn.getResponseCode() != HttpStatus.SC_MOVED_PERMANENTLY) {
        return;
      }
      String location = conn.getResponseMessage();
      if (!location.contains("?")) {
        final String endpoint = conn.getHeaderField("Location");
        if (endpoint != null) {
          location = endpoint;
        }
      }
      throw new EsriServiceException(conn.getResponseCode(), location);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Sets up an HTTP proxy to use for all connections on this network stack.
   * 
   * @param host
   *          The host
   * @param port
   *          The port number
   */
  public static void setProxy(String host, int port) {
    // Uses the plain "http" scheme for the proxy itself.
    setProxy(host, port, "http");
  }

  /**
   * Sets up proxy information to use for all HTTP or HTTPS connections on this network stack.
   * 
   * @param host
   *          The host
   * @param port
   *          The port number
   * @param scheme
   *          scheme name to be used for the proxy.
   */
  public static void setProxy(String host, int port, String scheme) {
    final HttpHost proxy = new HttpHost(host, port, scheme);
    // Replaces the ProxySelector-based planner from the static block for all later requests.
    httpClient.setRoutePlanner(new HttpRoutePlanner() {
      @Override
      public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) {
        final InetAddress local = ConnRouteParams.getLocalAddress(request.getParams());
        final boolean secure = "https".equalsIgnoreCase(target.getSchemeName());
        final HttpRoute route;
        if (!target.getHostName().equals("127.0.0.1") && !target.getHostName().equalsIgnoreCase("localhost")) {
          route = new HttpRoute(target, local, proxy, secure);
        } else {
          route = new HttpRoute(target, local, secure);
        }
        return route;
      }
    });
  }

  /**
   * Fetches an authentication token from the server
   */
  public static String fetchToken(final AuthenticatedUrl ctx, final int numTriesAuthenticate)
      throws EsriSecurityException {
    String token;
    // OAuth credentials refresh themselves; an empty result while a refresh token exists is
    // reported as a failed refresh.
    if (ctx.credentials instanceof OAuthCredentials) {
      token = fetchOAuthToken(ctx, numTriesAuthenticate);
      if (StringUtils.isEmpty(token) && ((OAuthCredentials) ctx.credentials).getRefreshToken() != null)
        throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Error while refreshing the token");
    } else {
      token = requestToken(ctx, numTriesAuthenticate);
    }
    return token;
  }

  /**
   * Refresh errors are printed and swallowed, so the caller gets "" or whatever getToken returned.
   */
  private static String fetchOAuthToken(final AuthenticatedUrl ctx, final int numTriesAuthenticate) {
    final OAuthCredentials oAuthinfo = (OAuthCredentials) ctx.credentials;
    String token = "";
    try {
      oAuthinfo.refreshToken();
      token = oAuthinfo.getToken();
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    return token;
  }

  /**
   * Finds the token endpoint (configured, cached or discovered through the info endpoint), posts
   * the credentials to it, parses the reply and stores the token and expiry on the credentials.
   */
  private static String requestToken(final AuthenticatedUrl ctx, final int numTriesAuthenticate)
      throws EsriSecurityException {
    String tokenResponse = null;
    String token = null;
    long expires = 0;
    URL url = null;
    boolean queryTokens = true;
    UserCredentials ui = ctx.credentials;
    String s = ctx.url;
    try {

      // A URL already cached by an earlier discovery skips the info request; cacheTokenServiceUrl
      // below fills that cache.
      if (ctx.getTokenServiceUrl() != null) {
        url = new URL(ctx.getTokenServiceUrl());
      }

      String tokenServicesUrl = null;

      if (url == null) {
        // ask the server's info endpoint where its token service lives
        String infoUrl;
        if (s.contains("rest/")) {
          final int ind = s.lastIndexOf("rest/");
          infoUrl = s.substring(0, ind + 5) + "info";
        } else if (s.contains("rest")) {
          final int ind = s.lastIndexOf("rest");
          infoUrl = s.substring(0, ind + 4) + "/info";
        } else {
          infoUrl = s;

        }

        final List<NameValuePair> nvParams = new ArrayList<NameValuePair>();
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("f", "json");
        addParams(params, nvParams);
        String response = null;
        try {
          // BasicResponseHandler throws on a failing status; any failure is only logged, leaving
          // response null so the fallback below is used.
          response = httpClient.execute(
              ServiceRequests.buildGetRequest(infoUrl, nvParams, ServiceRequests.getReferer(ctx)),
              new BasicResponseHandler());
        } catch (Exception e1) {
          System.err.println("Server does not support the info operation " + infoUrl);
        }

        if (response != null && (response.length() <= 14 || response.substring(0, 15).indexOf("\"error\"") <= -1)) {

          JsonParser parser = null;
          try {
            parser = JsonUtils.createParser(response);
            String owningSystemUrl = null;
            // Walks the top-level object, keeping owningSystemUrl and authInfo.tokenServicesUrl
            // and skipping every other value, nested ones included.
            parser.nextToken();
            if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
              while (parser.nextToken() != JsonToken.END_OBJECT) {
                final String name = parser.getCurrentName();
                parser.nextToken();
                if (name.equals("owningSystemUrl")) {
                  owningSystemUrl = parser.getText();
                } else if (name.equals("authInfo")) {
                  if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
                    continue;
                  } else {
                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                      final String name2 = parser.getCurrentName();
                      parser.nextToken();
                      if (name2.equals("tokenServicesUrl")) {
                        tokenServicesUrl = parser.getText();
                      } else {
                        parser.skipChildren();
                      }
                    }
                  }
                } else {
                  parser.skipChildren();
                }
              }
            }
            parser.close();
            if (owningSystemUrl != null && owningSystemUrl.length() > 0) {
              tokenServicesUrl = owningSystemUrl.replace("http:", "https:") + "/sharing/generateToken";
            }
          } catch (JsonParseException e) {
            int ind = s.lastIndexOf(extractRestPath(s));
            tokenServicesUrl = s.substring(0, ind) + "/tokens";
          }
        } else {
          int ind = s.lastIndexOf(extractRestPath(s));
          tokenServicesUrl = s.substring(0, ind) + "/tokens";
        }

        // If the info reply named neither field, tokenServicesUrl is still null here and the URL
        // constructor throws, which the outer catch reports as an authentication failure.
        url = new URL(tokenServicesUrl);
        ctx.cacheTokenServiceUrl(url.toExternalForm());

      }

      PortalTokenCredentials ptCredentials = null;
      boolean isPortalCred = false;
      if (ui != null && ui instanceof PortalTokenCredentials) {
        ptCredentials = (PortalTokenCredentials) ui;
        isPortalCred = true;
      }

      final List<NameValuePair> nvParams = new ArrayList<NameValuePair>();
      final HashMap<String, String> params = new HashMap<String, String>();

      // Username and password are sent for plain credentials and for portal credentials whose
      // portal URL ends in "arcgis.com"; other portal credentials send a portal token instead.
      if (!isPortalCred || (isPortalCred && ptCredentials != null
          && ptCredentials.portal.getUrl().endsWith("arcgis.com"))) {
        params.put("username", ui.getUserName());
        params.put("password", ui.getPassword());
      }

      params.put("clientid", "ref." + PRODUCT_NAME);
      params.put("_servicesUrl", "1");
      params.put("request", "gettoken");

      // Endpoints ending in "generateToken" get JSON format, the referer and, for portal
      // credentials, a portal token and server URL; the /tokens endpoint answers with bare token
      // text.
      final boolean tokenService = url.toExternalForm().endsWith("generateToken");
      HttpUriRequest endpoint = null;
      if (tokenService) {
        if (isPortalCred) {
          // Uses the parent credentials' token when there is one, else the portal credentials'
          // own.
          params.put("token", getTokenFrom(ui));
          params.put("serverUrl", ptCredentials.getRootUrl());
        }
        params.put("referer", PRODUCT_NAME);
        params.put("f", "json");
      }

      addParams(params, nvParams);

      try {
        endpoint = ServiceRequests.buildPostRequest(url.toExternalForm(), nvParams, ServiceRequests.getReferer(ctx));
        tokenResponse = httpClient.execute(endpoint, new BasicResponseHandler());
      } catch (HttpResponseException e) {
        if (tokenServicesUrl != null) {
          if (e.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            setCredentials2(tokenServicesUrl, ui);
            try {
              tokenResponse = httpClient.execute(
                  ServiceRequests.buildPostRequest(tokenServicesUrl, nvParams, ServiceRequests.getReferer(ctx)),
                  new BasicResponseHandler());
            } catch (HttpResponseException exc) {
              throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
                  "Error while generating a token from " + tokenServicesUrl, exc);
            }
          }
        } else {
          // With a configured URL, 404 and 401 are reported; other statuses also leave
          // tokenResponse null.
          if (e.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
            throw new EsriSecurityException(EsriSecurityException.TOKEN_SERVICE_NOT_FOUND,
                "Could not find a token service running on " + url);
          } else if (e.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
                "Error while generating a token from " + url, e);
          }
        }
      }

      if (tokenResponse != null) {
        tokenResponse = tokenResponse.trim();
      }

      // Reads token, ssl (stored on ctx), expires and error from the JSON reply.
      if (tokenService) {
        JsonParser jtk = JsonUtils.createParser(tokenResponse);
        if (JsonUtils.isObjectStart(jtk)) {
          token = null;
          while (jtk.nextToken() != JsonToken.END_OBJECT) {
            String name = jtk.getCurrentName();
            jtk.nextToken();
            if (name.equals("token")) {
              token = jtk.getText();
            } else if (name.equals("ssl")) {
              ctx.setSslRequired(jtk.getBooleanValue());
            } else if (name.equals("expires")) {
              expires = jtk.getLongValue();
            } else if (name.equals("error")) {
              // With portal credentials and retries left, an error triggers a renewal attempt; a
              // null renewal means nothing is stored on the credentials.
              if (isPortalCred && numTriesAuthenticate < ServiceRequests.MAX_RETRIES) {
                String validToken = ptCredentials.renewTokenIfExpired();
                if (validToken != null) {
                  tokenResponse = validToken;
                  expires = ptCredentials.getTokenExpiry();
                } else {
                  queryTokens = false;
                }
                jtk.nextToken();
              } else {
                String message = null;
                String details = null;
                // Collects message and the details array. Example: details ["a","b"] builds "a, b,
                // " and is trimmed to "a, b".
                while (jtk.nextToken() != JsonToken.END_OBJECT) {
                  name = jtk.getCurrentName();
                  jtk.nextToken();
                  if (name.equals("message")) {
                    message = jtk.getText();
                  } else if (name.equals("details")) {
                    details = "";
                    while (jtk.nextToken() != JsonToken.END_ARRAY) {
                      details += jtk.getText() + ", ";
                    }
                    if (details.endsWith(", ")) {
                      details = details.substring(0, details.lastIndexOf(", "));
                    }
                  }
                }
                throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Message: " + message
                    + " Details: " + details);
              }
            } else {
              jtk.skipChildren();
            }
          }
          // On success tokenResponse becomes the bare token; otherwise it still holds the JSON
          // text.
          if (token != null && !"".equals(token)) {
            tokenResponse = token;
          }
        }
      }

      // A reply containing a space, such as unparsed JSON or a page of text, is not taken as a
      // token.
      if (tokenResponse == null || tokenResponse.contains(" ")) {
        if (isPortalCred && numTriesAuthenticate < ServiceRequests.MAX_RETRIES) {
          String validToken = ptCredentials.renewTokenIfExpired();
          if (validToken != null) {
            tokenResponse = validToken;
            expires = ptCredentials.getTokenExpiry();
          } else {
            queryTokens = false;
          }
        } else {
          throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, tokenResponse);
        }
      }

      // Storing the token and expiry lets getToken return it next time without a request.
      if (queryTokens) {
        ui.setUserToken(tokenResponse, expires, PRODUCT_NAME);
      }
      return tokenResponse;
    } catch (Exception e) {
      if (e instanceof EsriSecurityException) {
        throw (EsriSecurityException) e;
      } else {
        if (e instanceof SSLException) {
          throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE, "Untrusted server certificate from " + url, e);
        } else if (e instanceof HttpHostConnectException) {
          throw new EsriSecurityException(EsriSecurityException.TOKEN_SERVICE_NOT_FOUND,
              "Could not find a token service running on " + url);
        }

        throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
            "Error while generating a token", e);
      }
    }
  }

  private static final String extractRestPath(String s) {
    final String regEx = ".*(/.*?rest/)";
    final Pattern p = Pattern.compile(regEx);
    final Matcher m = p.matcher(s);
    String restPath = "";
    while (m.find()) {
      restPath = m.group(1);
    }
    return restPath;

  }

  private static final String getTokenFrom(UserCredentials ui) {
    UserCredentials parent = ((PortalTokenCredentials) ui).getParentCredentials();
    return parent == null ? ui.getToken() : parent.getToken();
  }

  /**
   * Retrieves an authentication token for this session
   * 
   * @return token The token
   */
  static final String getToken(AuthenticatedUrl ctx) throws EsriSecurityException {
    String token = null;
    if (ctx != null && ctx.credentials != null) {
      token = ctx.credentials.getToken();
      if (token != null) {
        return token;
      }
      if (ctx.credentials.getAuthenticationType() == UserCredentials.AuthenticationType.TOKEN) {
        token = fetchToken(ctx, 1);
        if (token == null) {
          throw new EsriSecurityException(EsriSecurityException.TOKEN_SERVICE_NOT_FOUND);
        }
      }
      return token;
    }
    return null;
  }

  /**
   * Returns the token service URL, not the service URL; getRawUrl returns the latter.
   */
  static final String getUrl(AuthenticatedUrl ctx) {
    return (ctx != null) ? ctx.getTokenServiceUrl() : null;

  }

  static final String getReferer(AuthenticatedUrl ctx) {
    return ctx == null || ctx.credentials == null ? null : ctx.credentials.getReferer();

  }

  static final String getRawUrl(AuthenticatedUrl ctx) {
    return (ctx != null) ? ctx.url : null;

  }

  static final boolean usesToken(AuthenticatedUrl ctx) {
    UserCredentials ui = (ctx != null) ? ctx.credentials : null;
    return ui != null && ui.getAuthenticationType() == AuthenticationType.TOKEN;
  }

  /**
   * Sets, or clears when the credentials are null, the HTTP credentials used for the host of the given url.
   */
  public static final void setCredentials2(String url, UserCredentials nvcred) throws EsriSecurityException {
    URL u = null;
    try {
      u = new URL(url);
    } catch (MalformedURLException e) {
      // A malformed URL is reported as an authentication failure with no message.
      throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED);
    }
    final String key = getHostKey(u);
    // A URL with no explicit port gives -1, which maps to ANY_PORT so the credentials match
    // whichever port the scheme uses.
    final AuthScope scope = new AuthScope(u.getHost(), (u.getPort() != -1) ? u.getPort() : AuthScope.ANY_PORT,
        AuthScope.ANY_REALM, AuthScope.ANY_SCHEME);
    final AuthScope scope2 = new AuthScope(u.getHost(), (u.getPort() != -1) ? u.getPort() : AuthScope.ANY_PORT,
        AuthScope.ANY_REALM, "ntlm");
    if (nvcred != null) {
      httpClient.getCredentialsProvider().setCredentials(scope,
          new UsernamePasswordCredentials(nvcred.getUserName(), nvcred.getPassword()));
      httpClient.getCredentialsProvider().setCredentials(scope2,
          new NTCredentials(nvcred.getUserName(), nvcred.getPassword(), u.getHost(), nvcred.getDomain()));
      if (!authenticatedHosts.contains(key)) {
        authenticatedHosts.add(key);
      }
    } else {
      if (httpClient.getCredentialsProvider().getCredentials(scope) != null) {
        httpClient.getCredentialsProvider().setCredentials(scope, null);
      }
      if (httpClient.getCredentialsProvider().getCredentials(scope2) != null) {
        httpClient.getCredentialsProvider().setCredentials(scope2, null);
      }
      if (authenticatedHosts.contains(key)) {
        authenticatedHosts.remove(key);
      }

    }

  }

  /**
   * Builds a key from the host and, for some paths, the first path segment. Examples:
   * "/arcgis/rest/services/A" gives "h/arcgis"; "/portal/sharing/rest/x" gives "h/portal";
   * "/sharing/rest/x" gives "h"; "/arcgis" gives "h/arcgis"; an empty path gives "h".
   */
  private static String getHostKey(URL u) {
    if (u == null || u.toExternalForm().length() == 0) {
      return null;
    }
    String path = u.getPath();

    StringBuilder buffer = new StringBuilder(u.getHost());
    // split[0] is the empty text before the leading slash, so split[1] is the first segment and
    // split[2] the second.
    String[] split = path.toLowerCase().split(SLASH);
    if (split.length < 3) {
      if (!path.startsWith(SLASH) && !path.isEmpty()) {
        buffer.append(SLASH);
      }
      buffer.append(path);
      return buffer.toString();
    }
    if ((path.contains(SERVICES) || path.contains(ARCGIS_OUTPUT)) && !path.contains(SHARING_REST_PATH)) {
      if (!split[1].startsWith(SLASH) && !split[1].isEmpty()) {
        buffer.append(SLASH);
      }
      // The segment comes from the lower-cased path, so keys for "/ArcGIS" and "/arcgis" match.
      buffer.append(split[1]);
    } else if ((!path.contains(SHARING) && split[2].equals(MOBILE))
        || (path.contains(SHARING_REST_PATH) && !split[1].equals(SHARING))) {
      if (!split[1].startsWith(SLASH) && !split[1].isEmpty()) {
        buffer.append(SLASH);
      }
      buffer.append(split[1]);
    }
    return buffer.toString();

  }

  static final String appendAuth(final String s, AuthenticatedUrl ctx) {
    // With no context the URL is returned unchanged; otherwise the context decides any scheme
    // change.
    return ctx == null ? s : ctx.applySsl(s);

  }

  public static String normalizeUrl(String url) {
    String retUrl = url;
    // skip urls that are already encoded
    if (retUrl != null && !retUrl.contains("%")) {
      try {
        URL u = new URL(retUrl);
        URI uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(),
            u.getRef());
        retUrl = uri.toURL().toString();
      } catch (Exception e) {
        // keep the url unchanged if it cannot be normalized
      }
    }

    return retUrl;
  }

  /**
   * Tries to determine the authentication type if the server is password
   * protected.
   * 
   * @param urlStr
   *          The URL of the service
   * @return The {@code AuthenticationType}
   */
  public static AuthenticationType detectAuthenticationType(String urlStr) {
    if (urlStr == null || urlStr.length() == 0) {
      throw new IllegalArgumentException("Must pass in a non-null, non empty string for service URL");
    }

    final UserCredentials ui = new UserCredentials();
    ui.setAuthenticationType(AuthenticationType.UNKNOWN);
    Callable<Void> task = new Callable<Void>() {
      public Void probe() {
        JsonParser parser = null;
        try {
          URL url = new URL(urlStr);
          String hostKey = ServiceRequests.getHostKey(url);
          // Hosts that already have HTTP credentials answer HTTP without a network call.
          if (ServiceRequests.authenticatedHosts.contains(hostKey)) {
            ui.setAuthenticationType(AuthenticationType.HTTP);
            return null;
          }
          HttpResponse response = null;
          String responseStr = null;

          String iurl = null;

          // f=json is appended so secured servers answer with a JSON error object that can be
          // inspected.
          if (urlStr.contains("?")) {
            iurl = urlStr + "&f=json";
          } else {
            iurl = urlStr + "?f=json";
          }

          final HttpGet get = ServiceRequests.buildGetRequest(iurl, null, null);
          response = httpClient.execute(get);
          final int statusCode = response.getStatusLine().getStatusCode();
          // The body is read in full before the status is checked, which also returns the
          // connection to the pool.
          responseStr = EntityUtils.toString(response.getEntity(), ServiceRequests.UTF8);
          if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
            ui.setAuthenticationType(AuthenticationType.HTTP);
          } else if (statusCode == HttpStatus.SC_FORBIDDEN) {
            ui.setAuthenticationType(AuthenticationType.CERTIFICATE);
          } else if (statusCode == HttpStatus.SC_OK) {
            if (responseStr.length() > 14 && responseStr.substring(0, 15).indexOf("\"error\"") > -1) {
              parser = JsonUtils.createParser(responseStr);
              parser.nextToken();
              final EsriServiceException ese = EsriServiceException.fromJson(parser);

              int errorCode = ese.getCode();
              if (ese.getMessage().trim().contains("Unauthorized access") || errorCode == HttpStatus.SC_UNAUTHORIZED || errorCode == 499
                  || errorCode == HttpStatus.SC_FORBIDDEN || errorCode == 498) {
                ui.setAuthenticationType(AuthenticationType.TOKEN);
              }
            } else {
              ui.setAuthenticationType(AuthenticationType.NONE);
            }
          }
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          if (parser != null) {
            try {
              parser.close();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
        return null;
      }

      @Override
      public Void call() throws Exception {
        return probe();
      }

    };
    RunnableFuture<Void> future = new FutureTask<Void>(task);
    new Thread(future).start();
    try {
      // On timeout the exception is printed and whatever type has been set so far is returned; the
      // probe thread is not stopped.
      future.get(2, TimeUnit.MINUTES);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ui.getAuthenticationType();
  }

  /**
   * TOKEN puts a token into the caller's map; HTTP installs a JVM-wide Authenticator for
   * HttpURLConnection requests.
   */
  public static void addAuthParams(Map<String, String> parameters, AuthenticatedUrl ctx) throws EsriSecurityException {
    final AuthenticationType authType = ctx == null || ctx.credentials == null ? null : ctx.credentials
        .getAuthenticationType();
    if (authType == AuthenticationType.TOKEN) {
      String token = getToken(ctx);
      if (token != null) {
        parameters.put("token", token);
      }
    } else if (authType == UserCredentials.AuthenticationType.HTTP) {
      if (ctx == null) {
        Authenticator.setDefault(null);
      } else {
        Authenticator.setDefault(new Authenticator() {
          @Override
          protected PasswordAuthentication getPasswordAuthentication() {
            // Runs on each password challenge, setting the NTLM domain system property before
            // returning the username and password.
            System.setProperty("http.auth.ntlm.domain", ctx.credentials.getDomain());
            return new PasswordAuthentication(ctx.credentials.getUserName(), ctx.credentials.getPassword()
                .toCharArray());
          }
        });
      }
    }
  }
}
