package com.esri.core.portal;

import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.json.JSONObject;

/**
 * Receives the outcome of a request sent by a {@link BaseHttpClient}: exactly one of the three
 * methods is called for each request.
 */
public interface ApiRequestListener {

    /** The request succeeded; json is the parsed response body. */
    public void onSuccess(JSONObject json, Header[] headers);

    /** The request could not be sent, or its response could not be read. */
    public void onFailure(Exception e);

    /** The server answered with an error status, or with an error in the body. */
    public void onComplete(JSONObject json, Header[] headers, StatusLine statusLine);
}
