package com.esri.android.geotrigger.internal.util;

import org.apache.http.StatusLine;
import org.json.JSONObject;

/**
 * An interface for listeners that want to receive HTTP responses in the form
 * of a JSONObject.
 */
public interface JsonRequestListener {

	/**
	 * Receives the parsed response body of a successful request.
	 */
	public abstract void onSuccess(final JSONObject response);

	/**
	 * Gets the body and status line; agoPost also sends HTTP 200 bodies containing an error object
	 * here.
	 */
	public abstract void onError(final JSONObject response, final StatusLine status);

	public abstract void onFailure(final Throwable e);

}
