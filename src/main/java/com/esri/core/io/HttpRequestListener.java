package com.esri.core.io;

import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Sees every HTTP request that the library sends, before it goes out, for example to add headers.
 */
public interface HttpRequestListener {

  void onRequestInterception(HttpRequest request, HttpContext context);
}
