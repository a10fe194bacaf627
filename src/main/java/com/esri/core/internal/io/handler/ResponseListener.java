package com.esri.core.internal.io.handler;

import org.apache.http.HttpResponse;

/**
 * Looks at a response before its body is used. Returning true tells the request helper that the
 * listener took the response over, and the helper then returns null instead of the body.
 */
public interface ResponseListener {

  boolean onResponseInterception(HttpResponse response);
}
