/*
 * Turns a base URL plus path into GET or POST requests and runs each on a shared cached pool with
 * this instance's HttpClient. The worker reads the body as UTF-8 JSON, wraps the result or the
 * exception in a Runnable and hands it to callBack; handleResponse then picks the listener method,
 * and createStatusLine lets overrides report statuses the server did not send.
 */
package com.esri.core.portal;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.esri.android.geotrigger.internal.util.HttpUtils;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Sends JSON requests to a REST API below a base URL. Each request runs on a background thread;
 * its response is parsed as JSON and handed to {@link #handleResponse} on the callback Handler
 * (or on the background thread when there is none). Subclasses override handleResponse to read
 * application errors out of the body.
 */
public class BaseHttpClient {

    /**
     * Static, so shared by every client; a cached pool starts a thread when none is idle, so
     * requests never wait behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    protected final String mBaseUrl;
    protected final Context mContext;
    protected final Handler mHandler;
    private final HttpClient mHttpClient = HttpClients.createSystem();

    public BaseHttpClient(String baseUrl, Context context, Handler handler) {
        mBaseUrl = baseUrl;
        mContext = context;
        mHandler = handler;
    }

    protected void runGetRequest(String path, Map<String, String> queryParams, Header[] headers,
                                 ApiRequestListener listener) {
        String query = HttpUtils.encodeParams(queryParams);
        HttpGet request = new HttpGet(mBaseUrl + path + (TextUtils.isEmpty(query) ? "" : "?" + query));
        request.setHeaders(headers);
        runHttpRequest(request, listener);
    }

    protected void runPostRequest(String path, Object json, Header[] headers, ApiRequestListener listener) {
        HttpPost request = new HttpPost(mBaseUrl + path);
        request.setHeaders(headers);
        // The body is json.toString(), so any object whose toString yields JSON text works; a null
        // json throws here on the caller's thread.
        StringEntity entity = new StringEntity(json.toString(), "UTF-8");
        entity.setContentType("application/json");
        request.setEntity(entity);
        runHttpRequest(request, listener);
    }

    protected void runHttpRequest(final HttpRequestBase request, final ApiRequestListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The listener is called outside the try, so an exception that it throws is not
                // reported to it again through onFailure.
                Runnable result;
                try {
                    HttpResponse response = mHttpClient.execute(request);
                    HttpEntity entity = response.getEntity();
                    // A missing entity or empty body becomes an empty JSONObject, so
                    // handleResponse never receives null json; a body that is not a JSON object
                    // throws JSONException and is reported through onFailure.
                    String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
                    final JSONObject json = TextUtils.isEmpty(body) ? new JSONObject() : new JSONObject(body);
                    final StatusLine status = response.getStatusLine();
                    final Header[] headers = response.getAllHeaders();
                    result = new Runnable() {
                        @Override
                        public void run() {
                            handleResponse(status, json, headers, listener, request);
                        }
                    };
                } catch (final Exception e) {
                    result = new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(e);
                        }
                    };
                }
                callBack(result);
            }
        });
    }

    private void callBack(Runnable runnable) {
        // Without a Handler the listener runs on the pool thread, where Android views must not be
        // touched.
        if (mHandler != null) {
            mHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /** A 200 response goes to onSuccess, any other to onComplete with its status line. */
    protected void handleResponse(StatusLine status, JSONObject json, Header[] headers,
                                  ApiRequestListener listener, HttpRequestBase request) {
        // Any other 2xx, such as 204, still goes to onComplete; request is passed so overrides can
        // resend it after a token refresh.
        if (status.getStatusCode() == HttpStatus.SC_OK) {
            listener.onSuccess(json, headers);
        } else {
            listener.onComplete(json, headers, status);
        }
    }

    protected StatusLine createStatusLine(ProtocolVersion version, int code, String reason) {
        return new BasicStatusLine(version, code, reason);
    }
}
