package com.esri.core.internal.io.handler;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.util.StringUtils;
import com.esri.core.internal.util.ArcGISRuntimeInfo;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.HttpRequestHandler;
import com.esri.core.io.HttpRequestListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.io.UserCredentials.AuthenticationType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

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
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/** Manage creation of an appropriately configured HttpClient object for the SDK and
 * the helpers used to build, execute and authenticate requests with it.
 */
public abstract class EsriHttpUtils implements Serializable {

	/** Default encoding used by the SDK to parse request and response entities as String */
	public static final String ENCODING = "UTF-8";

	/** Default maximum retry attempts for token failures when executing an http request */
	public static final int MAX_RETRY_COUNT = 2;
	/** Default socket buffer size */
	public static final int BUFFER_SIZE = 8192;
	/** Default connection timeout (Unit: ms) */
	public static final int CONNECTION_TIMEOUT = 20 * 60 * 1000;
	/** Default socket timeout (Unit: ms) */
	public static final int SOCKET_TIMEOUT = 20 * 60 * 1000;
	private static final long serialVersionUID = 1L;
	/** Shared {@code HttpClient}
	 * <p>
	 * This {@code HttpClient} is configured with the following characteristics:
	 * <p>
	 *   <li> cookies handled according to the "lenient" policy
	 *   <li> proxy settings from {@link java.net.ProxySelector#getDefault()} are applied
	 *   <li> All GZIP responses are unzipped
	 *   <li> An <i>HttpRequestListener</i> can be set using {@link com.esri.core.io.HttpRequestHandler}. Its {@code onRequestInterception} callback is executed for every request
	 */
	protected static final DefaultHttpClient httpClient;
	protected static final ClientConnectionManager connectionManager;
	protected static final List<String> authenticatedServers = Collections.synchronizedList(new ArrayList<String>());
	private static String clientName = "ArcGIS_AndroidSDK";
	private static final String SLASH = "/";
	private static final String SHARING_REST_PATH = "/sharing/rest/";
	private static final String SERVICES = "services";
	private static final String MOBILE = "mobile";
	private static final String SHARING = "sharing";
	// Defaults to the SDK user agent.
	private static String userAgent =  ArcGISRuntimeInfo.productName;
	private static String applicationName = null;

	static{
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, ENCODING);

		HttpConnectionParams.setStaleCheckingEnabled(params, true);
		// Both timeouts are 20 * 60 * 1000 = 1,200,000 ms, i.e. 20 minutes.
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, BUFFER_SIZE);

		// With redirects off, 301 and 302 responses reach checkResponseStatus, which turns them
		// into EsriServiceException. executeGet re-enables redirects for its own request only.
		HttpClientParams.setRedirecting(params, false);
		HttpProtocolParams.setUserAgent(params, userAgent);

		// Registers schemes for both http and https
		SchemeRegistry schemeRegistry = new SchemeRegistry();

		SslSocketFactory sslSocketFactory = new SslSocketFactory();

		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// setSecureKeyStores later registers another "https" scheme under the same name, replacing
		// this default factory for connections made afterwards.
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

		// A ThreadSafeClientConnManager lets the client be shared across threads
		connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);

		httpClient =  new DefaultHttpClient(connectionManager, params);
		httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler());

		// Registers NTLM
		httpClient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());

		//Proxy Support
		ProxySelectorRoutePlanner routePlanner = new ProxySelectorRoutePlanner(
				httpClient.getConnectionManager().getSchemeRegistry(),
				ProxySelector.getDefault());
		// setProxy and setProxyWithScheme replace this planner entirely, dropping the
		// ProxySelector lookup.
		httpClient.setRoutePlanner(routePlanner);

		DefaultRedirectHandler redirectHandler=new DefaultRedirectHandler() {
			@Override
			public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
				return super.getLocationURI(response, context);
			}
        };
		httpClient.setRedirectHandler(redirectHandler);

		httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(final HttpRequest request, final HttpContext context) {
				// A caller-supplied Accept-Encoding is left alone. The response interceptor unzips
				// only bodies whose Content-Encoding says gzip.
				if (!request.containsHeader("Accept-Encoding")) {
					request.addHeader("Accept-Encoding", "gzip");
				}
			}
		});

		httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(final HttpRequest request, final HttpContext context) {
		        // The listener is looked up on every request, so one set or removed later takes
		        // effect on the next request.
		        HttpRequestListener listener = HttpRequestHandler.getInstance().getHttpRequestListener();
		        if (null != listener) {
		        	listener.onRequestInterception(request, context);
		        }
		    }
		});

		// The name registered here must match the policy selected two statements below; otherwise
		// the client has no spec for its policy.
		httpClient.getCookieSpecs().register("lenient", new CookieSpecFactory() {
			
			public CookieSpec newInstance(HttpParams httpparam) {
				return new LenientCookieSpec();
			}
		});
		HttpClientParams.setCookiePolicy(httpClient.getParams(), "lenient");

		httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
			
			public void process(final HttpResponse response, final HttpContext context) {
				// A 302 pointing at a geoprocessing job is not followed, since redirects are off.
				// Its reason phrase is replaced with an absolute URL built from the request's
				// target host and the Location value, which checkResponseStatus then reports. The
				// Location value is appended straight after host and port, so it must be a path. A
				// port of -1 means none was given and is left out.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY)
				{
					Header[] urlHeader = response.getHeaders("Location");
					if (urlHeader != null)
					{
					    for (Header header : urlHeader)
					    {
					    	if (header.getValue().contains("GPServer") && header.getValue().contains("job"))
					    	{
					    		HttpHost startTargetHost = (HttpHost)context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
						    	response.setReasonPhrase(startTargetHost.getSchemeName()+"://" 
						    	                             +startTargetHost.getHostName()
						    	                             +(startTargetHost.getPort() != -1 ? ":"+startTargetHost.getPort() : "")
						    	                             + header.getValue());
					    	}
				        }
					}
				}
				
				// Unzip gzip encoded responses
				final HttpEntity entity = response.getEntity();
	            if (entity == null) {
	                return;
	            }

	            final Header encoding = entity.getContentEncoding();
	            if (encoding != null) {
	                for (HeaderElement element : encoding.getElements()) {
	                    if (element.getName().equalsIgnoreCase("gzip")) {
	                        response.setEntity(new GzipResponseEntity(response.getEntity()));
	                        return;
	                    }
	                }
	            }
	        }

		});
	}

	/**
	 * Defines the user agent string to use when communicating with services.
	 *
	 * @param userAgent User agent string value to use.
	 */
	public static void setUserAgent(String userAgent) {
		// The shared client's params are changed in place, so every later request from any thread
		// uses the new value.
		EsriHttpUtils.userAgent = userAgent;
		// Makes the default HTTP client aware of the new user agent
		HttpProtocolParams.setUserAgent(httpClient.getParams(), buildUserAgent());
		ServiceRequests.setUserAgent(userAgent);
	}

	/**
	 * Sets the caller application name to include in the user agent when communicating with services.
	 * <p>
	 * The application name is included in the header of the HTTP request as follows:
	 * <p>
	 * <code><i>appName</i>/<i>userAgent</i></code>
	 *
	 * @param applicationName Name of the calling application to include in the user agent.
	 */
	public static void setApplicationName(String applicationName) {
		EsriHttpUtils.applicationName = applicationName;
		// Makes the default HTTP client aware of the new user agent
		HttpProtocolParams.setUserAgent(httpClient.getParams(), buildUserAgent());
		ServiceRequests.setAppName(applicationName);
	}

	private static String buildUserAgent() {
		// A null or empty application name leaves the plain user agent; otherwise "MyApp" gives
		// "MyApp/" followed by the user agent.
		if (StringUtils.isEmpty(applicationName)) {
			return userAgent;
		}
		return applicationName + '/' + userAgent;
	}

	private static class GzipResponseEntity extends HttpEntityWrapper {

		public GzipResponseEntity(HttpEntity wrapped) {
			super(wrapped);
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		/**
		 * -1 marks the length as unknown, because the decompressed size differs from the
		 * Content-Length of the compressed body.
		 */
		@Override
		public long getContentLength() {
			// Don't know the length after decoding
			return -1;
		}
	}
	
	/**
	 * Opens a stream to the given URL, adding a token or HTTP credentials as required
	 * by the authenticated URL.
	 */
	public static final InputStream openStream(String u, Map<String, String> m,
		AuthenticatedUrl authUrl) throws Exception {
        HttpUriRequest request = null;
        HttpResponse response = null;
    	try {
	    	String resolvedUrl = resolveUrl(u, authUrl);
	    	request = null;
	    	List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
	    	Map<String, String> urlMap = m;
	    	
	    	AuthenticationType authType = (authUrl != null) && (authUrl.credentials != null) ? authUrl.credentials.getAuthenticationType() : null;
			if (authType == AuthenticationType.TOKEN ) {
				String token = resolveToken(authUrl);
				if (token != null) {
					if (m == null)
						urlMap = new HashMap<String, String>();
					// When the caller passed a map, the token is written into that same map, so
					// the caller sees the added "token" entry.
					urlMap.put("token", token);
				}
			} else if (authType == AuthenticationType.HTTP) {
				// Credentials are registered for the host of the original URL u, not of the
				// resolved one.
				setCredentials2(u, authUrl.credentials);
			} 
	        // Short parameter sets go as a GET query. Sets that would bring the URL to 2000
	        // characters or more go as a POST form body with the same pairs.
	        if (addUrlParams(resolvedUrl, urlMap, urlParams)) {
	        	request = buildGet(resolvedUrl, urlParams, getReferer(authUrl));
	        } else {
		    	request = buildPost(resolvedUrl, urlParams, getReferer(authUrl));
	        }
	        
	        response = EsriHttpUtils.httpClient.execute(request);

			try {
				checkResponseStatus(response);
			} catch (EsriServiceException e) {
				try {
					EntityUtils.consume(response.getEntity());
				} catch (IOException ioe) {
				}
				throw e;
			}

			// The caller owns the returned stream; the pooled connection stays in use until the
			// stream is read to the end or closed.
			return response.getEntity().getContent();

    	} catch (SSLException e) {
			throw new EsriSecurityException(	
		    		EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE,
		    		"Untrusted server certificate from " + u, e);
    	} catch (HttpResponseException e) {
            if (e.getMessage().contains("Unauthorized")) {
            	throw new EsriSecurityException(
    		    		EsriSecurityException.AUTHENTICATION_FAILED,
    		    		"Invalid or missing user credentials", e);
            }
            throw e;
         } catch (EsriServiceException e) {
            // checkResponseStatus uses the HTTP status as the exception code, so a plain 401
            // response lands here.
            if (e.getCode() == HttpStatus.SC_UNAUTHORIZED || e.getMessage().trim().contains("Unauthorized")) {
            	throw new EsriSecurityException(
    		    		EsriSecurityException.AUTHENTICATION_FAILED,
    		    		"Invalid or missing user credentials", e);
            }
            throw e;
         } 
    }
	
	/**
	 * Execute an HTTP GET request using the default client and request configuration. This
	 * convenience method allows for redirect handling.
	 */
	public static HttpResponse executeGet(String baseUrl, List<NameValuePair> params, String referer) throws ClientProtocolException, IOException {
		HttpGet get = buildGet(baseUrl, params, referer);
		// Redirect handling is enabled on this request's params only; the shared client keeps
		// redirects off.
		get.getParams().setParameter ( ClientPNames.HANDLE_REDIRECTS, true );
		return EsriHttpUtils.httpClient.execute(get);
	}

	/**
	 * Construct an HTTP {@code GET} request using an escaped baseUrl and a list of name-value pairs.
	 */
	public static HttpGet buildGet(String baseUrl, List<NameValuePair> params, String referer){
		// A null or empty list adds no "?", so the URL is exactly the normalized base.
		String url = normalizeUrl(baseUrl)
				+ ((params != null && !params.isEmpty()) ? "?" + URLEncodedUtils.format(params, ENCODING) : "");
		HttpGet request = new HttpGet(url);
		if(referer != null) {
			request.addHeader("Referer", referer);
		}
		return request;
	}

	public static HttpPost buildPost(String baseUrl, List<NameValuePair> params, String referer) throws Exception {
		// Pairs travel in a form-encoded UTF-8 body; with no pairs the POST has no entity.
		HttpPost request = new HttpPost(normalizeUrl(baseUrl));
		if(params != null && !params.isEmpty()) {
			request.setEntity(new UrlEncodedFormEntity(params, ENCODING));
		}
		if(referer != null) {
			request.addHeader("Referer", referer);
		}
		return request;
	}

	public static HttpPost buildStringPost(String baseUrl, String requestBody) throws IOException {
		HttpPost request = new HttpPost(normalizeUrl(baseUrl));

		// A null or empty body leaves the request without an entity.
		if(StringUtils.isNotEmpty(requestBody)) {
			StringEntity reqEntity = new StringEntity(requestBody, ENCODING);
			request.setEntity(reqEntity);
		}
		return request;
	}

	/**
	 * Adds the non-empty entries of the map to the list and tells whether the
	 * resulting URL is short enough for a GET request.
	 */
	public static final boolean addUrlParams(String u,
			Map<String, String> m,
			List<NameValuePair> url) throws Exception {
			// No parameters always fits in a GET.
			if (m == null || m.isEmpty()) {
				return true;
			}
		int length = u.length();

		Set<Entry<String, String>> entries = m.entrySet();
		for (Entry<String, String> e : entries) {
			String key = e.getKey();
			String value = e.getValue();
		    // Entries with an empty key or a null value are dropped; an empty value is kept.
		    if (isEmpty(key) || value == null) {
				continue;
			}
			// The 2 counts the "=" and "&" around each pair. For example, a 1900-character URL
			// plus f=json gives 1900 + 1 + 4 + 2 = 1907, still under the limit. Lengths are of the
			// raw text before URL encoding.
			length = length + key.length() + value.length() + 2;

			// Pairs are added even when the total ends up too long, so the caller can send the
			// same list as a POST body.
			url.add(new BasicNameValuePair(key, value));
		}
        return length < 2000;
	}

	private static final boolean isEmpty(String s) {
		return s == null || s.length() < 1;
	}

	public static void setKeyStore(KeyStore keyStore) throws EsriSecurityException {
		// The key store is used as the trusted roots, with no client certificate.
		setSecureKeyStores(null, null, keyStore);
	}

	/**
	 * Stores key stores to be considered on SSL/HTTPS connections.
	 *
	 * @param clientKeyStore Key store containing the client certificate.
	 * @param clientKeyStorePassword Password for the client certificate.
	 * @param trustedRootsKeyStore Trusted CA certificates.
	 * @throws EsriSecurityException if the provided key stores fail to instantiate or are used illegally.
	 */
	public static void setSecureKeyStores(KeyStore clientKeyStore, String clientKeyStorePassword, KeyStore trustedRootsKeyStore)
				throws EsriSecurityException {
		try {
			// If the factory cannot be built, the current https registration stays in place and
			// the failure is rethrown as EsriSecurityException.
			SslSocketFactory sslSocketFactory = new SslSocketFactory(clientKeyStore, clientKeyStorePassword, trustedRootsKeyStore);
			httpClient.getConnectionManager().getSchemeRegistry().register(
					new Scheme("https", sslSocketFactory, 443));
			ServiceRequests.setSslKeyStores(clientKeyStore, clientKeyStorePassword, trustedRootsKeyStore);

		}
		catch (Exception e) {
			throw new EsriSecurityException(e);
		}
    }
	// Codes that indicate invalid credentials or token expiry
	static final String checkErrorResponse(String response, JsonParser parser,
			String u, EsriSecurityException[] e, int retryCount, AuthenticatedUrl authUrl) throws Exception {
		// Only the first 15 characters are searched for the "error" key, so a JSON error is
		// recognised only when that key opens the body, as in {"error":{...}}. Bodies of 14
		// characters or fewer are never treated as errors.
		if (response.length() > 14 && response.substring(0,15).indexOf("\"error\"") > -1) {
			// parse the error and determine whether it is a secure exception
			EsriServiceException se = EsriServiceException.fromJson(parser);
			// A message containing "Invalid token", or code 498, leads to a fresh token and a
			// retry of the same URL. This happens only when authUrl already has a token service
			// URL and retryCount is below MAX_RETRY_COUNT (2).
			if (se.getMessage().trim().contains("Invalid token") || (se.getCode() == 498) ) {
				// retrieve a new token only if a token request URL is available
				String requestUrl = getRequestUrl(authUrl);
				if (requestUrl != null && retryCount < MAX_RETRY_COUNT) {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					// This increment changes only this method's copy; the caller's retry count is
					// unaffected.
					retryCount = retryCount + 1;
					fetchToken(authUrl, retryCount);
					return u;
				}
				e[0] =  new EsriSecurityException(EsriSecurityException.TOKEN_INVALID,
					"Invalid token used to access a secure service - " + u);
			} else if (se.getMessage().trim().contains("Unauthorized access") || 
					(se.getCode() == HttpStatus.SC_UNAUTHORIZED) || 
					(se.getCode() == 499) ||
					(se.getCode() == HttpStatus.SC_FORBIDDEN) ) {
				// A 403 whose message mentions "ssl" on a non-https URL gets back the https form
				// of the URL instead of a new token. It returns before the increment, so it does
				// not use up a retry.
				if (se.getCode() == HttpStatus.SC_FORBIDDEN
						&& se.getMessage().trim().toLowerCase().contains("ssl")
						&& !u.startsWith("https"))
					return u.replace("http", "https");

				// Here the source URL, not a token service URL, decides whether a retry is
				// possible.
				String ru = getSourceUrl(authUrl);
				if (ru != null && retryCount < MAX_RETRY_COUNT) {
						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedIOException();
						}
					retryCount = retryCount + 1;
					// generate a new token only if a source url is provided
					fetchToken(authUrl, retryCount);
					return u;
				}
				e[0] =  new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
						"Unauthorized access to a secure service - " + u);
			} else {
				// Any other service error is not a credential problem and propagates unchanged.
				throw se;
			}
		}
		// Null with e[0] still unset means the body held no error. Null with e[0] set means the
		// caller should raise that exception. A non-null return is the URL to request again.
		return null;
	}

	static final void checkResponseStatus(HttpResponse response)  {
		StatusLine status = response.getStatusLine();

		// Any status of 400 or more, or a response without a body, becomes an EsriServiceException
		// carrying the status code and reason phrase. This check runs before the redirect check.
		if (status.getStatusCode() >= 400 || response.getEntity() == null) {
			throw new EsriServiceException(status.getStatusCode(), status.getReasonPhrase());
		}
		if (status.getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY || status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
	    	String rp = status.getReasonPhrase();
			// The reason phrase may already hold the full URL set by the 302 response interceptor.
			// If it has no query part, the Location header is used instead.
			if (!rp.contains("?"))
			{
				Header urlHeader = response.getFirstHeader("Location");
				if (urlHeader != null)
				{
			    	rp = urlHeader.getValue();
				}
			}
			// For example ".../GPServer/X/jobs/j1?f=json" is reported as ".../GPServer/X/jobs/j1".
			if (rp.contains("?"))
			{
				// The reason phrase contains the full url, strip the parameter from it
				rp = rp.substring(0, rp.indexOf("?"));
			}
			throw new EsriServiceException(status.getStatusCode(), rp);
		}
	}

	public static void setProxy(String name, int port) {
		setProxyWithScheme(name, port, "http");
	}

	public static void setProxyWithScheme(String name, int port, String scheme) {
		ServiceRequests.setProxy(name, port, scheme);
		final HttpHost proxy = new HttpHost(name, port, scheme);
		httpClient.setRoutePlanner(new HttpRoutePlanner() {
			public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) {
				InetAddress local = ConnRouteParams.getLocalAddress(request.getParams());

				boolean secure = "https".equalsIgnoreCase(target.getSchemeName());

				HttpRoute route;
				if (target.getHostName().equals("127.0.0.1") || target.getHostName().equalsIgnoreCase("localhost")) {
					route =  new HttpRoute(target, local, secure);
				} else {
					route = new HttpRoute(target, local, proxy, secure);
				}
				return route;
			}
		});
	}
	
	/**
	 * Generates a new token and stores the token in the credentials associated with
	 * this {@code AuthenticatedUrl} instance. The token service url of the
	 * AuthenticatedUrl object is also cached if it is not already set.
	 */
	public static String fetchToken(AuthenticatedUrl authUrl, int retryCount) throws EsriSecurityException {
		String t = "";
		// OAuth credentials refresh themselves; every other credential type goes to a token
		// service.
		if (authUrl.credentials instanceof OAuthCredentials) {
			t = fetchTokenFromCredentials(authUrl, retryCount);
			if (StringUtils.isEmpty(t) && ((OAuthCredentials) authUrl.credentials).getRefreshToken() != null)
				throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Error while refreshing the token");
		} else {
			t = generateToken(authUrl, retryCount);
		}
		return t;
	}

	private static String fetchTokenFromCredentials(AuthenticatedUrl authUrl, int retryCount) {
		OAuthCredentials credentials = (OAuthCredentials)authUrl.credentials;
		String t = "";
		try {
			credentials.refreshToken();
			t = credentials.getToken();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return t;
	}

	private static String generateToken(AuthenticatedUrl authUrl, int retryCount) throws EsriSecurityException {
		String token = null;
		long expires = 0;
		URL t = null;
		boolean storeToken = true;
		UserCredentials credentials = authUrl.credentials;
		String url = authUrl.url;

		try {
			if (authUrl.getTokenServiceUrl() != null)
				t = new URL(authUrl.getTokenServiceUrl());

			String sTokenServiceUrl = null;
			if (t == null) {
				String infoUrl = url;
				// For example ".../arcgis/rest/services/X/MapServer" gives ".../arcgis/rest/info".
				// A URL ending in "rest" gets "/info" appended after it.
				if (url.contains("rest/"))
					infoUrl = url.substring(0, url.lastIndexOf("rest/") + 5) + "info";
				else if (url.contains("rest"))
					infoUrl = url.substring(0, url.lastIndexOf("rest") + 4) + "/info" ;

				List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
		    	Map<String, String> m = new HashMap<String, String>();
		    	m.put("f", "json");
	        	// Only the parameter list is wanted here; the GET or POST decision is ignored.
	        	addUrlParams(url, m, urlParams);

				String s = null;

				try {
					HttpGet request = buildGet(infoUrl, urlParams, getReferer(authUrl));
					// BasicResponseHandler throws for statuses of 300 or more, so s stays null and
					// the fallback below is used.
					s = httpClient.execute(request,	new BasicResponseHandler());
				} catch (Exception e) {
					System.err.println("Server does not support the info operation " + infoUrl);
				}

				if (s != null) {
					if (s.length() > 14 && s.substring(0,15).indexOf("\"error\"") > -1) {
						// For example ".../arcgis/rest/services/X/MapServer" gives
						// ".../arcgis/tokens". If the URL has no "rest/" segment, extractRestPath
						// returns "" and lastIndexOf("") is the string length, so "/tokens" is
						// appended to the whole URL.
						sTokenServiceUrl = url.substring(0,url.lastIndexOf(extractRestPath(url))) + "/tokens";
					} else {
						try {
							// The owning system url of this service
							String url2 = null;
	
							JsonParser parser = JsonUtils.createParser(s);
							parser.nextToken();
							if (parser.getCurrentToken() == JsonToken.START_OBJECT)
							{
								while (parser.nextToken() != JsonToken.END_OBJECT) {
									String fieldname = parser.getCurrentName();
									parser.nextToken();
									if (fieldname.equals("owningSystemUrl")) {
										url2 = parser.getText();
									}
									else if (fieldname.equals("authInfo")) {
										if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
											while (parser.nextToken() != JsonToken.END_OBJECT) {
												String fieldname2 = parser.getCurrentName();
												parser.nextToken();
												if (fieldname2.equals("tokenServicesUrl")) {
													sTokenServiceUrl = parser.getText();
												} else {
													parser.skipChildren();
												}
											}
										}
									}
									else {
										parser.skipChildren();
									}
								}
							}
							parser.close();
							// owningSystemUrl, when present, wins over authInfo.tokenServicesUrl
							// because it is applied after parsing. Its scheme is forced to https.
							if (url2 != null && url2.length() > 0) {
								sTokenServiceUrl = url2.replace("http:", "https:") + "/sharing/generateToken";
							}
						} catch (JsonParseException jpe) {
							// Fall back to the token service at the root of the server by
							// removing the service part from the URL
							sTokenServiceUrl = url.substring(0,url.lastIndexOf(extractRestPath(url))) + "/tokens";
						}
					}
				} else {
					// No response from the info operation, fall back to the token service
					// at the root of the server
					sTokenServiceUrl = url.substring(0,url.lastIndexOf(extractRestPath(url))) + "/tokens";
				}

				// The derived URL is cached, so later calls skip the info request.
				t = new URL(sTokenServiceUrl);

				// cache the derived token service url
				authUrl.cacheTokenServiceUrl(t.toExternalForm());
			}

			boolean isPortalCred = false;
			PortalTokenCredentials portalCred = null;
			if (credentials != null && credentials instanceof PortalTokenCredentials) {
				isPortalCred = true;
				portalCred = (PortalTokenCredentials) credentials;
			}

			List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
			Map<String, String> m = new HashMap<String, String>();

			// Username and password are sent for non-portal credentials. Portal credentials send
			// them only when the portal URL ends with "arcgis.com"; other portals rely on the
			// token and serverUrl added below.
			if ( !isPortalCred || (isPortalCred && portalCred.portal.getUrl()
					.endsWith("arcgis.com")) ) {
				m.put("username", credentials.getUserName());
				m.put("password", credentials.getPassword());
			}

			m.put("clientid", "ref."+ clientName);
			// Include the services url field in the generate token response
			m.put("_servicesUrl", "1");
			m.put("request", "gettoken");

			// Only a URL ending in "generateToken" gets the JSON-format parameters, and only its
			// response is parsed as JSON. For any other service the whole body is taken as the
			// token.
			boolean isArcGISTokenService = t.toExternalForm().endsWith("generateToken");

			if (isArcGISTokenService) {
				if(isPortalCred) {
					// For users with portal credentials this is the server token
					m.put("token", getServerToken(credentials));
					m.put("serverUrl", portalCred.getRootUrl());
				}
				m.put("referer", clientName);
				m.put("f", "json");
			}

	    	addUrlParams(t.toExternalForm(), m, urlParams);
			try {
				HttpPost request = null;

				request = buildPost(t.toExternalForm(), urlParams, getReferer(authUrl));
				token = httpClient.execute(request, new BasicResponseHandler());
			} catch (HttpResponseException e) {
				// retry over https when the token service was reached over http
				if (sTokenServiceUrl != null && !sTokenServiceUrl.startsWith("https")) {
					URL t2 = new URL(sTokenServiceUrl.replace("http", "https"));
					try {
						HttpPost request = buildPost(t2.toExternalForm(), urlParams, getReferer(authUrl));
						token = httpClient.execute(request, new BasicResponseHandler());
						authUrl.cacheTokenServiceUrl(t2.toExternalForm());
					} catch (HttpResponseException e1) {
						throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
								"Error while generating a token from " + t2, e1);
					}
				} else if (e.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
					throw 
						new EsriSecurityException(
							EsriSecurityException.TOKEN_SERVICE_NOT_FOUND,	"Could not find a token service running on " + t);
				} else if (e.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					throw new EsriSecurityException(
							EsriSecurityException.AUTHENTICATION_FAILED, "Error while generating a token from " + t, e);
				} 
			}
			// Parse the response
			if (token != null) {
				token = token.trim();
			}

			/*
			 * The generate token response is in the form below or just a plain token
			{
				 "token": "<long alphanumeric string>",
				 "expires": <epoch time in milliseconds>,
				 "ssl": <true | false>
				 "error": {
				    "code": 499,
				    "details": [
				 	 	"Token Required"
				    ],
				    "message": "Unable to generate token"
				 }
			}
			 */
			if (isArcGISTokenService) {
				JsonParser parser = JsonUtils.createParser(token);
				// Parse the JSON response of the generateToken endpoint
				if (JsonUtils.isObjectStart(parser)) {
					String fieldname = null;
					String tokenTmp = null;
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						fieldname = parser.getCurrentName();
						parser.nextToken();
						// A missing or empty "token" field leaves token holding the whole response
						// text.
						if (fieldname.equals("token")) {
							tokenTmp = parser.getText();
						} else if (fieldname.equals("ssl")) {
							authUrl.setSslRequired(parser.getBooleanValue());
						} else if (fieldname.equals("expires")) {
							expires = parser.getLongValue();
						} else if (fieldname.equals("error")) {
							// renew the portal token if this is a portal credential and
							// the retry count isn't exhausted
							if(isPortalCred && (retryCount < MAX_RETRY_COUNT)){
								String newToken = portalCred.renewTokenIfExpired();
								if(newToken != null){
									token = newToken;
									expires = portalCred.getTokenExpiry();
								}else{
									storeToken = false;
								}
								parser.skipChildren();
								continue;
							}
							String message = null, details = null;
							while (parser.nextToken() != JsonToken.END_OBJECT) {
								String fName = parser.getCurrentName();
								parser.nextToken();
								if (fName.equals("message")) {
									message = parser.getText();
								}
								else if (fName.equals("details")) {
									details = "";
									// For example details ["Token Required", "x"] becomes "Token
									// Required, x".
									while (parser.nextToken() != JsonToken.END_ARRAY) {
										details = details + parser.getText() + ", ";
									}
									if (details.endsWith(", ")) {
										details = details.substring(0, details.lastIndexOf(", "));
									}
								}
							}
							throw new EsriSecurityException(
						    		EsriSecurityException.AUTHENTICATION_FAILED,
						    		"Message: " + message + " Details: " + details);
						} else {
							parser.skipChildren();
						}
					}
					if (tokenTmp != null && !"".equals(tokenTmp)) {
						token = tokenTmp;
					}
				}
			}

			// A token that is null or contains a space counts as invalid. It is null when an HTTP
			// failure other than 404 or 401 occurred above. Portal credentials get a renewal
			// attempt within the retry budget; others fail with the text as the message.
			if (token == null || token.contains(" ")) {
				if(isPortalCred && (retryCount < MAX_RETRY_COUNT)) {
					String newToken = portalCred.renewTokenIfExpired();
					if (newToken != null) {
						token = newToken;
						expires = portalCred.getTokenExpiry();

					} else {
						storeToken = false;
					}
				} else {
					throw new EsriSecurityException(
							EsriSecurityException.AUTHENTICATION_FAILED, token);
				}
			}

			if (storeToken) {
				// The token is stored with its expiry, which stays 0 when the response gave none.
				credentials.setUserToken(token, expires, clientName);
			}
			return token;
		} catch (Exception e) {
			// Security exceptions raised above keep their own code. SSL and connection failures
			// are mapped to their own codes, and anything else to a generic token error.
			if (e instanceof EsriSecurityException) {
				throw (EsriSecurityException) e;
			}
			if (e instanceof javax.net.ssl.SSLException) {
				throw new EsriSecurityException(
						EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE,
						"Untrusted server certificate from " + t, e);
			} else if (e instanceof HttpHostConnectException) {
				throw new EsriSecurityException(EsriSecurityException.TOKEN_SERVICE_NOT_FOUND,
						"Could not find a token service running on " + t);
			}
			throw new EsriSecurityException(
					EsriSecurityException.AUTHENTICATION_FAILED,
					"Error while generating a token", e);
		}
	}

	private static final String extractRestPath(String url) {
		// The greedy ".*" makes the group the last "/" segment ending in "rest/", e.g. "/rest/"
		// for ".../arcgis/rest/services/X". The loop keeps the last match, and "" when there is
		// none.
		Pattern p = Pattern.compile(".*(/.*?rest/)");
		Matcher m = p.matcher(url);
		String r = "";
		while (m.find()) {
			r = m.group(1);
		}
		return r;
	}

	private static final String getServerToken(UserCredentials credentials) {
		PortalTokenCredentials pc = (PortalTokenCredentials) credentials;
		UserCredentials c = pc.getParentCredentials();
		// A portal credential that has a parent credential uses the parent's token.
		return (c == null ? credentials.getToken() : c.getToken());
	}

	// valid token expected if one exists. fetch new one if none exists.
	static final String resolveToken(AuthenticatedUrl authUrl) throws EsriSecurityException {
		if (authUrl == null || authUrl.credentials == null)
			return null;

		String token = authUrl.credentials.getToken();
		// An existing token is returned without checking its expiry.
		if (token != null)
			return token;

		// fetch if authentication type is TOKEN
		if (authUrl.credentials.getAuthenticationType() == UserCredentials.AuthenticationType.TOKEN) {
			// Only TOKEN credentials fetch here. Other types return null, and the request goes
			// without a token.
			token = fetchToken(authUrl, 1);
			if (token == null)
				throw new EsriSecurityException(EsriSecurityException.TOKEN_SERVICE_NOT_FOUND);
		}
		return token;
	}

	static final String getRequestUrl(AuthenticatedUrl authUrl) {
		return (authUrl != null ? authUrl.getTokenServiceUrl() : null);
	}

	static final String getReferer(AuthenticatedUrl authUrl) {
		return (authUrl != null && authUrl.credentials != null ? authUrl.credentials.getReferer() : null);
	}

	static final String getSourceUrl(AuthenticatedUrl authUrl) {
		return (authUrl != null ? authUrl.url : null);
	}

	static final boolean requiresToken(AuthenticatedUrl authUrl) {
		return (authUrl != null) && (authUrl.credentials != null)
				&& authUrl.credentials.getAuthenticationType() == UserCredentials.AuthenticationType.TOKEN;
	}

	/**
	 * Sets the {@code UserCredentials} instance to be used to connect to the target host.
	 *
	 * @param host Target host.
	 * @param credentials User name and password pair.
	 * @throws EsriSecurityException if the passed host does not represent a valid URL.
	 */
	public static final void setCredentials2(String host, UserCredentials credentials) throws EsriSecurityException {
		URL url;
		try {
			url = new URL(host);
		} catch (MalformedURLException e) {
			throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED);
		}
		String hostKey = EsriHttpUtils.getHostKey(url);

		if (credentials != null) {
			EsriHttpUtils.httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(url.getHost(), url.getPort() != -1 ? url.getPort() : -1),
					new UsernamePasswordCredentials(credentials.getUserName(), credentials.getPassword()));

			EsriHttpUtils.httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(url.getHost(), url.getPort() != -1 ? url.getPort() : -1, AuthScope.ANY_REALM, "ntlm"),
					new NTCredentials(credentials.getUserName(), 
							credentials.getPassword(), url.getHost(), credentials.getDomain()));

			// The host key is recorded so detectAuthenticationType reports HTTP for this server
			// without sending a request.
			synchronized (EsriHttpUtils.authenticatedServers) {
				if (!EsriHttpUtils.authenticatedServers.contains(hostKey))
					EsriHttpUtils.authenticatedServers.add(hostKey);
			}
		} else {
			// Null credentials clear the stored entries for this host and port and forget the host
			// key.
			AuthScope scope = new AuthScope(url.getHost(), (url.getPort() != -1 ? url.getPort() : -1),
					AuthScope.ANY_REALM, AuthScope.ANY_SCHEME);
			if (EsriHttpUtils.httpClient.getCredentialsProvider().getCredentials(scope) != null)
				EsriHttpUtils.httpClient.getCredentialsProvider().setCredentials(scope, null);
			AuthScope ntlmScope = new AuthScope(url.getHost(), (url.getPort() != -1 ? url.getPort() : -1),
					AuthScope.ANY_REALM, "ntlm");
			if (EsriHttpUtils.httpClient.getCredentialsProvider().getCredentials(ntlmScope) != null)
				EsriHttpUtils.httpClient.getCredentialsProvider().setCredentials(ntlmScope, null);
			if (EsriHttpUtils.authenticatedServers.contains(hostKey))
				EsriHttpUtils.authenticatedServers.remove(hostKey);
		}
	}
	/**
	 * Tries to guess the AuthScope of a url.
	 * Since the REALM and PATH are not known, the host/[path] combination
	 * is used as the key to match http credentials.
	 */
	public static String getHostKey(URL u) {
		if (u == null || u.toExternalForm().length() == 0) {
			return null;
		}
		String path = u.getPath();
		// Fragments start with "" for the leading slash, so pathFrag[1] is the first path segment.
		// For example "/arcgis/rest/services/X/MapServer" gives "host/arcgis", and
		// "/portal/sharing/rest/..." gives "host/portal". The "services" and sharing checks use
		// the original path; the fragments are lowercased.
		String [] pathFrag = path.toLowerCase().split(SLASH);
		StringBuilder actualHostKey = new StringBuilder(u.getHost());

		// Root url of a server
		if (pathFrag.length < 3) {
			actualHostKey.append(path.startsWith(SLASH) ? "" : SLASH).append(path);
		}
		// Most rest urls
		if (path.contains(SERVICES) && !path.contains(SHARING_REST_PATH)) {
			actualHostKey.append(SLASH).append(pathFrag[1]);
		}
		// Mobile urls
		if (!path.contains(SERVICES) && pathFrag.length > 2 && pathFrag[2].equals(MOBILE)) {
			actualHostKey.append(SLASH).append(pathFrag[1]);
		}
		// Access to portal urls
		if (path.contains(SHARING_REST_PATH) && !pathFrag[1].equals(SHARING)) {
			actualHostKey.append(SLASH).append(pathFrag[1]);
		}
		return actualHostKey.toString();
	}

	/**
	 * Resolves the url against the authenticated url, if one is given.
	 * @param url
	 * @param authUrl
	 * @return the resolved url
	 */
	static final String resolveUrl(String url, AuthenticatedUrl authUrl) {
		return (authUrl == null) ? url : authUrl.applySsl(url);
	}

	/**
	 * Encodes the URL using {@link java.net.URI}. Use to encode URL values where the caller
	 * is only building the <i>query</i> piece of the URL.
	 * <p>
	 * Does not encode the URL if the Url contains an escape character (%) to avoid adding
	 * it twice and if an exception occurs, silently ignored and returns the <i>url</i>
	 * parameter.
	 */
	public static String normalizeUrl(String url) {
		if (url == null)
			return null;
		// A "%" is taken to mean the URL is already encoded, so it is returned untouched to avoid
		// encoding it twice.
		if (url.contains("%"))
			return url;

		try {
			URL url2 = new URL(url);
			String protoc = url2.getProtocol();
			String userInfo = url2.getUserInfo();
			String host = url2.getHost();
			int port = url2.getPort();
			String path = url2.getPath();
			String query = url2.getQuery();
			String ref = url2.getRef();

			// The multi-argument URI constructor quotes illegal characters; for example a space in
			// the path becomes %20. Any parse failure returns the input unchanged.
			URI uri2 = new URI(protoc, userInfo, host, port, path, query, ref);
			return uri2.toURL().toString();
		} catch (Exception e) {
		}

		return url;
	}
	

	/**
	 * Attempts to connect to the target URL to determine its authentication requirements.
	 *
	 * @param serviceUrl Target URL to check its authentication requirements.
	 * @return Authentication type at this URL if it can be detected or UNKNOWN otherwise.
	 */
	public static AuthenticationType detectAuthenticationType(final String serviceUrl) {

		if (serviceUrl == null || serviceUrl.length() == 0) {
			throw new IllegalArgumentException("Must pass in a non-null, non empty string for service URL");
		}

		final UserCredentials credentials = new UserCredentials();
		credentials.setAuthenticationType(AuthenticationType.UNKNOWN);

		FutureTask<Void> futureTask = new FutureTask<Void>(new Callable<Void>() {
			
			public Void call() throws Exception {
					JsonParser parser = null;
					try {
						String authenticatedServer = EsriHttpUtils.getHostKey(new URL(serviceUrl));

						if(EsriHttpUtils.authenticatedServers.contains(authenticatedServer)) {
							credentials.setAuthenticationType(AuthenticationType.HTTP);
							return null;
						}

						HttpGet request = null;
						// f=json is added with "&" or "?", depending on whether the URL already
						// has a query.
						request = EsriHttpUtils.buildGet(serviceUrl.contains("?") ? serviceUrl + "&f=json" : serviceUrl + "?f=json", null, null);

						HttpResponse response = EsriHttpUtils.httpClient.execute(request);

						int httpCode = response.getStatusLine().getStatusCode();
						// 401 means HTTP and 403 means CERTIFICATE. A 200 JSON error with one of
						// the listed codes means TOKEN, and any other 200 means NONE. Other
						// statuses, including redirects, leave UNKNOWN.
						if (httpCode == HttpStatus.SC_UNAUTHORIZED) {
							credentials.setAuthenticationType(AuthenticationType.HTTP);
						} else if (httpCode == HttpStatus.SC_FORBIDDEN) {
							credentials.setAuthenticationType(AuthenticationType.CERTIFICATE);
						} else if (httpCode == 200) {
							String jsonResponse = EntityUtils.toString(response.getEntity(), EsriHttpUtils.ENCODING);
							if (jsonResponse.length() > 14
									&& jsonResponse.substring(0,15).indexOf("\"error\"") > -1) {
								// parse the error and determine whether it is a secure exception
								parser = JsonUtils.createParser(jsonResponse);
								parser.nextToken();
								EsriServiceException se = EsriServiceException.fromJson(parser);
								int errorCode = se.getCode();
								if (se.getMessage().trim().contains("Unauthorized access") || (errorCode == HttpStatus.SC_UNAUTHORIZED)
										|| (errorCode == 499) ||  (errorCode == HttpStatus.SC_FORBIDDEN) || (errorCode == 498)) {
									credentials.setAuthenticationType(AuthenticationType.TOKEN);
								}
							} else {
								credentials.setAuthenticationType(AuthenticationType.NONE);
			                }
						}
						// A body left unread holds its pooled connection to the host.
						EntityUtils.consume(response.getEntity());
					} catch (IOException e) {
						e.printStackTrace();
						return null;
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
		});
		
		// The request runs on its own thread so that the wait below can be bounded.
		new Thread(futureTask).start();

		try {
			// After 120 seconds the wait ends, but the task is not cancelled. The type read below
			// is whatever the task has set so far, or UNKNOWN if it has set nothing.
			futureTask.get(120, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return credentials.getAuthenticationType();
	}
}
