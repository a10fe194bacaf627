/*
 * Caches user credentials by URL and resolves them for outgoing requests, falling back from the
 * exact request URL to its root URL, which is the part before the last "/…rest/" segment. For
 * federated web map layers, prefetchCredentials starts one background lookup per root on a shared
 * thread pool. getCredentials later blocks on that pending Future and caches the result under the
 * root. The credentialCache map is shared by callers and pool threads, while pendingCredentials is
 * only read or changed while its own monitor is held.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.oauth.Token;
import com.esri.core.internal.util.StringUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.WebMapLayer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CredentialStore {

  /**
   * Keys are either full request URLs or root URLs from normalizeUrl. Both callers and pool
   * threads running loadCredentials write to it.
   */
  private final Map<String, UserCredentials> credentialCache = new ConcurrentHashMap<>();
  /**
   * One lookup Future per root URL. This is a plain map, so every access holds its monitor.
   */
  private final Map<String, Future<UserCredentials>> pendingCredentials = new HashMap<String, Future<UserCredentials>>();
  static final String ARCGIS_DOMAIN = "arcgis.com";
  
  public void putCredentials(String url, UserCredentials credentials) {
    if (credentials == null || StringUtils.isEmpty(url))
      return;
    
    // PortalToken credentials are only stored for the root URL
    if (credentials instanceof PortalTokenCredentials)
      credentialCache.put(normalizeUrl(url), credentials);
    // otherwise assume the credentials were created for the requestUrl
    else
      credentialCache.put(url, credentials);
  }
  
  /**
   * Tries the exact URL, then its root URL, then waits for a prefetch of that root started by
   * prefetchCredentials. Returns null when none of these applies. A prefetch that failed rethrows
   * its ExecutionException here.
   */
  public UserCredentials getCredentials(String requestUrl) throws InterruptedException, ExecutionException {
    if (StringUtils.isEmpty(requestUrl))
      return null;
    
    UserCredentials creds = null;
    if (credentialCache.containsKey(requestUrl)) {
      creds = credentialCache.get(requestUrl);
    } else {
      String rootUrl = normalizeUrl(requestUrl);
      if (!StringUtils.isEmpty(rootUrl)) {
        if (credentialCache.containsKey(rootUrl)) {
          creds = credentialCache.get(rootUrl);
        } else {
          // The wait on the Future happens while holding this lock, so callers needing any other
          // pending root queue behind it.
          synchronized(pendingCredentials) {
            if (pendingCredentials.containsKey(rootUrl)) {
              creds = awaitCredentials(rootUrl);
              if (creds != null) {
                // Caching the result at the root lets later calls return before they reach the
                // pending map.
                credentialCache.put(rootUrl, creds);
              }
            }
          }
        }
      }
    }
    
    return creds;
  }
  
  /**
   * Only the cache is checked, so a lookup still pending from prefetchCredentials does not count.
   */
  public boolean hasCredentials(String requestUrl) {
    if (StringUtils.isEmpty(requestUrl))
      return false;
    
    return credentialCache.containsKey(requestUrl) || credentialCache.containsKey(normalizeUrl(requestUrl));
  }
  
  /**
   * Only layers federated with the portal get a lookup. At most one task is submitted per root URL
   * while its Future stays in the pending map.
   */
  public void prefetchCredentials(final Portal portal, final WebMapLayer layer) throws Exception {
    if (layer.isFederated(portal.getUrl())) {
      String rootUrl = normalizeUrl(layer.getUrl());
      synchronized(pendingCredentials) {
        if (!pendingCredentials.containsKey(rootUrl)) {
          Future<UserCredentials> lookupTask = 
                ThreadPools.executor.submit(new Callable<UserCredentials>() {
                  @Override
                  public UserCredentials call() throws Exception {
                    return loadCredentials(portal, layer.getUrl());
                  }
                });
          pendingCredentials.put(rootUrl, lookupTask);
        }
      }
    }
  }

  /**
   * Runs on a pool thread. Locking the cache makes check-and-create atomic across loaders, so two
   * layers sharing a root get the same credentials object. Constructing PortalTokenCredentials
   * requests a token, so this can throw EsriSecurityException, which reaches getCredentials
   * wrapped in an ExecutionException. Returns null when the portal has no credentials.
   */
  UserCredentials loadCredentials(Portal portal, String requestUrl) throws EsriSecurityException {
    UserCredentials creds = null;
    String rootUrl = normalizeUrl(requestUrl);
    synchronized(credentialCache) {
      if (credentialCache.containsKey(rootUrl)) {
        creds = credentialCache.get(rootUrl);
      } else if (portal.getCredentials() != null) {
        creds = new PortalTokenCredentials(requestUrl, portal, rootUrl);
        credentialCache.put(rootUrl, creds);
      }
    }
    
    return creds;
  }
  
  /**
   * Called with the pendingCredentials lock held. On failure the Future is removed so a later
   * prefetch can submit a new lookup; a successful Future stays in the map.
   */
  private UserCredentials awaitCredentials(String url) throws InterruptedException, ExecutionException {
    UserCredentials creds = null;
    Future<UserCredentials> lookupTask = pendingCredentials.get(url);
    if (lookupTask != null) {
      try {
        creds = lookupTask.get();
      } catch (ExecutionException e) {
        pendingCredentials.remove(url);
        throw e;
      }
    }
    
    return creds;
  }
 
  /**
   * Convenience method to test if the 2 urls reference the same host.
   * Also enforces that all url's on "arcgis.com" are equivalent.
   */
  public static boolean isSameHost(String url0, String url1) {
    boolean sameHost = false;
    if (url0 != null && url1 != null) {
      try {
        URI uri0 = new URI(url0);
        URI uri1 = new URI(url1);

        String host0 = uri0.getHost();
        String host1 = uri1.getHost();

        // URIs without a host, such as relative paths, never match.
        if (host0 == null || host1 == null)
          return false;
        
        sameHost = host0.equals(host1);
        if (!sameHost) {
          sameHost = host0.toLowerCase().endsWith(ARCGIS_DOMAIN) 
                  && host1.toLowerCase().endsWith(ARCGIS_DOMAIN);
        }
        
      } catch (URISyntaxException e) {
        // A malformed URL leaves the result false.
        e.printStackTrace();
      }
    }
    return sameHost;
  }

  public static UserCredentials createOAuthCredentials(final String clientId, final String clientSecret,
      final String portalUrl, Token token) {

    return new OAuthCredentials(clientId, clientSecret, portalUrl, token);
  }

  /**
   * Only valid OAuthCredentials count; instanceof is already false for null.
   */
  public static boolean isOAuthCredentials(UserCredentials creds) {
    boolean isOAuth = false;
    if (creds != null && creds instanceof OAuthCredentials) {
      isOAuth = ((OAuthCredentials)creds).isValid();
    }

    return isOAuth;
  }
  
  private String normalizeUrl(String requestUrl) {
    // requests against portal resources should always include "/rest/" in request url,
    // however, the "/rest" may be preceded by additional path identifiers
    Matcher mtch = Pattern.compile(".*(/.*?rest/)")
                        .matcher(requestUrl);
    String restPath = "";
    // Each find resumes where the previous match ended; the loop keeps the last group.
    while (mtch.find()) {
      restPath = mtch.group(1);
    }
    
    return requestUrl.substring(0, requestUrl.lastIndexOf(restPath));
  }
}
