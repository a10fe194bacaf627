package com.esri.core.internal.io.handler;

import org.apache.http.impl.cookie.BrowserCompatSpec;

/**
 * Parses cookies as browsers do, with their lenient dates and quoting, and like them refuses a
 * cookie whose domain or path does not match the request.
 */
@SuppressWarnings("deprecation")
public class LenientCookieSpec extends BrowserCompatSpec {
}
