package com.esri.core.internal.io.handler;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.impl.cookie.BrowserCompatSpec;

/**
 * Parses cookies as browsers do and keeps each one the server sends, even where its domain or path
 * does not match the request, as some servers behind proxies set them.
 */
@SuppressWarnings("deprecation")
public class LenientCookieSpec extends BrowserCompatSpec {

  @Override
  public void validate(Cookie cookie, CookieOrigin origin) {
    // every cookie is accepted
  }
}
