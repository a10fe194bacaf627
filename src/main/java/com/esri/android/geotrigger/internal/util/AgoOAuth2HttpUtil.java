package com.esri.android.geotrigger.internal.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicStatusLine;
import org.json.JSONObject;

/**
 * Provides wrappers to HTTP utility methods that account for the peculiarities of operating
 * with ArcGIS Online OAuth2 registration.
 */
public class AgoOAuth2HttpUtil {

	/**
	 * Request paths are appended directly after this trailing slash, so a path must not start with
	 * "/" or the URL gets a double slash.
	 */
	private static final String AGO_URL_BASE = "https://www.arcgis.com/";

	public static final String AGO_FIELD_DEVICE_OBJECT = "device";
	public static final String AGO_FIELD_TOKEN_EXPIRES = "expiration";
	public static final String AGO_FIELD_DEVICE_TOKEN  = "deviceToken";
	public static final String AGO_FIELD_DEVICE_ID = "deviceId";
	public static final String AGO_FIELD_ACCESS_TOKEN = "access_token";
	public static final String AGO_FIELD_REFRESH_TOKEN = "refresh_token";
	public static final String AGO_FIELD_GCM_TOKEN = "gcmRegistrationId";
	public static final String AGO_FIELD_GRANT_TYPE = "grant_type";
	public static final String AGO_FIELD_AUTH_TOKEN = "token";
	public static final String AGO_FIELD_ERROR = "error";
	
	public static final String AGO_FIELD_CLIENT_ID_KEY = "client_id";
	public static final String AGO_FIELD_ERROR_MESSAGE = "message";
	public static final String AGO_FIELD_ERROR_CODE = "code";
	public static final String AGO_FIELD_FORMAT_KEY = "f";
	public static final String AGO_FIELD_FORMAT = "json";

    // class not meant to be instantiated
    private AgoOAuth2HttpUtil() {}

	/**
	 * Special wrapper, responding to the esoteric requirements of ArcGIS Online:
	 *  1. Include the <code>client_id</code> and <code>f=json</code> fields by default.
	 *  2. Check for an HTTP 200 status, but "error" field in the JSON response.
	 * @param context
	 * @param clientId
	 * @param path
	 * @param fields
	 * @param listener
	 */
	public static void agoPost(final Context context, final String clientId, final String path,
            Map<String, String> fields, final JsonRequestListener listener) {

		// A null map is replaced so the two default fields can still be added below.
		if (fields == null) {
			fields = new HashMap<String, String>();
		}
		// clientId and f=json params
		fields.put(AGO_FIELD_CLIENT_ID_KEY, clientId);
		// These puts change the caller's map and overwrite any client_id or f entry it already
		// held.
		fields.put(AGO_FIELD_FORMAT_KEY, AGO_FIELD_FORMAT);

		HttpUtils.postForm(context, AGO_URL_BASE + path, fields,
				null, new JsonRequestListener() {

					@Override
					public void onSuccess(JSONObject response) {
						// check for "error" object
						final JSONObject errorObj = response.optJSONObject(AgoOAuth2HttpUtil.AGO_FIELD_ERROR);
						// ArcGIS Online can answer HTTP 200 with an "error" object in the body, so
						// such a response goes to onError with a status line built from it. A
						// missing code becomes 400 and a missing message gets a generic text.
						if ( errorObj != null ) {
							final int errorCode = errorObj.optInt(AGO_FIELD_ERROR_CODE, 400 );
							final String errorMessage = errorObj.optString(AGO_FIELD_ERROR_MESSAGE, "Application level error received.");
							final StatusLine errorStatus = new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1), errorCode, errorMessage);
							listener.onError(response, errorStatus);
						} else {
							listener.onSuccess(response);
						}
					}

					@Override
					public void onError(JSONObject response, StatusLine status) {
						listener.onError(response, status);
					}

					@Override
					public void onFailure(Throwable e) {
						listener.onFailure(e);
					}
			
		});
	}
}
