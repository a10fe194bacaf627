package com.esri.core.portal;

import com.esri.core.internal.io.handler.AuthenticatedUrl;
import com.esri.core.internal.io.handler.CredentialStore;
import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.GetCurrentVersionTask;
import com.esri.core.internal.tasks.ags.GetGroupsTask;
import com.esri.core.internal.tasks.ags.GetPortalUserTask;
import com.esri.core.internal.tasks.ags.PortalActionInput;
import com.esri.core.internal.tasks.ags.PortalInfoTask;
import com.esri.core.internal.tasks.ags.SearchPortalItemsTask;
import com.esri.core.internal.tasks.oauth.GetTokenTask;
import com.esri.core.internal.tasks.oauth.GetTokenTaskParameters;
import com.esri.core.internal.tasks.oauth.Token;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParser;

/**
 * Client for a portal. It discovers the sharing URL and version on first need and caches the user
 * and portal info.
 */
public class Portal {

  static final String NOT_CONNECTED_MESSAGE
      = "This portal has not yet connected successfully. "
          + "Please wait for the PortalListener callback before using this method.";
  private final String portalUrl;
  /**
   * Read outside the lock in findSharingUrl, so writes must be visible across threads.
   */
  private volatile String sharingUrl;
  private String version = null;
  /**
   * Replaced from the executor thread in submitOAuthTask.
   */
  volatile UserCredentials credentials;
  private PortalUser currentUser = null;
  private PortalInfo portalInfo = null;
  /**
   *  flag indicating if portal is pre version 1.6.2
   */
  final AtomicBoolean preVersion162 = new AtomicBoolean(false);
  /**
   * The default culture in the form <code>language-country</code>, taken from
   * the default {@link Locale}, or <code>null</code> if it is not available.
   */
  public static String DEFAULT_CULTURE;

  static {
    Locale defLocale = Locale.getDefault();
    if (defLocale != null) {
      String language = defLocale.getLanguage();
      String country = defLocale.getCountry();

      // Set only when both parts are non-blank. For example, language "en" and country "US" give
      // "en-US", while a locale with no country gives null.
      if (language != null && !"".equals(language.trim()) && country != null
          && !"".equals(country.trim())) {
        DEFAULT_CULTURE = language + '-' + country;
      } else {
        DEFAULT_CULTURE = null;
      }
    } else {
      DEFAULT_CULTURE = null;
    }
  }

  public interface GetAuthCodeCallback {
    /**
     * Returns the auth code obtained from the user.
     * 
     * @param authCodeUrl
     *          auth code request built from the sharing url, client id and
     *          redirect uri
     * @return auth code received from the user
     */
    String getAuthcode(String authCodeUrl);
  }

  /**
   * Creates an ArcGIS Portal object.
   * 
   * @param portalUrl
   *          the portal url.
   * @param credentials
   *          credentials used for authentication. May be <code>null</code>
   */
  public Portal(String portalUrl, UserCredentials credentials) {
    if (portalUrl == null || portalUrl.trim().length() == 0) {
      throw new IllegalArgumentException("Portal URL == null");
    }
    if (portalUrl.endsWith("/")) {
      portalUrl = portalUrl.substring(0, portalUrl.length() - 1);
    }
    this.portalUrl = portalUrl;
    // store credentials
    this.setCredentials(credentials);
  }

  /**
   * Opens the arcgismobile.txt file of the portal and returns its input stream.
   * 
   * @return the content stream, or <code>null</code> if it could not be fetched
   */
  public InputStream fetchTxtFileContents() {
    // A response with an error status still returns its body; only exceptions give null. The
    // caller must close the stream.
    InputStream content;
    HttpClient client = new DefaultHttpClient();
    try {
      // Uses getUrl, so the request goes over https once portal info requires SSL.
      HttpGet request = new HttpGet(getUrl() + "/arcgismobile.txt");
      content = new ByteArrayInputStream(EntityUtils.toByteArray(client.execute(request).getEntity()));
    } catch (Exception e) {
      content = null;
    } finally {
      client.getConnectionManager().shutdown();
    }
    return content;
  }

  /**
   * Searches for items in the portal based on the mentioned parameters and
   * populates <code>PortalQueryResultSet</code>
   * 
   * @param query
   *          query parameters
   */
  public PortalQueryResultSet<PortalItem> findItems(PortalQueryParams query) throws Exception {
    // findSharingUrl may first make network calls to discover the version.
    PortalActionInput context = new PortalActionInput(this);
    context.setQueryParams(query);
    SearchPortalItemsTask portalItemQueryTask = new SearchPortalItemsTask(context, findSharingUrl(), credentials);
    return portalItemQueryTask.search();
  }

  /**
   * Searches for groups in the portal based on the mentioned parameters and
   * populates <code>PortalQueryResultSet</code>
   * 
   * @param query
   *          query parameters
   */
  public PortalQueryResultSet<PortalGroup> findGroups(PortalQueryParams query) throws Exception {
    PortalActionInput context = new PortalActionInput(this);
    context.setQueryParams(query);
    GetGroupsTask portalGroupQueryTask = new GetGroupsTask(context, findSharingUrl(), credentials);
    return portalGroupQueryTask.fetchGroups();
  }

  /**
   * Get the url of this portal.
   * 
   * @return the portal url, switched to https if the portal info requires SSL.
   */
  public String getUrl() {
    // Until fetchPortalInfo has succeeded, the URL is returned as given.
    return adjustScheme(portalUrl);
  }

  /**
   * Finds the sharing url. If the portal has not been checked for version
   * tries to do it.
   * 
   * @return a path like <code> portal/sharing/rest</code> if the portal version
   *         is at least 1.6.2, or <code>/portal/sharing/</code> otherwise
   */
  public String findSharingUrl() throws EsriSecurityException, Exception {
    // if the sharing url is not known yet, fetching the version sets it
    if (sharingUrl == null) {
      // Locks on the same object as fetchVersion, so discovery runs one caller at a time.
      synchronized (preVersion162) {
        try {
          fetchVersion();
        } catch (Exception exc) {
          throw exc;
        }
      }
    }
    // Now that the sharing URL is known, credentials that lack a token URL get one.
    ensureTokenServiceUrl();
    // The scheme is adjusted on each call, not stored.
    return adjustScheme(sharingUrl);
  }

  /**
   * Fetch the credentials of this portal.
   * @return a copy of the credentials, or <code>null</code>
   */
  public UserCredentials getCredentials() {
    // A copy, so changes made by the caller do not reach the portal's credentials.
    return credentials==null ? null : credentials.getCopy();
  }

  /**
   * Sets the credentials of this portal.
   */
  private void setCredentials(UserCredentials credentials) {
    if (credentials == null) {
      this.credentials = credentials;
      return;
    }
    else {
      // make sure token url is set
      this.ensureTokenServiceUrl();
      // store credentials
      this.credentials = credentials.getCopy();
    }
  }

  private void ensureTokenServiceUrl() {
    if (credentials != null && credentials.getTokenServiceUrl() == null && sharingUrl != null) {
      String tk = sharingUrl.replace("http://", "https://");
      credentials.setTokenServiceUrl(tk + "/generateToken");
    }
  }

  /**
   * Gets the user information
   * This method will block the calling thread.
   *
   * @return the information about the user identified by the credentials associated with
   *         the portal, or <code>null</code> if the credentials have no user name.
   */
  public PortalUser fetchUser() throws Exception {
    // Cached after the first fetch. Returns null when the credentials have no user name.
    if (currentUser == null && credentials != null && credentials.getUserName() != null) {
      PortalActionInput context = new PortalActionInput(this);
      GetPortalUserTask portalUserTask = new GetPortalUserTask(context,findSharingUrl(), credentials);
      currentUser = portalUserTask.fetchUser();
    }
    return currentUser;
  }

  /**
   * Gets portal description information.
   * This method is blocking
   *
   * @return the information about the portal
   */
  public PortalInfo fetchPortalInfo() throws Exception{
    // Cached. Once set, adjustScheme may switch returned URLs to https.
    if (portalInfo == null) {
      PortalActionInput context = new PortalActionInput(this);
      PortalInfoTask task = new PortalInfoTask(context, findSharingUrl(), credentials);
      portalInfo = task.fetchPortalInfo();
    }
    return portalInfo;
  }

  /**
   * Fetches the version from the extended endpoint. <br>
   * If that fails with anything other than a security exception, we attempt
   * to fetch the version using the old endpoint and treat the portal as
   * pre 1.6.2.
   * 
   * @return the portal version
   * @throws Exception if the version could not be fetched
   */
  public String fetchVersion() throws Exception {
    if (version == null) {
      synchronized (preVersion162) {
        if(sharingUrl==null){
          //attempt to retrive from extended sharing endpoint
          try{
            // sharingUrl is assigned only after this succeeds.
            loadVersion(portalUrl + "/sharing/rest");
            sharingUrl = portalUrl + "/sharing/rest";
            preVersion162.set(false);
          }catch(Exception esrie){
              // Security errors propagate instead of falling back to the old endpoint.
              if(esrie instanceof EsriSecurityException){
                throw esrie;
              }
              // attempt to retrieve from the pre 1.6.2 sharing url
                loadVersion(portalUrl + "/sharing/");
                sharingUrl = portalUrl + "/sharing/";                
                preVersion162.set(true);
          }
        }else{
            loadVersion(sharingUrl);    
        }
      }
    }
    return version;

  }

  private void loadVersion(String sharingUrl)throws Exception{
    PortalActionInput context = new PortalActionInput(this);
    GetCurrentVersionTask versionTask = new GetCurrentVersionTask(context,sharingUrl, credentials);
    version = versionTask.fetchCurrentVersion();
    if(credentials!=null) {
      // Any successful version request switches credentials of type NONE to TOKEN.
      if(credentials.getAuthenticationType()==UserCredentials.AuthenticationType.NONE) {
        credentials.setAuthenticationType(UserCredentials.AuthenticationType.TOKEN);
      }
    }
    
  }

  public JsonParser sendRequest(String request) throws EsriSecurityException, Exception {
    return ServiceRequestHandler2.sendRequest(request, null,
        AuthenticatedUrl.create(request, credentials));
  }

  public boolean isPreVersion162(){
    //must let user call findSharingUrl first 
    //because the value is assigned in that call
	try{
		findSharingUrl();
	} catch(Exception e){
		
	}
    // Returns false when discovery fails, since the flag keeps its initial value.
    return preVersion162.get();
  }

  /*
   * Sends a http POST request
   */
  public JsonParser postRequest(String request) throws EsriSecurityException, Exception {
    return ServiceRequestHandler2.sendPostRequest(request, null, true,
        AuthenticatedUrl.create(request, credentials));
  }

  private String adjustScheme(String in) {
    boolean requireHttps = portalInfo == null ? false : portalInfo.allSSL;
    if (requireHttps && in.startsWith("http:")) {
      return in.replace("http:", "https:");
    }
    return in;

  }

  @Override
  public String toString() {
    return "Portal [portalUrl=" + portalUrl + ", sharingUrl=" + sharingUrl + ", version="
        + version + ", credentials=" + credentials + ", currentuser=" + currentUser + "]";
  }
  
  
	
	/**
	 * <p>
	 * It will cause network access and will block.<br/>
	 * Obtains an auth code through authcodeCallback and requests a token with it.<br/>
	 * On success the onCallback method of the authorizedCallback will receive the portal with credentials set.
     * @param clientSecret OAuth Client Secret Key
     * @param clientId OAuth Client Id
     * @param authcodeCallback get authcode callback
     * @param authorizedCallback success or errors
     */
	public void doOAuthUserAuthenticate(String clientSecret, String clientId,
			final GetAuthCodeCallback authcodeCallback,
			final CallbackListener<Portal> authorizedCallback) {

		// The out-of-band redirect URI, for flows where the user copies the code back by hand.
		doOAuthUserAuthenticate( clientSecret,  clientId, "urn:ietf:wg:oauth:2.0:oob",
				 authcodeCallback, authorizedCallback);

	}
	
	/**
	 * <p>
	 * It will cause network access and will block.<br/>
	 * Obtains an auth code through authcodeCallback and requests a token with it.<br/>
	 * On success the onCallback method of the authorizedCallback will receive the portal with credentials set.
	 * @param clientSecret OAuth Client Secret key
	 * @param clientId OAuth Client Id
	 * @param redirectUri redirect uri pattern
	 * @param authcodeCallback get authcode callback
	 * @param authorizedCallback success or errors
	 */
	public void doOAuthUserAuthenticate(String clientSecret, String clientId, String redirectUri,
			final GetAuthCodeCallback authcodeCallback, final CallbackListener<Portal> authorizedCallback) {

		// Any failure before the task is submitted is passed to authorizedCallback.onError.
		try {


			String authCodeUrl = GetTokenTaskParameters.getAuthorizeUrl(findSharingUrl(), clientId, redirectUri);

			// Blocks until the callback returns the user's code.
			String authcode = authcodeCallback.getAuthcode(authCodeUrl);
			GetTokenTaskParameters parameters = new GetTokenTaskParameters(authcode, clientSecret, clientId, redirectUri);
			submitOAuthTask(clientSecret, clientId, authorizedCallback, parameters);

		} catch (Exception e) {
			authorizedCallback.onError(e);
		}
	}
	

	/**
	 * <p>
	 * It will cause network access and will block.<br/>
	 * Requests a token for the application; on success the onCallback method of the
	 * authorizedCallback will receive the portal with credentials set.
	 * @param clientSecret OAuth Client Secret Key
	 * @param clientId OAuth Client Id
	 * @param authorizedCallback success or errors
	 * @throws Exception if the sharing url could not be found
	 */
	public void doOAuthAppAuthenticate(String clientSecret, String clientId,  
			final CallbackListener<Portal> authorizedCallback) throws Exception {

		GetTokenTaskParameters parameters = new GetTokenTaskParameters(clientSecret, clientId);
		submitOAuthTask(clientSecret, clientId, authorizedCallback, parameters);

	}
	
	/**
	 * <p>
	 * It will cause network access and will block.<br/>
	 * Requests a token for the device; on success the onCallback method of the
	 * authorizedCallback will receive the portal with credentials set.
     * @param clientId OAuth Client Id
     * @param authorizedCallback success or errors
     * @throws Exception if the sharing url could not be found
     */
	public void doOAuthDeviceAuthenticate(String clientId, final CallbackListener<Portal> authorizedCallback) throws Exception {

		// The device flow sends no client secret.
		String clientSecret = null;
		GetTokenTaskParameters parameters = new GetTokenTaskParameters( clientId);
		submitOAuthTask(clientSecret, clientId, authorizedCallback, parameters);

	}

	private void submitOAuthTask(final String clientSecret, final String clientId, final CallbackListener<Portal> authorizedCallback, GetTokenTaskParameters parameters) throws Exception {
		// The token request always goes over https, even when the sharing URL is http.
		final String tokenServiceUrl = findSharingUrl().replace("http://", "https://");

		GetTokenTask gettokenTask = new GetTokenTask(parameters, tokenServiceUrl, 
				new TaskListener() {
					
					@Override
					public void onError(Throwable ex) {
						authorizedCallback.onError(ex);

					}

					@Override
					public void onCompletion(short taskId, Object result) {
						handleToken(taskId, (Token) result);
					}

					public void handleToken(short taskId, Token result) {
					// Runs on the executor thread. It is assigned directly, not through
					// setCredentials, so no copy is made.
					credentials = CredentialStore.createOAuthCredentials(tokenServiceUrl, clientSecret, clientId, result);
					authorizedCallback.onCallback(Portal.this);

					}
				});

		// submit returns at once. The blocking part is findSharingUrl and, for user
		// authentication, the auth code callback.
		ThreadPools.executor.submit(gettokenTask);
	}

}
