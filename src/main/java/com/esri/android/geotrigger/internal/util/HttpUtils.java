package com.esri.android.geotrigger.internal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.esri.android.geotrigger.internal.GeotriggerSharedPreferences;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicStatusLine;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs a POST request to the Geotrigger API.
 */
public final class HttpUtils {

    /**
     * Sends a POST request with a JSON body and passes the JSON response to the callback.
     *
     * @param url        the URL to open a connection to
     * @param body       the body of the post request
     * @param headers    the HTTP headers to be sent
     * @param onResponse the callback to be executed when an HTTP response is received
     */
    public static void postJson(Context context, String url, JSONObject body, Header[] headers,
                                JsonRequestListener onResponse) {
        // Short id prefixed to each log line so the lines of one request can be matched up.
        final String tag = RequestIds.generate(5);

        HttpURLConnection httpConnection = null;
        try {
            httpConnection = openConnection(context, url, null, headers);
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoOutput(true);
            httpConnection.setRequestProperty("Content-Type", "application/json");

            // execute request
            String requestBody = (body != null) ? body.toString() : "{}";
            // An exception thrown by the callback's onSuccess or onError is logged in
            // executeRequest and is not reported through onFailure, so a callback sees one call
            // per request.
            executeRequest(context, tag, httpConnection, requestBody, onResponse);
        } catch (Exception e) {
            GTLog.logError(HttpUtils.class.getSimpleName(), String.format("[%s] Request failed!", tag), e);
            // Every failure reaches the callback through onFailure instead of being thrown,
            // including network errors, timeouts and unparsable JSON.
            onResponse.onFailure(new Exception(e));
        } finally {
            // Runs after the callback has returned, so callbacks must take what they need from the
            // JSON object, not the connection.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }

    /**
     * Sends a form-encoded POST request and passes the JSON response to the callback.
     *
     * @param url        the URL to open a connection to
     * @param params     map of name-value pairs to send in the post request
     * @param headers    the HTTP headers to be sent
     * @param onResponse the callback to be executed when an HTTP response is received
     */
    public static void postForm(Context context, String url, Map<String, String> params, Header[] headers,
                                JsonRequestListener onResponse) {
        final String tag = RequestIds.generate(5);

        HttpURLConnection httpConnection = null;
        try {
            httpConnection = openConnection(context, url, null, headers);
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoOutput(true);
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // execute request
            String requestBody = (params != null) ? encodeParams(params) : "";
            executeRequest(context, tag, httpConnection, requestBody, onResponse);
        } catch (Exception e) {
            GTLog.logError(HttpUtils.class.getSimpleName(), String.format("[%s] Request failed!", tag), e);
            onResponse.onFailure(new Exception(e));
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }

    private static void executeRequest(Context context, String tag, HttpURLConnection httpConnection,
                                       String requestBody, JsonRequestListener onResponse) throws IOException,
                                                                                               JSONException {
        GTLog.logVerbose(HttpUtils.class.getSimpleName(), String.format("[%s] Executing new API request.", tag));

        // make sure network is available
        if (!isNetworkAvailable(context)) {
            GTLog.logVerbose(HttpUtils.class.getSimpleName(),
                             String.format("[%s] Request failed! No active network connection.", tag));
            // The check comes before the body is written, so nothing is sent when offline. The
            // callback gets onFailure and no exception is thrown.
            onResponse.onFailure(new Exception("No active network connection!"));
            return;
        }

        // send request and receive response
        GTLog.logVerbose(HttpUtils.class.getSimpleName(),
                         String.format("[%s] Sending request to '%s'.", tag, httpConnection.getURL()));
        // Both public entry points set POST, so the body is always written.
        if (httpConnection.getRequestMethod().equals("POST")) {
            GTLog.logVerbose(HttpUtils.class.getSimpleName(), String.format("[%s] Request body: %s", tag, requestBody));

            DataOutputStream os = new DataOutputStream(httpConnection.getOutputStream());
            os.write(requestBody.getBytes("UTF-8"));
            os.flush();
            os.close();
        }

        // read response
        InputStream responseStream = null;
        try {
            // getInputStream throws for 4xx and 5xx statuses; the error stream then supplies the
            // server's error body.
            responseStream = httpConnection.getInputStream();
        } catch (IOException e) {
            responseStream = httpConnection.getErrorStream();
        }

        // check for null stream (request timeout)
        if (responseStream == null) {
            // A null stream here means neither stream was available. It surfaces as a timeout
            // error through onFailure.
            throw new IOException("Request timed out!");
        }

        // extract response to string
        String responseString = readStream(responseStream);
        JSONObject responseJson;
        // An empty body yields an empty JSON object, while a non-JSON body throws JSONException.
        if (TextUtils.isEmpty(responseString)) {
            responseJson = new JSONObject();
        } else {
            responseJson = new JSONObject(responseString);
        }

        // pass JSON response to callback
        int statusCode = httpConnection.getResponseCode();
        GTLog.logVerbose(HttpUtils.class.getSimpleName(),
                         String.format("[%s] Request completed with status '%d'.", tag, statusCode));
        // Only 200 counts as success. Any other status, including other 2xx codes, goes to
        // onError with the parsed body and the status.
        try {
            if (statusCode != HttpURLConnection.HTTP_OK) {
                onResponse.onError(responseJson, new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1), statusCode,
                                                                     httpConnection.getResponseMessage()));
            } else {
                GTLog.logVerbose(HttpUtils.class.getSimpleName(),
                                 String.format("[%s] Response body: '%s'.", tag, responseString));
                GTLog.logVerbose(HttpUtils.class.getSimpleName(), String.format("[%s] Request was successful!", tag));
                onResponse.onSuccess(responseJson);
            }
        } catch (RuntimeException e) {
            GTLog.logError(HttpUtils.class.getSimpleName(), String.format("[%s] Response callback failed!", tag), e);
        }
    }

    /**
     * Reads an entire InputStream and stores the result in a String.
     *
     * @param is the InputStream to read
     *
     * @return a String containing the contents of the InputStream
     *
     * @throws IOException if the stream can't be read
     */
    private static String readStream(InputStream is) throws IOException {
        // Decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String input;
        // readLine strips line terminators, so a multi-line body is joined without newlines. This
        // does not change the parsed JSON.
        while ((input = reader.readLine()) != null) {
            sb.append(input);
        }
        reader.close();

        return sb.toString();
    }

    /**
     * Encodes the specified key-value pairs into a URL encoded string.
     *
     * @param params The name-value pairs to encode
     *
     * @return the parameters encoded into a URL encoded string
     */
    public static String encodeParams(Map<String, String> params) {
        String output = "";

        // Null or empty input yields "". Pairs follow the map's iteration order. Example: {a=1,
        // b=x y} builds "&a=1&b=x+y", which is trimmed to "a=1&b=x+y".
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                output += String.format("&%s=%s", URLEncoder.encode(entry.getKey()),
                                        URLEncoder.encode(entry.getValue()));
            }

            // remove leading ampersand
            output = output.substring(1);
        }

        return output;
    }

    /**
     * Checks whether the device has an active, connected network.
     *
     * @param context the context to get the NetworkInfo to determine is we have connections or not.
     *
     * @return Returns if the device is connected to a network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                return info.isConnected();
            }
        }
        // A missing connectivity service and a missing active network both count as offline.
        return false;
    }

    /**
     * Opens a connection to a URL.
     *
     * @param context context to check if Trust Pinning is requested or not
     * @param url     the URL to open a connection to
     * @param params  optional GET request query parameters to append to the URL string
     *
     * @return the opened URL connection
     *
     * @throws IOException if the connection could not be opened
     */
    private static HttpURLConnection openConnection(Context context, String url, Map<String, String> params,
                                                    Header[] headers)
            throws IOException,
                   NoSuchAlgorithmException,
                   KeyManagementException,
                   InvalidKeySpecException {
        // append query parameters
        if (params != null) {
            // Both callers pass null params, so the URL is used unchanged.
            String queryParams = encodeParams(params);
            if (!TextUtils.isEmpty(queryParams)) {
                url += "?" + queryParams;
            }
        }

        // open connection
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        // disable response caching
        connection.setUseCaches(false);

        // set timeouts
        connection.setConnectTimeout(5000);
        // Allows 5 s to connect and 15 s per read. When either expires, the exception is routed to
        // onFailure.
        connection.setReadTimeout(15000);

        if (connection instanceof HttpsURLConnection) {
            // pin the server key for the Geotrigger service when enabled
            String host = connection.getURL().getHost();
            // Substring match on the host name. Other HTTPS hosts, and this host with pinning
            // disabled, use the default socket factory.
            if (host.contains("geotrigger.arcgis.com")) {
                if (GeotriggerSharedPreferences.isSslCertPinningEnabled(context)) {
                    // Only the pinning manager is installed, so it alone decides trust for these
                    // connections. It runs the platform checks itself.
                    TrustManager[] pinningTrustManagers = {new CertificatePinningTrustManager()};
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, pinningTrustManagers, null);

                    HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;

                    httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                }
            }
        }

        // set user agent
        connection.setRequestProperty("User-Agent", "Geotrigger-SDK-Android");

        // assign headers
        if (headers != null) {
            for (Header header : headers) {
                // Applied after the User-Agent, so a caller header of that name replaces it. For
                // duplicate names the last value wins.
                connection.setRequestProperty(header.getName(), header.getValue());
            }
        }

        return connection;
    }
}
