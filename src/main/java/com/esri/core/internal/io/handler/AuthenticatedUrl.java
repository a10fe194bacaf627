/*
 * Normalizes a service URL against a set of user credentials and tracks the token-service URL
 * found for it. create rejects blank URLs and empty credentials. The constructor then calls
 * normalizeUrl, which cuts a layer path back to its service root, upgrades http to https when the
 * credentials require SSL, and detects an authentication type if the credentials lack one. The
 * credentials object is shared and mutated by enforceSsl, resolveAuthenticationType and the
 * token-service methods. A static bounded map keeps token-service URLs by normalized URL for
 * getTokenServiceUrl to fall back on.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuthenticatedUrl {
  public String url;
  public final UserCredentials credentials;

  /**
   * Drops the oldest-inserted entry once a put takes it past ten entries; the default
   * LinkedHashMap constructor keeps insertion order, so reading an entry does not keep it longer.
   */
  static class LruCache<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;
    private static final int maxEntries = 10;

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
      return size() > maxEntries;
    }
  }

  public static final Map<String, UserCredentials> credentialsCache = new LruCache<String, UserCredentials>();

  final static private String[] serviceSuffixes = { "/MapServer", "/FeatureServer", "/ImageServer" };
  final private static Map<String, String> tokenServiceUrlCache = Collections
      .synchronizedMap(new LruCache<String, String>());

  private AuthenticatedUrl(String url, UserCredentials storedCredentials) throws EsriSecurityException {
    this.credentials = storedCredentials;
    StringBuilder sb = new StringBuilder(url);
    normalizeUrl(sb, credentials);
    this.url = sb.toString();
  }

  public static AuthenticatedUrl create(String url, UserCredentials storedCredentials) throws EsriSecurityException {
    if (url == null || url.trim().length() <= 0 || storedCredentials == null || storedCredentials.isEmpty()) {
      return null;
    }
    return new AuthenticatedUrl(url, storedCredentials);
  }

  public static void registerServerUrl(String url) throws EsriSecurityException {
    EsriHttpUtils.setCredentials2(url, null);
  }

  /**
   * Only the first suffix found is handled, and it is cut only when a numeric layer id follows,
   * e.g. ".../A/MapServer/3/query" becomes ".../A/MapServer", while ".../A/MapServer/legend" stays
   * unchanged.
   */
  private static final void stripServiceSuffix(StringBuilder url) {
    String orig = url.toString();
    for (String suffix : serviceSuffixes) {
      if (url.indexOf(suffix) == -1) {
        continue;
      }
      if (!orig.matches(".+" + suffix + "/\\d+.*")) {
        return;
      }
      int i = url.lastIndexOf(suffix);
      if (i > -1) {
        url.delete(i + suffix.length(), url.length());
        return;
      }
    }
  }

  private static final void enforceSsl(StringBuilder url, UserCredentials storedCredentials) {
    if (storedCredentials.isSSLRequired() && url.indexOf("http:") == 0) {
      url.replace(0, 5, "https:");
    }
    if (url.indexOf("https:") == 0) {
      storedCredentials.setSSLRequired(true);
    }
  }

  public final String applySsl(String url) {
    if (url == null) {
      return url;
    }
    StringBuilder sb = new StringBuilder(url);
    enforceSsl(sb, credentials);
    return sb.toString();
  }

  /**
   * Passing false does not turn an https URL back to http, and enforceSsl then sets the flag to
   * true again for such a URL.
   */
  final void setSslRequired(boolean required) {
    credentials.setSSLRequired(required);
    StringBuilder sb = new StringBuilder(url);
    enforceSsl(sb, credentials);
    this.url = sb.toString();
  }

  private static final void normalizeUrl(StringBuilder url, UserCredentials credentials) throws EsriSecurityException {
    stripServiceSuffix(url);
    enforceSsl(url, credentials);
    resolveAuthenticationType(credentials, url.toString());
  }

  /**
   * A type already on the credentials wins; a detected CERTIFICATE type throws instead of being
   * stored, and any other detected type is written back to the credentials.
   */
  private static UserCredentials.AuthenticationType resolveAuthenticationType(UserCredentials credentials, String url)
      throws EsriSecurityException {
    UserCredentials.AuthenticationType at = credentials.getAuthenticationType();
    if (at != null) {
      return at;
    }
    at = EsriHttpUtils.detectAuthenticationType(url);
    if (at == UserCredentials.AuthenticationType.CERTIFICATE) {
      throw new EsriSecurityException(EsriSecurityException.MISSING_CLIENT_CERTIFICATE);
    }
    credentials.setAuthenticationType(at);
    return at;
  }

  void cacheTokenServiceUrl(String tokenServiceUrl) {
    if (tokenServiceUrl != null) {
      credentials.setTokenServiceUrl(tokenServiceUrl);
      tokenServiceUrlCache.put(url, tokenServiceUrl);
    }
  }

  /**
   * A token-service URL already on the credentials takes precedence; the cached one is used only
   * when none is stored and is then copied into the credentials.
   */
  final String getTokenServiceUrl() {
    String stored = credentials.getTokenServiceUrl();
    String dyn = tokenServiceUrlCache.get(url);
    if (dyn != null && stored == null) {
      credentials.setTokenServiceUrl(dyn);
    }
    return credentials.getTokenServiceUrl();
  }
}
