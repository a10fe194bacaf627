package com.esri.core.io;

/**
 * Holds the one {@link HttpRequestListener} that the library's HTTP clients call for each request.
 */
public final class HttpRequestHandler {

  private static final HttpRequestHandler INSTANCE = new HttpRequestHandler();

  private volatile HttpRequestListener listener;

  private HttpRequestHandler() {
  }

  public static HttpRequestHandler getInstance() {
    return INSTANCE;
  }

  public HttpRequestListener getHttpRequestListener() {
    return listener;
  }

  public void setHttpRequestListener(HttpRequestListener listener) {
    this.listener = listener;
  }
}
