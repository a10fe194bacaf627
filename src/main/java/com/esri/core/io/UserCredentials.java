package com.esri.core.io;

import com.esri.core.internal.io.handler.CredentialsBase;

import java.io.Serializable;
import java.security.KeyStore;

/**
 * This class represents the user account used to authenticate to a secured ArcGIS REST service.
 * It can provide a username and a password for HTTP authentication or a user token when authenticating to a web service
 * with token authentication.
 * In addition, it can provide a domain to perform NTLM authentication or a client certificate to perform certificate authentication.
 */
public class UserCredentials implements Serializable 
{
  private static final long serialVersionUID = 5661154003751399898L;
  /**
   * All state lives in this delegate and every accessor forwards to it; this class holds no other
   * per-instance state.
   */
  private CredentialsBase delegate;

  public static enum AuthenticationType {
    /**
     * UserCredentials are not applied for AuthenticationType of NONE.
     */
    NONE,
    /**
     * UserCredentials encapsulate a user token used for token authentication.
     */
    TOKEN,
    /**
     * UserCredentials encapsulate a username and password for HTTP basic authentication or NTLM authentication.
     */
    HTTP,
    /**
     * UserCredentials use a client certificate for connecting to a certificate authentication enabled web service.
     */
    CERTIFICATE,
    /**
     * UserCredentials may contain the username and password, the token information, or the client certificate.
     */
    UNKNOWN
  }

  /**
   * Constructs an empty credential for the secured server.
   */
  public UserCredentials() {
    this.delegate = new CredentialsBase();
  }

  /**
   * Constructs a copy of the credential for the secured server.
   * 
   * @param other Other UserCredentials.
   */
  public UserCredentials(UserCredentials other) {
    // Builds a separate CredentialsBase from the other's delegate rather than sharing it, so later
    // setters on the copy act on a different delegate instance.
    this.delegate = new CredentialsBase(other.delegate);
  }
  
  /**
   * Construct a credential from another.
   * 
   * @param other
   *          The credential to copy.
   */
  public UserCredentials(CredentialsBase other) {
    // Wraps a new CredentialsBase built from the argument, not the argument itself.
    this.delegate = new CredentialsBase(other);
  }

  /**
   * Returns a copy of this <code>UserCredentials</code> instance.
   * 
   * @return The user credentials object.
   */
  public UserCredentials getCopy() {
    // Goes through the copy constructor, so the copy gets its own delegate.
    return new UserCredentials(this);
  }

  /**
   * Initialize a trust store for SSL communication, this set only the trusted CA keystore, there is no client keystore containing a client certificate.
   * @param trustCA The trust CA keystore containing trusted self-signed certificates or certificates from a private CA. This keystore is counted on
   * to validate the server identity per specifications in <a href="http://tools.ietf.org/html/rfc5280">RFC 5280</a>.
   * @throws EsriSecurityException If the trust store cannot be initialized.
   */
  public static void setTrustStore(KeyStore trustCA) throws EsriSecurityException {
    // Passes no client keystore and no password, so only the trusted CA keystore is configured.
    setTrustStore(null, null, trustCA);
  }

  /**
   * Initialize the application trust store with certificates from a trusted Certificate Authority(CA) and a private key/client certificate for authenticating the client.
   * @param clientCA The client CA keystore containing the client certificate.
   * @param cPassword Password for the client certificate.
   * @param trustCA The trust CA keystore containing trusted self-signed certificates or certificates from a private CA. This keystore is counted on
   * to validate the server identity per specifications in <a href="http://tools.ietf.org/html/rfc5280">RFC 5280</a>.
   * @throws EsriSecurityException Thrown if the trust store cannot be initialized.
   */
  public static void setTrustStore(KeyStore clientCA, String cPassword, KeyStore trustCA) throws EsriSecurityException {
    // Static and not tied to any UserCredentials instance; it configures trust for all credentials
    // at once.
    CredentialsBase.initTrustStore(clientCA, cPassword, trustCA);
  }
  
  /**
   * Returns the domain name used for NTLM authentication.
   * 
   * @return The NTLM domain name.
   */
  public String getDomain() {
    // The NTLM domain is kept in the delegate's token-domain property, which setDomain writes.
    return this.delegate.getTokenDomain();
  }

  /**
   * Sets NTLM authentication with the domain name.
   * 
   * @param domain The domain name.
   */
  public void setDomain(String domain) {
    this.delegate.setTokenDomain(domain);
  }

  /**
   * Sets the username and password for the secure service.
   * 
   * @param userName The username to authenticate to the secure service.
   * @param password The password for the username.
   */
  public void setUserAccount(String userName, String password) {
	// Sets username and password together in one delegate call.
	this.delegate.setCredentials(userName, password);
  }
  
  /**
   * Set the username.
   * 
   * @param userName The username.
   */
  public void setUserName(String userName){
    this.delegate.setUsername(userName);
  }

  /**
   * Sets a token when only a token is available. Typically this is when the token is obtained using an external
   * mechanism. The token has no expiry set.
   * 
   * @param token The security token obtained through an external mechanism.
   * @param referer The referrer used to make the request.
   */
  public void setUserToken(String token, String referer) {
    // -1 stands for no expiry.
    setUserToken(token,-1l, referer);
  }

  /**
   * Sets a token when only a token is available. Typically this is when the token is obtained using an external
   * mechanism. If the token has an expiration, set it in <code>tokenExpiry</code> parameter.
   * 
   * @param token The security token obtained through an external token service.
   * @param tokenExpiry The security token expiration value.
   * @param referer The referrer used to make the request.
   */
  public void setUserToken(String token, long tokenExpiry, String referer) {
    // The expiry value is handed to the delegate unchanged; getTokenExpiry reads it back through
    // getExpiration.
    this.delegate.setTokenWithExpiry(token, tokenExpiry, referer);
  }

  /**
   * Sets the service URL from which to generate a token.
   * 
   * @param tokenServiceUrl The secured ArcGIS Server REST service URL from which the
   * token is obtained.
   */
  public void setTokenServiceUrl(String tokenServiceUrl) {
    this.delegate.setTokenServiceUrl(tokenServiceUrl);
  }

  /**
   * Gets the token when only a token is available. Typically this is when the
   * token is obtained using an external mechanism.
   * 
   * @return The token information available in the <code>UserCredential</code> instance.
   */
  public String getToken() {
    return this.delegate.getToken();
  }

  /**
   * Returns the expiration value of the token.
   * 
   * @return The token expiration value.
   */
  public long getTokenExpiry() {
    return this.delegate.getExpiration();
  }

  /**
   * Gets the referrer associated with the token.
   * 
   * @return The referrer used by the application to make the request.
   */
  public String getReferer() {
    return this.delegate.getReferer();
  }

  /**
   * Gets the service URL from which to generate a token.
   * 
   * @return The secured ArcGIS Server REST service URL from which the token is
   *         obtained.
   */
  public String getTokenServiceUrl() {
    return this.delegate.getTokenServiceUrl();
  }

  /**
   * Gets the name of the user to authenticate to the secure server.
   * 
   * @return Username.
   */
  public String getUserName() {
    return this.delegate.getUsername();
  }

  /**
   * Returns the password for the user credential.
   * 
   * @return The password for the credential.
   */
  public String getPassword() {
    return this.delegate.getPassword();
  }

  /**
   * Indicates if credentials should be used with SSL connections.
   * 
   * @return <code>true</code> for a SSL connection, <code>false</code> if not.
   */
  public boolean isSSLRequired() {
    return this.delegate.isSslRequired();
  }

  /**
   * Sets the SSL requirement flag indicating that these credentials should be used only with SSL connections.
   * 
   * @param sslRequired The new value for SSL required.
   */
  public void setSSLRequired(boolean sslRequired) {
    this.delegate.setSslRequired(sslRequired);
  }

  /**
   * Returns the server authentication type for accessing a secured resource.
   * 
   * @param serviceUrl The secured ArcGIS REST service URL.
   * @return Authentication type.
   */
  public static AuthenticationType getServiceAuthenticationType(String serviceUrl) {
    // Static: the type is detected from the URL alone and does not depend on any credential's
    // state.
    return CredentialsBase.detectAuthenticationType(serviceUrl);
  }

  /**
   * Indicates if user credential is setup for token authentication or username password
   * authentication or setup for neither i.e. no authentication is needed.
   * 
   * @return <code>AuthenticationType.NONE</code> if the user credentials do not
   *         exist, <code>AuthenticationType.HTTP</code> if this is created with
   *         a username and password, <code>AuthenticationType.TOKEN</code> if
   *         this is created with a security token, <code>AuthenticationType.CERTIFICATE</code> if an SSL client certificate is used to authenticate the client application.
   */
  public AuthenticationType getAuthenticationType() {
    return this.delegate.getAuthenticationType();
  }
  
  /**
   * Sets this is token authentication or username password
   * authentication or said neither i.e. no authentication is needed.
   * Refer to @AuthenticationType
   * @param authenticationType 
   *          One of  <code>AuthenticationType.NONE</code>,
   *         <code>AuthenticationType.HTTP</code>,<code>AuthenticationType.TOKEN</code>,
   *         or <code>AuthenticationType.CERTIFICATE</code> for client certificate authentication.     
   */
  public void setAuthenticationType(AuthenticationType authenticationType){
    // Stores the type through the delegate; getAuthenticationType reads it from the same place.
    this.delegate.setAuthenticationType(authenticationType);
  }

  /**
   * Indicates whether the credential is empty and would not provide authentication data.
   * 
   * @return <code>true</code> if the credential is empty, <code>false</code> if not.
   */
  public boolean isEmpty() {
    return this.delegate.isEmpty();
  }

  /** @exclude */
  @Override
  public int hashCode() {
    // The hash code is the delegate's.
    return this.delegate.hashCode();
  }

  /** @exclude */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof UserCredentials) {
      obj = ((UserCredentials) obj).delegate;
    }
    return this.delegate.equals(obj);
  }

  /** @exclude */
  @Override
  public String toString() {
    return this.delegate.toString();
  }
}
