/*
 * Registers an Android device with the ArcGIS Online sharing service, stores the credentials it
 * gets back, and sends the device's GCM push token to the server. Construction with only a client
 * ID and sender ID starts registration at once. The device-register listener then stores the
 * credentials, broadcasts that the device is ready, and requests a GCM registration. Construction
 * with existing credentials skips registration. All server calls go through the inner client. When
 * the server reports an expired token (code 498), the client refreshes the access token, rewrites
 * the token field of the failed request, and sends that request again to the original listener.
 */
package com.esri.core.portal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.esri.android.geotrigger.internal.util.HttpUtils;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Registers a device with ArcGIS Online so that it can receive push notifications through
 * Google Cloud Messaging (GCM), and keeps the device's access token up to date.
 */
public final class PortalDevice {

    /**
     * Broadcast actions sent to report the outcome of device registration and push-token updates;
     * receivers match on these strings.
     */
    public static final String ACTION_DEVICE_READY = "com.esri.android.action.DEVICE_READY";
    public static final String ACTION_DEVICE_REGISTER_FAIL = "com.esri.android.action.DEVICE_REGISTER_FAIL";
    public static final String ACTION_PUSH_TOKEN_REGISTERED = "com.esri.android.action.PUSH_TOKEN_REGISTERED";
    public static final String ACTION_PUSH_TOKEN_REGISTER_FAIL = "com.esri.android.action.PUSH_TOKEN_REGISTER_FAIL";

    /**
     * Action of the service intent that asks Google's messaging service for a push registration.
     */
    public static final String ACTION_C2DM_REGISTER = "com.google.android.c2dm.intent.REGISTER";

    /**
     * Extra keys used on the registration intent and on the broadcasts this class sends.
     */
    public static final String EXTRA_APP = "app";
    public static final String EXTRA_SENDER = "sender";
    public static final String EXTRA_PUSH_TOKEN = "push_token";
    public static final String EXTRA_DEVICE_CREDENTIALS = "device_credentials";
    /**
     * Boolean extra on the ready broadcast: false after first registration, true after an
     * access-token refresh.
     */
    public static final String EXTRA_IS_REFRESH = "is_refresh";

    private static final String TAG = "PortalDevice";

    /**
     * JSON field names read from, or sent in, ArcGIS Online sharing requests and responses.
     */
    private static final String AGO_FIELD_DEVICE_OBJECT = "device";
    private static final String AGO_FIELD_DEVICE_TOKEN = "deviceToken";
    private static final String AGO_FIELD_DEVICE_ID = "deviceId";
    private static final String AGO_FIELD_GCM_TOKEN = "gcmRegistrationId";

    private static final String AGO_FIELD_CLIENT_ID_KEY = "client_id";
    private static final String AGO_FIELD_REFRESH_TOKEN = "refresh_token";
    private static final String AGO_FIELD_GRANT_TYPE = "grant_type";
    private static final String AGO_FIELD_ACCESS_TOKEN = "access_token";

    private static final String AGO_FIELD_ERROR_MESSAGE = "message";
    private static final String AGO_FIELD_ERROR_CODE = "code";

    private static final String AGO_FIELD_AUTH_TOKEN = "token";
    private static final String AGO_FIELD_FORMAT_KEY = "f";
    private static final String AGO_FIELD_FORMAT = "json";

    /**
     * Client for the ArcGIS Online sharing API. Every request is a form-encoded POST that carries
     * client_id and f=json, and each response is routed to a listener through handleResponse.
     */
    private class AgoHttpClient
            extends BaseHttpClient {

        public static final String AGO_URL_BASE = "https://devext.arcgis.com/";

        private static final String TAG = "AgoHttpClient";

        private static final String AGO_FIELD_ERROR = "error";


        public AgoHttpClient(Context context, Handler handler) {
            super(AGO_URL_BASE, context, handler);
        }


        /**
         * The server can return HTTP 200 with an "error" object in the body, so the body is
         * checked before success is reported. For example, {"error":{"code":498}} starts a token
         * refresh, while {"error":{}} reaches the listener as status 400 with the default reason.
         */
        @Override
        protected void handleResponse(StatusLine statusLine, JSONObject json, Header[] headers,
                                      final ApiRequestListener listener, final HttpRequestBase request) {
            if (statusLine.getStatusCode() == 200) {
                JSONObject errorObject = json.optJSONObject(AGO_FIELD_ERROR);
                if (null != errorObject) {
                    // Defaults used when the error object has no code; the message is read only
                    // when a code is present.
                    int errorCode = 400;
                    String reason = "Application level error received.";
                    ProtocolVersion version = statusLine.getProtocolVersion();
                    boolean tokenHasExpired = false;
                    if (errorObject.has(AGO_FIELD_ERROR_CODE)) {
                        errorCode = errorObject.optInt(AGO_FIELD_ERROR_CODE, 400);
                        // 498: the access token has expired
                        if (errorCode == 498) {
                            tokenHasExpired = true;
                        }
                        reason = errorObject.optString(AGO_FIELD_ERROR_MESSAGE, reason);
                    }

                    Log.v(TAG, String.format("Invalid request, '%s'!", reason));

                    // On expiry the listener is not called here; it hears the result of the retry,
                    // or of the refresh failing.
                    if (tokenHasExpired) {
                        PortalDevice.this.refreshAccessToken(request, listener, new PortalDevice.RequestAuthHandler() {
                            @Override
                            public HttpRequestBase setAccessToken(HttpRequestBase request, String accessToken) {
                                try {
                                    // Replace the token value in the form-encoded body of the original request
                                    String[] fields = EntityUtils.toString(((HttpPost)request).getEntity()).split("&");
                                    for (int i = 0; i < fields.length; i++) {
                                        // Only the first field whose text contains "token" is
                                        // changed. With a body of "token=old&f=json", the rewrite
                                        // gives "token=new&f=json".
                                        if (fields[i].contains(AGO_FIELD_AUTH_TOKEN)) {
                                            String[] keyVal = fields[i].split("=");
                                            keyVal[1] = accessToken;
                                            fields[i] = TextUtils.join("=", keyVal);
                                            break;
                                        }
                                    }
                                    ((HttpPost)request).setEntity(new StringEntity(TextUtils.join("&", fields)));
                                    return request;
                                } catch (IOException e) {
                                    // A null return tells the refresh listener that the request
                                    // could not be rewritten, and it reports a failure.
                                    return null;
                                }
                            }
                        });
                    }
                    else {
                        // Builds a status line from the response's protocol version and the code
                        // and message in the error object, so callers can treat it like an HTTP
                        // error.
                        listener.onComplete(json, headers, createStatusLine(version, errorCode, reason));
                    }
                }
                else {
                    Log.v(TAG, "Request was successful!");
                    listener.onSuccess(json, headers);
                }
            }
            else {
                Log.v(TAG, String.format("Request completed with status '%s'!", statusLine));
                // Non-200 responses pass through with their original status line and are not
                // inspected further.
                listener.onComplete(json, headers, statusLine);
            }
        }

        /**
         * Uses the client ID given at construction, because mCredentials is still null before the
         * first registration succeeds. The field map is empty; buildAGOPost adds client_id and f.
         */
        public void registerAGODevice ( OnDeviceRegisterRequestListener deviceRegisterListener){
            runAGOPost(mPreRegisterClientId, "sharing/oauth2/registerDevice", new HashMap<String, String>(),
                    deviceRegisterListener);
        }

        /**
         * Fails at once, before any network call, when no refresh token is stored, for example
         * before registration has finished.
         */
        public void refreshAccessToken (ApiRequestListener refreshListener){
            if (TextUtils.isEmpty(getRefreshToken())) {
                refreshListener.onFailure(new Exception("No refresh token."));
            }
            else {
                HashMap<String, String> fields = new HashMap<String, String>();
                fields.put(AGO_FIELD_GRANT_TYPE, "refresh_token");
                fields.put(AGO_FIELD_REFRESH_TOKEN, getRefreshToken());
                // Sends grant_type=refresh_token and the stored refresh token; buildAGOPost adds
                // the client ID and format.
                runAGOPost(getClientId(), "sharing/oauth2/token", fields, refreshListener);
            }
        }

        /**
         * The checks run in order: push token, then access token, then client and device IDs. The
         * first missing value ends the call with an onFailure that names it.
         */
        public void sendPushToken (String pushToken, OnPushTokenUpdateRequestListener listener){
            if (!TextUtils.isEmpty(pushToken)) {
                if (!TextUtils.isEmpty(getAccessToken())) {
                    HashMap<String, String> fields = new HashMap<String, String>();
                    fields.put(AGO_FIELD_AUTH_TOKEN, getAccessToken());
                    fields.put(AGO_FIELD_GCM_TOKEN, pushToken);

                    if (!TextUtils.isEmpty(getClientId()) && !TextUtils.isEmpty(getDeviceId())) {
                        // For client ID "abc" and device ID "d1", the path is
                        // "sharing/oauth2/apps/abc/devices/d1/update".
                        String pathFormat = "sharing/oauth2/apps/%s/devices/%s/update";
                        String pathFormatted = String.format(pathFormat, getClientId(), getDeviceId());
                        runAGOPost(getClientId(), pathFormatted, fields, listener);
                    }
                    else {
                        listener.onFailure(new Exception(
                                "Missing client ID or device ID. Something odd must have happened for this " +
                                        "message to be displayed. Make sure the client ID has been provided and " +
                                        "that the device is registered."));
                    }
                }
                else {
                    listener.onFailure(
                            new Exception("No access token from AGO, cannot update push token. Is device " +
                                    "registered?"));
                }
            }
            else {
                listener.onFailure(
                        new Exception("No push token available to send!"));
            }
        }

        /**
         * Adds client_id and f=json to the caller's map, which changes that map, then URL-encodes
         * all fields as a UTF-8 body. Throws before building anything if the client ID is empty.
         */
        private HttpRequestBase buildAGOPost (String clientId, String path,
                                              Map<String, String> fields) throws Exception {
            if (TextUtils.isEmpty(clientId)) {
                throw new Exception("No client ID available.");
            }

            fields.put(AGO_FIELD_CLIENT_ID_KEY, clientId);
            fields.put(AGO_FIELD_FORMAT_KEY, AGO_FIELD_FORMAT);

            StringEntity entity = new StringEntity(HttpUtils.encodeParams(fields), "UTF-8");
            HttpPost request = new HttpPost();
            request.setURI(new URI(AGO_URL_BASE + path));
            request.setEntity(entity);
            // Clears existing headers so that the form content type is the only header set here.
            request.setHeaders(null);
            request.setHeader("Content-Type", "application/x-www-form-urlencoded");

            return request;
        }

        /**
         * Any exception from building the request, such as a missing client ID or a bad URI,
         * reaches the listener as onFailure instead of being thrown to the caller.
         */
        private void runAGOPost(String clientId, String path, Map<String, String> fields, ApiRequestListener listener) {
            try {
                runHttpRequest(buildAGOPost(clientId, path, fields), listener);
            }
            catch (Exception e) {
                listener.onFailure(new Exception(e));
            }
        }
    }

    /**
     * Handles the registerDevice response. On success it stores credentials, announces readiness,
     * then starts the push registration.
     */
    private class OnDeviceRegisterRequestListener
            implements ApiRequestListener {

        @Override
        public void onSuccess(JSONObject json, Header[] headers) {
            // Success; store the device credentials.
            JSONObject deviceJson = json.optJSONObject(AGO_FIELD_DEVICE_OBJECT);
            // The response is expected to hold a "device" object with deviceId and a "deviceToken"
            // object with access_token and refresh_token.
            JSONObject deviceToken = json.optJSONObject(AGO_FIELD_DEVICE_TOKEN);

            // Credentials are built from the construction-time client and sender IDs plus the
            // server's values. Only after this call do the getters stop returning null.
            setCredentials(mPreRegisterClientId, deviceJson.optString(AGO_FIELD_DEVICE_ID),
                    deviceToken.optString(AGO_FIELD_ACCESS_TOKEN),
                    deviceToken.optString(AGO_FIELD_REFRESH_TOKEN), mPreRegisterSenderId);

            // Broadcast is sent only if the new credentials pass isValid. false marks it as a
            // first registration, not a refresh.
            sendDeviceReadyBroadcast(false);

            // The sender ID comes from the credentials just stored, so a null or empty sender ID
            // at construction means no push registration is requested.
            if (!TextUtils.isEmpty(getSenderId())) {
                registerForPushToken (getSenderId());
            }
            else {
                Log.w(TAG, "Could not register this device for GCM push messaging with Google. No GCM sender " +
                        "ID.");
            }
        }

        /**
         * Transport or build failures and HTTP or server errors all send the same register-fail
         * broadcast; only the log message differs.
         */
        @Override
        public void onFailure(Exception e) {
            Intent deviceRegisterFailIntent = new Intent(PortalDevice.ACTION_DEVICE_REGISTER_FAIL);
            mContext.sendBroadcast(deviceRegisterFailIntent);
            Log.e(TAG, "Failed to register device!", e);
        }

        @Override
        public void onComplete(JSONObject json, Header[] headers, StatusLine statusLine) {
            Intent deviceRegisterFailIntent = new Intent(PortalDevice.ACTION_DEVICE_REGISTER_FAIL);
            mContext.sendBroadcast(deviceRegisterFailIntent);
            Log.e(TAG, "Failed to register device. " + statusLine.getStatusCode() + ": " +
                    statusLine.getReasonPhrase());
        }
    }

    /**
     * Reports the result of a push-token update as a broadcast that carries the token sent, so
     * receivers know which token succeeded or failed.
     */
    private class OnPushTokenUpdateRequestListener
            implements ApiRequestListener {

        private String mPushToken;

        public OnPushTokenUpdateRequestListener(String pushToken) {
            mPushToken = pushToken;
        }

        @Override
        public void onSuccess(JSONObject json, Header[] headers) {
            Log.i(TAG, "Successfully sent the active push token to the server.");

            Intent pushTokenUpdateIntent = new Intent(PortalDevice.ACTION_PUSH_TOKEN_REGISTERED);
            pushTokenUpdateIntent.putExtra(EXTRA_PUSH_TOKEN, mPushToken);
            mContext.sendBroadcast(pushTokenUpdateIntent);
        }

        @Override
        public void onFailure(Exception e) {
            Log.e(TAG, "Failed to send the active push token to the server!", e);

            Intent pushTokenUpdateIntent = new Intent(PortalDevice.ACTION_PUSH_TOKEN_REGISTER_FAIL);
            pushTokenUpdateIntent.putExtra(EXTRA_PUSH_TOKEN, mPushToken);
            mContext.sendBroadcast(pushTokenUpdateIntent);
        }

        @Override
        public void onComplete(JSONObject json, Header[] headers, StatusLine statusLine) {
            Log.w(TAG, "Failed to send the active push token to the server! " +
                    statusLine.getStatusCode() + ": " + statusLine.getReasonPhrase());

            Intent pushTokenUpdateIntent = new Intent(PortalDevice.ACTION_PUSH_TOKEN_REGISTER_FAIL);
            pushTokenUpdateIntent.putExtra(EXTRA_PUSH_TOKEN, mPushToken);
            mContext.sendBroadcast(pushTokenUpdateIntent);
        }
    }

    /**
     * Wraps a request that failed on an expired token. It receives the token-refresh response and
     * then retries the wrapped request or reports to its listener.
     */
    private class OnAccessTokenRefreshRequestListener
            implements ApiRequestListener {

        private ApiRequestListener mOriginalListener;
        private HttpRequestBase mOriginalRequest;
        private RequestAuthHandler mAuthHandler;

        /**
         * The handler is called with the new access token to rewrite the original request before
         * it is sent again.
         */
        public OnAccessTokenRefreshRequestListener(
                HttpRequestBase request, ApiRequestListener listener, RequestAuthHandler authHandler) {
            mOriginalListener = listener;
            mOriginalRequest = request;
            mAuthHandler = authHandler;
        }

        @Override
        public void onSuccess(JSONObject json, Header[] headers) {
            // An empty access_token in a successful refresh response is treated as a failure of
            // the original request.
            String accessToken = json.optString(AGO_FIELD_ACCESS_TOKEN);
            if (!TextUtils.isEmpty(accessToken)) {
                setAccessToken(accessToken);

                // The refresh token is replaced only when the response includes a new one;
                // otherwise the old one is kept for the next refresh.
                String refreshToken = json.optString(AGO_FIELD_REFRESH_TOKEN);
                if (!TextUtils.isEmpty(refreshToken)) {
                    setRefreshToken(refreshToken);
                }

                // Receivers get the updated credentials with the refresh flag set to true.
                sendDeviceReadyBroadcast(true);

                // Retry the original request with the new access token
                mOriginalRequest = mAuthHandler.setAccessToken(mOriginalRequest, getAccessToken());
                // The retry goes to the original listener, so the caller sees one outcome for its
                // request.
                if (null != mOriginalRequest) {
                    mClient.runHttpRequest(mOriginalRequest, mOriginalListener);
                }
                else {
                    mOriginalListener.onFailure(
                            new Exception("Unable to re-authenticate request after a token refresh."));
                }
            }
            else {
                mOriginalListener.onFailure(
                        new Exception("This device was unable to register with ArcGIS Online."));
            }
        }

        /**
         * The original listener gets a new exception whose message includes the refresh error
         * text.
         */
        @Override
        public void onFailure(Exception e) {
            mOriginalListener.onFailure(new Exception(
                    String.format("Failed to refresh access token: %s", e.getMessage())));
        }

        /**
         * An HTTP or server error during the refresh reaches the original listener unchanged.
         */
        @Override
        public void onComplete(JSONObject json, Header[] headers, StatusLine statusLine) {
            mOriginalListener.onComplete(json, headers, statusLine);
        }
    }

    private AgoHttpClient mClient;
    private Context mContext;
    /**
     * Used only for the first registration, while mCredentials is still null; afterwards the IDs
     * come from the credentials.
     */
    private String mPreRegisterClientId;
    private String mPreRegisterSenderId;

    /**
     * Null until registration succeeds when built by the registering constructor. Every getter and
     * setter below then returns null or does nothing.
     */
    private DeviceCredentials mCredentials;

    /**
     * Rewrites a request so that it carries a new access token. A null return means the request
     * cannot be retried.
     */
    public static interface RequestAuthHandler {
        public HttpRequestBase setAccessToken(HttpRequestBase request, String accessToken);
    }

    /**
     * Starts registration at once; its result arrives later as a broadcast.
     */
    public PortalDevice(String clientId, String senderId, Context context, Handler handler) {
        mPreRegisterClientId = clientId;
        mPreRegisterSenderId = senderId;
        mContext = context;
        mClient = new AgoHttpClient(context, handler);

        registerDevice();
    }

    /**
     * Wraps the values in credentials and passes them to the validating constructor, so an invalid
     * set throws IllegalArgumentException.
     */
    public PortalDevice(String clientId, String deviceId, String accessToken, String refreshToken,
                        String senderId, Context context, Handler handler) {
        this(new DeviceCredentials(clientId, deviceId, accessToken, refreshToken, senderId), context,
                handler);
    }

    /**
     * Used when the device is already registered. No network call is made, and the sender ID is
     * not checked.
     */
    public PortalDevice(DeviceCredentials deviceCredentials, Context context, Handler handler)
            throws IllegalArgumentException {

        if (deviceCredentials.isValid()) {
            mCredentials = deviceCredentials;
        }
        else {
            throw new IllegalArgumentException("Device credentials missing one of: Device ID, " +
                    "Client ID, Access Token, Refresh Token.");
        }

        mContext = context;
        mClient = new AgoHttpClient(context, handler);
    }

    /**
     * Limits the broadcast to this app's package and attaches the credentials as a Parcelable
     * extra. Nothing is sent when the credentials are missing or incomplete.
     */
    private void sendDeviceReadyBroadcast(boolean isRefresh) {
        if (null != mCredentials && mCredentials.isValid()) {
            Intent intent = new Intent(ACTION_DEVICE_READY);
            intent.setPackage(mContext.getPackageName());
            intent.putExtra(EXTRA_DEVICE_CREDENTIALS, mCredentials);
            intent.putExtra(EXTRA_IS_REFRESH, isRefresh);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * True only once client ID, device ID, access token and refresh token are all non-empty.
     */
    public boolean isValid() {
        return (null != mCredentials && mCredentials.isValid());
    }

    public DeviceCredentials getCredentials() {
        return mCredentials;
    }

    /**
     * Replaces the whole credentials object rather than changing the fields of the existing one.
     */
    private void setCredentials(String clientId, String deviceId, String accessToken, String refreshToken,
                                String senderId) {
        mCredentials = new DeviceCredentials(clientId, deviceId, accessToken, refreshToken, senderId);
    }

    /**
     * Uses the construction-time client ID; the result is delivered to
     * OnDeviceRegisterRequestListener.
     */
    protected void registerDevice() {
        // Registers device with AGO
        OnDeviceRegisterRequestListener deviceRegisterListener = new OnDeviceRegisterRequestListener();
        mClient.registerAGODevice(deviceRegisterListener);

    }


    /**
     * The token is sent only after registration is complete; otherwise the call only logs a
     * warning and no broadcast is sent.
     */
    public void updatePushToken(String pushToken) {
        if (isValid()) {
            OnPushTokenUpdateRequestListener updateListener = new OnPushTokenUpdateRequestListener(
                    pushToken);
            mClient.sendPushToken(pushToken, updateListener);
        }
        else {
            Log.w(TAG,
                    "Unable to register push token." + " Device hasn't completed registration with " +
                            "ArcGIS Online.");
        }
    }

    /**
     * Sends the refresh request. The wrapping listener then retries the given request with the
     * handler, or passes the failure on to the listener.
     */
    public void refreshAccessToken(HttpRequestBase request, ApiRequestListener listener,
                                   RequestAuthHandler authHandler) {
        OnAccessTokenRefreshRequestListener refreshListener = new OnAccessTokenRefreshRequestListener(
                request, listener, authHandler);
        mClient.refreshAccessToken(refreshListener);
    }

    /**
     * Does nothing for an empty sender ID. The result of the push registration does not come back
     * through this class.
     */
    public void registerForPushToken(String senderId) {

        // Request a GCM registration for the given sender ID.
        try {
            if (!TextUtils.isEmpty(senderId)) {
                Intent intent = new Intent();
                intent.setAction(ACTION_C2DM_REGISTER);


                // The "app" extra is a PendingIntent that identifies the calling application to
                // the registration service.
                intent.putExtra(EXTRA_APP, PendingIntent.getBroadcast(mContext,
                        0, new Intent(), 0));

                intent.putExtra(EXTRA_SENDER, senderId);

                mContext.startService(intent);
            }
        }
        catch (SecurityException e) {
            // startService throws SecurityException when the app lacks the needed permission; it
            // is logged and push setup is skipped.
            Log.w(TAG, "Failed to initialize push messaging! Missing required permissions.");
        }
    }


    /**
     * The setters change the shared credentials object in place and do nothing before registration
     * has produced credentials.
     */
    public void setDeviceId(String deviceId) {
        if (null != mCredentials) {
            mCredentials.deviceId = deviceId;
        }
    }

    public String getDeviceId() {
        if (null != mCredentials) {
            return mCredentials.deviceId;
        }
        return null;
    }

    public void setClientId(String clientId) {
        if (null != mCredentials) {
            mCredentials.clientId = clientId;
        }
    }

    public String getClientId() {
        if (null != mCredentials) {
            return mCredentials.clientId;
        }
        return null;
    }

    public String getAccessToken() {
        if (null != mCredentials) {
            return mCredentials.accessToken;
        }
        return null;
    }

    public void setAccessToken(String accessToken) {
        if (null != mCredentials) {
            mCredentials.accessToken = accessToken;
        }
    }

    public String getRefreshToken() {
        if (null != mCredentials) {
            return mCredentials.refreshToken;
        }
        return null;
    }

    public void setRefreshToken(String refreshToken) {
        if (null != mCredentials) {
            mCredentials.refreshToken = refreshToken;
        }
    }


    public void setSenderId(String senderId) {
        if (null != mCredentials) {
            mCredentials.senderId = senderId;
        }
    }

    public String getSenderId() {
        if (null != mCredentials) {
            return mCredentials.senderId;
        }
        return null;
    }

    /**
     * Holds the five values needed to call the server for this device and is passed in the ready
     * broadcast as a Parcelable.
     */
    public static class DeviceCredentials
            implements Parcelable {

        public String clientId;
        public String deviceId;
        public String accessToken;
        public String refreshToken;
        public String senderId;

        /**
         * The sender ID is not checked, because push messaging is optional.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(deviceId)
                    && !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken);
        }

        private DeviceCredentials( String clientId, String deviceId,
                String accessToken, String refreshToken, String senderId) {
            this.clientId = clientId;
            this.deviceId = deviceId;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.senderId = senderId;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them; changing one order without
         * the other mixes up the values.
         */
        private DeviceCredentials(Parcel source) {
            clientId = source.readString();
            deviceId = source.readString();
            accessToken = source.readString();
            refreshToken = source.readString();
            senderId = source.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(clientId);
            dest.writeString(deviceId);
            dest.writeString(accessToken);
            dest.writeString(refreshToken);
            dest.writeString(senderId);
        }

        /**
         * Required by Parcelable so that receivers of the ready broadcast can rebuild the
         * credentials from the intent extra.
         */
        public static final Parcelable.Creator<DeviceCredentials> CREATOR
                = new Parcelable.Creator<DeviceCredentials>() {

            @Override
            public DeviceCredentials createFromParcel(Parcel source) {
                return new DeviceCredentials(source);
            }

            @Override
            public DeviceCredentials[] newArray(int size) {
                return new DeviceCredentials[size];
            }
        };
    }
}
