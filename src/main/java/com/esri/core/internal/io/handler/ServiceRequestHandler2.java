/*
 * Sends requests to remote services through the inherited httpClient, or through an
 * HttpURLConnection for a MultipartBody, and hands back a JSON parser or raw text. Most paths
 * follow the same steps. They read the authentication type from the request context, then add a
 * token for TOKEN or register credentials through setCredentials2 for HTTP. They make sure f=json
 * is present, execute the request and inspect the body for a service error. A redirect location or
 * a refreshed token makes the method call itself with attempt + 1. The catch blocks turn SSL
 * failures, "Unauthorized" responses and 401 codes into EsriSecurityException.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials.AuthenticationType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParser;

public class ServiceRequestHandler2 extends ServiceRequests {

	private static final long serialVersionUID = 1L;

	public static final JsonParser sendRequest(String url,
			Map<String, String> params) throws Exception {
		// The two-argument form uses the variant that reads the whole response as a string,
		// starting at attempt 1 with no request context.
		return sendRequestWithRetry(url, params, 1, null);
	}

	public static final JsonParser sendRequest(String url,
			Map<String, String> params, AuthenticatedUrl requestContext)
			throws Exception {
		return sendRequestWithRetry(url, params, 1, requestContext);
	}

	public static final JsonParser sendPlainRequest(String url,
			Map<String, String> params, AuthenticatedUrl requestContext)
			throws Exception {
		// Same as the streaming sendRequest with preferPostMethod false.
		return sendRequestWithRetry(url, params, 1, requestContext, false);
	}

	public static final JsonParser sendRequest(String url,
			Map<String, String> params, AuthenticatedUrl requestContext,
			boolean preferPostMethod) throws Exception {
		return sendRequestWithRetry(url, params, 1, requestContext,
				preferPostMethod);
	}

	private static final JsonParser sendRequestWithRetry(String url,
			Map<String, String> params, int attempt,
			AuthenticatedUrl requestContext, boolean preferPostMethod)
			throws Exception {
		BufferedInputStream bis = null;
		JsonParser jParser = null;
		// urlOrig, with whatever appendAuth adds, is the address requested and named in errors;
		// url itself is only passed to setCredentials2.
		String urlOrig = appendAuth(url, requestContext);
		try {
			Map<String, String> localParams = params;
			AuthenticationType type = ((requestContext != null) && (requestContext.credentials != null)) ? requestContext.credentials
					.getAuthenticationType() : null;
			if (type == AuthenticationType.TOKEN) {
				String token = getToken(requestContext);
				if (token != null) {
					// When a map is passed in, the token is written into the caller's own map; a
					// new map is created only for null.
					if (params == null)
						localParams = new HashMap<String, String>();
					localParams.put("token", token);
				}
			} else if (type == AuthenticationType.HTTP) {
				setCredentials2(url, requestContext.credentials);
			}

			// withJsonFormat adds f=json unless the map already has an f entry.
			HttpUriRequest req = buildRequest(urlOrig, withJsonFormat(localParams),
					getReferer(requestContext), preferPostMethod);

			HttpResponse response = httpClient.execute(req);
			checkHttpResponse(response);
			// The body is read as a stream rather than a string, so the returned parser stays tied
			// to the response entity and the caller consumes it.
			bis = new BufferedInputStream(response.getEntity().getContent());
			// Peeks at up to 40 leading bytes as text for the error check, then reset returns to
			// the mark so the parser starts from the first byte. An empty body leaves strData null
			// and skips the error check.
			bis.mark(20);
			byte[] data = new byte[40];
			String strData = null;
			int len = bis.read(data);
			if (len > 0) {
				strData = new String(data);
				bis.reset();
			}

			jParser = JsonUtils.createParser(bis);
			jParser.nextToken();
			if (strData != null) {
				EsriSecurityException[] errorRef = new EsriSecurityException[1];
				String redirectLocation = checkErrorResponse(strData, jParser,
						urlOrig, errorRef, attempt, requestContext);
				if (redirectLocation != null) {
					// The first response's entity is consumed before the redirect is followed.
					if ((response != null) && (response.getEntity() != null)) {
						response.getEntity().consumeContent();
					}
					// The redirect reuses localParams, which may already hold the token.
					return sendRequestWithRetry(redirectLocation, localParams,
							attempt + 1, requestContext, preferPostMethod);
				}
				if (errorRef[0] != null)
					throw errorRef[0];
			}
			return jParser;
		} catch (SSLException e) {
			if (jParser != null)
				jParser.close();
			throw new EsriSecurityException(
					EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE,
					"Untrusted server certificate from " + urlOrig, e);
		} catch (HttpResponseException e) {
			if (jParser != null)
				jParser.close();
			// Only the message text is tested, so any HTTP error whose message mentions
			// Unauthorized becomes an authentication failure.
			if (e.getMessage().contains("Unauthorized")) {
				throw new EsriSecurityException(
						EsriSecurityException.AUTHENTICATION_FAILED,
						"Invalid or missing user credentials", e);
			}
			throw e;
		} catch (EsriServiceException ese) {
			if (jParser != null)
				jParser.close();
			if ((ese.getCode() == 401)
					|| (ese.getMessage().trim().contains("Unauthorized"))) {
				throw new EsriSecurityException(
						EsriSecurityException.AUTHENTICATION_FAILED,
						"Invalid or missing user credentials", ese);
			}
			// For 301 and 302 the exception message is used as the new URL and retried with no
			// parameters.
			if ((ese.getCode() == 302) || (ese.getCode() == 301)) {

				return sendRequestWithRetry(ese.getMessage(), null, attempt + 1,
						requestContext, preferPostMethod);
			}
			throw ese;
		}
	}

	private static final JsonParser sendRequestWithRetry(String url,
			Map<String, String> params1, int attempt,
			AuthenticatedUrl requestContext) throws Exception {
		Map<String, String> localParams = params1;
		JsonParser jParser = null;
		String urlOrig = appendAuth(url, requestContext);
		try {
			AuthenticationType type = ((requestContext != null) && (requestContext.credentials != null)) ? requestContext.credentials
					.getAuthenticationType() : null;
			// A URL that already contains token= is sent unchanged, so no second token parameter
			// is added.
			if ((type == AuthenticationType.TOKEN) && (!url.contains("token="))) {
				String token = getToken(requestContext);
				if (token != null) {
					if (params1 == null)
						localParams = new HashMap<String, String>();
					localParams.put("token", token);
				}
			} else if (type == AuthenticationType.HTTP) {
				setCredentials2(url, requestContext.credentials);
			}

			HttpUriRequest req = buildRequest(urlOrig,
					withJsonFormat(localParams), getReferer(requestContext),
					false);

			// The handler checks the status and reads the whole body as UTF-8 text, so the parser
			// works on a string and not on the live response.
			String rsp = httpClient.execute(req, new BasicResponseHandler() {
				@Override
				public String handleResponse(HttpResponse response)
						throws IOException, HttpResponseException {
					checkHttpResponse(response);
					return EntityUtils.toString(response.getEntity(), "UTF-8");
				}

			});

			jParser = JsonUtils.createParser(rsp);
			jParser.nextToken();
			EsriSecurityException[] errorRef = new EsriSecurityException[1];
			String redirectLocation = checkErrorResponse(rsp, jParser, urlOrig,
					errorRef, attempt, requestContext);
			if (redirectLocation != null)
				return sendRequestWithRetry(redirectLocation, localParams,
						attempt + 1, requestContext);
			if (errorRef[0] != null)
				throw errorRef[0];
		} catch (SSLException e) {
			throw new EsriSecurityException(
					EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE,
					"Untrusted server certificate from " + urlOrig, e);
		} catch (HttpResponseException e) {
			if (e.getMessage().contains("Unauthorized")) {
				throw new EsriSecurityException(
						EsriSecurityException.AUTHENTICATION_FAILED,
						"Invalid or missing user credentials", e);
			}
			throw e;
		} catch (EsriServiceException ese) {
			if ((ese.getCode() == 401)
					|| (ese.getMessage().trim().contains("Unauthorized"))) {
				throw new EsriSecurityException(
						EsriSecurityException.AUTHENTICATION_FAILED,
						"Invalid or missing user credentials", ese);
			}
			if ((ese.getCode() == 302) || (ese.getCode() == 301)) {
				// Unlike the redirect path above, a 301 or 302 here restarts at attempt 1 instead
				// of counting up.
				return sendRequestWithRetry(ese.getMessage(), null, 1,
						requestContext);
			}
			throw ese;
		}
		return jParser;
	}

	public static final JsonParser uploadFile(String url, File file,
			String fieldName, String contentType, AuthenticatedUrl requestContext)
			throws Exception {
		return uploadFile(url, file, fieldName, contentType, 1, requestContext);
	}

	public static final JsonParser uploadFile(String url, File file,
			String fieldName, String contentType, int attempt, AuthenticatedUrl requestContext)
			throws Exception {
		// File uploads and stream uploads both wrap their data in a FilePart and share
		// postMultipart.
		FilePart fp = new FilePart(file, fieldName, contentType);
		return postMultipart(url, fp, attempt, requestContext);
	}

	public static final JsonParser uploadStream(String url, InputStream is,
			String fieldName, String fileName, String contentType,
			AuthenticatedUrl requestContext) throws Exception {
		return uploadStream(url, is, fieldName, fileName, contentType, 1, requestContext);
	}

	public static final JsonParser uploadStream(String url, InputStream is,
			String fieldName, String fileName, String contentType, int attempt,
			AuthenticatedUrl requestContext) throws Exception {
		FilePart fp = new FilePart(is, fieldName, fileName, contentType);
		return postMultipart(url, fp, attempt, requestContext);
	}

	public static final JsonParser postMultipart(String url, FilePart fp,
			int attempt, AuthenticatedUrl requestContext) throws Exception {
		JsonParser jParser = null;
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		Map<String, String> params = new HashMap<String, String>();
		// f=json and the token go into the query string, because the request body is taken by the
		// multipart entity.
		params.put("f", "json");
		String urlOrig = appendAuth(url, requestContext);
		try {
			AuthenticationType type = ((requestContext != null) && (requestContext.credentials != null)) ? requestContext.credentials
					.getAuthenticationType() : null;
			if (type == AuthenticationType.TOKEN) {
				String token = getToken(requestContext);
				if (token != null)
					params.put("token", token);
			} else if ((type == AuthenticationType.HTTP)
					&& (requestContext != null)) {
				setCredentials2(url, requestContext.credentials);
			}
			addParams(withJsonFormat(params), pairs);
			url = normalizeUrl(urlOrig);
			String rqUrl = url;

			if ((pairs != null) && (!pairs.isEmpty())) {
				// Joins with & when the URL already has a query, e.g. .../upload?x=1 becomes
				// .../upload?x=1&f=json&token=....
				rqUrl += ((url.contains("?") ? "&" : "?") + URLEncodedUtils
						.format(pairs, "UTF-8"));
			}
			HttpPost post = new HttpPost(rqUrl);

			String referer = getReferer(requestContext);
			if (referer != null) {
				post.addHeader("Referer", referer);
			}
			post.setEntity(fp);
			String rsp = httpClient.execute(post, new BasicResponseHandler() {
				@Override
				public String handleResponse(HttpResponse response)
						throws IOException, HttpResponseException {
					checkHttpResponse(response);
					return EntityUtils.toString(response.getEntity(), "UTF-8");
				}

			});
			jParser = JsonUtils.createParser(rsp);
			jParser.nextToken();
			EsriSecurityException[] errorRef = new EsriSecurityException[1];
			String redirectLocation = checkErrorResponse(rsp, jParser, urlOrig,
					errorRef, attempt, requestContext);
			// A redirect posts the same FilePart again to the new location.
			if (redirectLocation != null)
				return postMultipart(redirectLocation, fp, attempt + 1,
						requestContext);
			if (errorRef[0] != null)
				throw errorRef[0];
		} catch (SSLException e) {
			throw new EsriSecurityException(
					EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE,
					"Untrusted server certificate from " + urlOrig, e);
		} catch (HttpResponseException e) {
			if (e.getMessage().contains("Unauthorized")) {
				throw new EsriSecurityException(
						EsriSecurityException.AUTHENTICATION_FAILED,
						"Invalid or missing user credentials", e);
			}
			throw e;
		} catch (EsriServiceException ese) {
			if ((ese.getCode() == 401)
					|| (ese.getMessage().trim().contains("Unauthorized"))) {
				throw new EsriSecurityException(
						EsriSecurityException.AUTHENTICATION_FAILED,
						"Invalid or missing user credentials", ese);
			}
			throw ese;
		}
		return jParser;
	}

	public static final JsonParser postMultipartBody(String baseUrl,
			MultipartBody body, int attempt, AuthenticatedUrl requestContext)
			throws Exception {
		JsonParser jParser = null;
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		HashMap<String, String> params = new HashMap<String, String>();
		HttpURLConnection conn = null;
		String urlOrig = appendAuth(baseUrl, requestContext);
		try {
			// Authentication is left to addAuthParams instead of the inline TOKEN and HTTP
			// branches the other methods use.
			addAuthParams(params, requestContext);
			addParams(withJsonFormat(params), pairs);
			String url = normalizeUrl(urlOrig);
			// The connection's content type is the body's own multipart header, which names the
			// boundary that writeTo writes.
			conn = openPostConnection(
					url
							+ ((pairs != null) && (!pairs.isEmpty()) ? ((url.contains("?") ? "&" : "?") + 
							URLEncodedUtils.format(pairs, "UTF-8")) : ""),
					body.getContentType(), getReferer(requestContext));
			OutputStream outs = conn.getOutputStream();
			// The body must be fully written before checkConnectionResponse reads the status.
			body.writeTo(outs);
			checkConnectionResponse(conn);
			String rsp = readResponse(conn);
			jParser = JsonUtils.createParser(rsp);
			jParser.nextToken();
			EsriSecurityException[] errorRef = new EsriSecurityException[1];
			String redirectLocation = checkErrorResponse(rsp, jParser, urlOrig,
					errorRef, attempt, requestContext);
			if (redirectLocation != null)
				return postMultipartBody(redirectLocation, body, attempt + 1,
						requestContext);
			if (errorRef[0] != null)
				throw errorRef[0];
		} catch (SSLException e) {
			throw new EsriSecurityException(
					EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE,
					"Untrusted server certificate from " + urlOrig, e);
		} catch (HttpResponseException e) {
			if (e.getMessage().contains("Unauthorized")) {
				throw new EsriSecurityException(
						EsriSecurityException.AUTHENTICATION_FAILED,
						"Invalid or missing user credentials", e);
			}
			throw e;
		} catch (EsriServiceException ese) {
			if ((ese.getCode() == 401)
					|| (ese.getMessage().trim().contains("Unauthorized"))) {
				throw new EsriSecurityException(
						EsriSecurityException.AUTHENTICATION_FAILED,
						"Invalid or missing user credentials", ese);
			}
			throw ese;
		} finally {
			// The connection is disconnected on every exit, including after a redirect retry has
			// returned.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return jParser;
	}

	public static final JsonParser sendPostRequest(String url,
			Map<String, String> params, boolean plainParams,
			AuthenticatedUrl requestContext) throws Exception {
		return sendPostRequestWithRetry(url, params, plainParams, 1,
				requestContext);
	}

	private static final JsonParser sendPostRequestWithRetry(String baseUrl,
			Map<String, String> params, boolean plainParams, int attempt,
			AuthenticatedUrl requestContext) throws Exception {
		List<NameValuePair> pairs = null;
		JsonParser jp = null;
		String urlOrig = appendAuth(baseUrl, requestContext);
		try {
			pairs = new ArrayList<NameValuePair>();
			AuthenticationType type = ((requestContext != null) && (requestContext.credentials != null)) ? requestContext.credentials
					.getAuthenticationType() : null;
			if (type == AuthenticationType.TOKEN) {
				String token = getToken(requestContext);
				if (token != null) {
					if (params == null)
						params = new HashMap<String, String>();
					params.put("token", token);
				}
			} else if (type == AuthenticationType.HTTP) {
				setCredentials2(baseUrl, requestContext.credentials);
			}

			// Parameters become name/value pairs handed to buildPostRequest, instead of being
			// appended to the URL here.
			addParams(withJsonFormat(params), pairs);

			HttpPost req = buildPostRequest(urlOrig, pairs,
					getReferer(requestContext));
			String rsp = httpClient.execute(req, new BasicResponseHandler() {
				@Override
				public String handleResponse(HttpResponse response)
						throws IOException, HttpResponseException {
					checkHttpResponse(response);
					return EntityUtils.toString(response.getEntity(), "UTF-8");
				}
			});
			jp = JsonUtils.createParser(rsp);
			jp.nextToken();
			EsriSecurityException[] errorRef = new EsriSecurityException[1];
			String redirectLocation = checkErrorResponse(rsp, jp, urlOrig,
					errorRef, attempt, requestContext);
			if (redirectLocation != null)
				return sendPostRequestWithRetry(redirectLocation, params, true,
						attempt + 1, requestContext);
			if (errorRef[0] != null)
				throw errorRef[0];
		} catch (HttpResponseException e) {
			if (e.getMessage().contains("Unauthorized")) {
				throw new EsriSecurityException(
						EsriSecurityException.AUTHENTICATION_FAILED,
						"Invalid or missing user credentials", e);
			}
			throw e;
		} catch (EsriServiceException ese) {
			if ((ese.getCode() == 401)
					|| (ese.getMessage().trim().contains("Unauthorized"))) {
				throw new EsriSecurityException(
						EsriSecurityException.AUTHENTICATION_FAILED,
						"Invalid or missing user credentials", ese);
			}
			throw ese;
		}
		return jp;
	}

	public static final String sendAuthorizedJsonRequest(String url,
			String json, AuthenticatedUrl requestContext, Header[] headers)
			throws Exception {
		// Only OAuthCredentials are accepted; anything else fails before any request is sent.
		if ((requestContext == null)
				|| (!(requestContext.credentials instanceof OAuthCredentials))) {
			throw new EsriSecurityException(
					EsriSecurityException.AUTHENTICATION_FAILED,
					"Invalid or missing user credentials");
		}
		// Returns the raw response text, not a parser.
		return sendJsonRequestWithRetry(url, json, 1, requestContext, headers);
	}

	public static final JsonParser sendOAuthRequest(String url,
			Map<String, String> params, AuthenticatedUrl requestContext)
			throws Exception {
		if ((requestContext == null)
				|| (!(requestContext.credentials instanceof OAuthCredentials))) {
			throw new EsriSecurityException(
					EsriSecurityException.AUTHENTICATION_FAILED,
					"Invalid or missing user credentials");
		}
		return sendFormRequestWithRetry(url, params, 1, requestContext);
	}

	public static final JsonParser sendFormRequest(String url,
			Map<String, String> params) throws Exception {
		// Starts at attempt 2 with no context, which leaves one fewer token refresh before the
		// MAX_RETRIES limit in checkServiceError.
		return sendFormRequestWithRetry(url, params, 2, null);
	}

	private static final JsonParser sendFormRequestWithRetry(String url,
			Map<String, String> params, int attempt,
			AuthenticatedUrl requestContext) throws Exception {
		try {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();

			// PREPARE PARAMS
			AuthenticationType type = ((requestContext != null) && (requestContext.credentials != null)) ? requestContext.credentials
					.getAuthenticationType() : null;
			if (type == AuthenticationType.TOKEN) {
				String token = getToken(requestContext);
				if (token != null) {
					if (params == null) {
						params = new HashMap<String, String>();
					}
					params.put("token", token);
				}
			} else if (type == AuthenticationType.HTTP) {
				setCredentials2(url, requestContext.credentials);
			}
			if (params == null) {
				params = new HashMap<String, String>();
			}
			// f is forced to json here, overwriting any value the caller supplied.
			params.put("f", "json");

			addParams(withJsonFormat(params), pairs);

			HttpUriRequest req = buildPostRequest(url, pairs, null);
			// The Content-Type header is set explicitly for the form-encoded body.
			req.addHeader("Content-Type", "application/x-www-form-urlencoded");

			String rsp = httpClient.execute(req, new BasicResponseHandler() {
				@Override
				public String handleResponse(HttpResponse response)
						throws IOException, HttpResponseException {
					checkHttpResponse(response);
					return EntityUtils.toString(response.getEntity(), "UTF-8");
				}

			});

			JsonParser jParser = JsonUtils.createParser(rsp);
			jParser.nextToken();
			EsriSecurityException[] errorRef = new EsriSecurityException[1];
			// A true result means checkServiceError has already fetched a new token, so the same
			// request is sent again with attempt + 1 and getToken is called afresh.
			if (checkServiceError(false, rsp, jParser, url, errorRef, attempt,
					requestContext))
				return sendFormRequestWithRetry(url, params, attempt + 1,
						requestContext);
			if (errorRef[0] != null)
				throw errorRef[0];
			return jParser;
		} catch (HttpResponseException e) {
			if (e.getMessage().contains("Unauthorized")) {
				throw new EsriSecurityException(
						EsriSecurityException.AUTHENTICATION_FAILED,
						"Invalid or missing credentials", e);
			}
			throw e;
		} catch (EsriServiceException ese) {
			if ((ese.getCode() == 401)
					|| (ese.getMessage().trim().contains("Unauthorized"))) {
				throw new EsriSecurityException(
						EsriSecurityException.AUTHENTICATION_FAILED,
						"Invalid or missing credentials", ese);
			}
			throw ese;
		}
	}

	// Expects Geotrigger-style error JSON in the response
	private static final String sendJsonRequestWithRetry(String url,
			String json, int attempt, AuthenticatedUrl requestContext,
			Header[] headers) throws Exception {
		// Posts the JSON text unchanged, with no f=json, and returns the response text once it
		// passes the error check.
		try {
			HttpUriRequest req = buildStringPost(url, json);
			if ((headers != null) && (headers.length > 0)) {
				// setHeaders replaces any existing headers, so Content-Type is added afterwards to
				// keep it.
				req.setHeaders(headers);
			}
			req.addHeader("Content-Type", "application/json");

			AuthenticationType type = (requestContext != null)
					&& (requestContext.credentials != null) ? requestContext.credentials
					.getAuthenticationType() : null;
			if (type == AuthenticationType.TOKEN) {
				String token = getToken(requestContext);
				if (token != null)
					req.addHeader("Authorization", "Bearer " + token);
			} else if (type == AuthenticationType.HTTP) {
				setCredentials2(url, requestContext.credentials);
			}

			String rsp = httpClient.execute(req, new BasicResponseHandler() {

				@Override
				public String handleResponse(HttpResponse response)
						throws IOException, HttpResponseException {
					checkHttpResponse(response);
					return EntityUtils.toString(response.getEntity(), "UTF-8");
				}

			});

			JsonParser jParser = JsonUtils.createParser(rsp);
			jParser.nextToken();
			EsriSecurityException[] errorRef = new EsriSecurityException[1];
			if (checkServiceError(true, rsp, jParser, url, errorRef, attempt,
					requestContext))
				return sendJsonRequestWithRetry(url, json, attempt + 1,
						requestContext, headers);
			if (errorRef[0] != null)
				throw errorRef[0];

			return rsp;
		} catch (HttpResponseException e) {
			if (e.getMessage().contains("Unauthorized")) {
				throw new EsriSecurityException(
						EsriSecurityException.AUTHENTICATION_FAILED,
						"Invalid or missing credentials", e);
			}
			throw e;
		} catch (EsriServiceException ese) {
			if ((ese.getCode() == 401)
					|| (ese.getMessage().trim().contains("Unauthorized"))) {
				throw new EsriSecurityException(
						EsriSecurityException.AUTHENTICATION_FAILED,
						"Invalid or missing credentials", ese);
			}
			throw ese;
		}
	}

	private static final boolean checkServiceError(boolean geotrigger,
			String rsp, JsonParser jParser, String url,
			EsriSecurityException[] errorRef, int attempt,
			AuthenticatedUrl requestContext) throws Exception {
		// The body counts as an error only when its first 15 characters contain "error" in quotes,
		// e.g. {"error":{"code":498,...; a body of 14 characters or fewer is never an error.
		boolean err = (rsp.length() > 14)
				&& (rsp.substring(0, 15).contains("\"error\""));
		if (err) {
			EsriServiceException ese;
			// fromGeotriggerJson parses the raw text, while fromJson reads from the parser that
			// the caller has already advanced to its first token.
			if (geotrigger) {
				ese = EsriServiceException.fromGeotriggerJson(rsp);
			} else {
				ese = EsriServiceException.fromJson(jParser);
			}
			// Messages containing Unauthorized access, and codes 401, 499 and 403, are reported
			// through errorRef as authentication failures rather than thrown here.
			if ((ese.getMessage().trim().contains("Unauthorized access"))
					|| (ese.getCode() == 401) || (ese.getCode() == 499)
					|| (ese.getCode() == 403)) {
				errorRef[0] = new EsriSecurityException(
						EsriSecurityException.AUTHENTICATION_FAILED,
						"Unauthorized access to a secure service - " + url);
			} else if (ese.getCode() == 498) {
				if (attempt < MAX_RETRIES) {
					// An interrupted thread stops here before another token fetch.
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					fetchToken(requestContext, attempt + 1);
					return true;
				} else {
					errorRef[0] = new EsriSecurityException(
							EsriSecurityException.TOKEN_INVALID,
							"Invalid token used to access a secure service - "
									+ url);
				}
			} else {
				// Any other code is thrown as the service exception itself, which the callers'
				// catch blocks then map.
				throw ese;
			}
		}
		// A false result with errorRef still empty means the response can be used.
		return false;
	}

	private static final Map<String, String> withJsonFormat(
			Map<String, String> params) {
		Map<String, String> params2 = params;
		if (params2 == null) {
			params2 = new HashMap<String, String>();
		}
		// An existing f value is kept, and a non-null map is changed in place and returned.
		if (!params2.containsKey("f")) {
			params2.put("f", "json");
		}
		return params2;
	}
}
