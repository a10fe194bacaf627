/*
 * Holds the username, password, token and related settings used to authenticate requests, with
 * checks in the setters and value-based equality. Once a token is set it takes precedence, and
 * setCredentials no longer applies a username and password. The trust store is static and is
 * passed on to EsriHttpUtils, so it applies to every instance. The copy constructor, equals and
 * hashCode all cover the same nine instance fields.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.io.Serializable;
import java.security.KeyStore;

public class CredentialsBase implements Serializable {
  private static final long serialVersionUID = 5661154003751399898L;

  protected String username = null;

  private String password = null;

  private String token = null;
  private String tokenServiceUrl = null;
  private String referer = null;
  /**
   * Static, so shared by all instances and replaced on each initTrustStore call.
   */
  private static KeyStore trustStore = null;
  protected boolean sslRequired;
  private UserCredentials.AuthenticationType authenticationType = null;
  /**
   * Stays 0 until a token is set; setToken stores -1, meaning unknown.
   */
  private long expiration;
  private String tokenDomain = "";

  public CredentialsBase() {

  }

  /**
   * A null source leaves every field at its default; the trust store is static and is not part of
   * the copy.
   */
  public CredentialsBase(CredentialsBase toCopy) {
    if (toCopy != null) {
      token = toCopy.token;
      username = toCopy.username;
      password = toCopy.password;
      tokenServiceUrl = toCopy.tokenServiceUrl;
      expiration = toCopy.expiration;
      referer = toCopy.referer;
      sslRequired = toCopy.sslRequired;
      authenticationType = toCopy.authenticationType;
      tokenDomain = toCopy.tokenDomain;
    }
  }

  public CredentialsBase copy() {
    return new CredentialsBase(this);
  }

  /**
   * Installs only a trust store, passing the key store and its password as null.
   */
  public static void setTrustStore(KeyStore store) throws EsriSecurityException {
    initTrustStore(null, null, store);
  }

  public static void initTrustStore(KeyStore keyStore, String keyStorePassword, KeyStore trustStore)
      throws EsriSecurityException {
    CredentialsBase.trustStore = trustStore;
    EsriHttpUtils.setSecureKeyStores(keyStore, keyStorePassword, trustStore);
  }

  public String getTokenDomain() {
    return tokenDomain;
  }

  public void setTokenDomain(String v) {
    tokenDomain = v;
  }

  /**
   * Sets the user's credentials. If a token has already been set on these credentials, this method will no longer
   * apply the username and password.
   */
  public void setCredentials(String username, String password) {
    // Leaves the existing username and password unchanged and only prints to stderr, so callers
    // get no exception in this case.
    if (token != null) {
      System.err
          .println("Credentials have been set with a token. Username and password will not be applied. Please create a new credentials object and set username and password on it.");
      return;
    }
    // Whitespace-only values such as "  " are rejected, because they trim to length 0.
    if (username == null || username.trim().length() == 0 || password == null || password.trim().length() == 0) {
      throw new IllegalArgumentException("Username and password must be non-empty strings");
    }
    this.username = username;
    this.password = password;

  }

  public void setUsername(String username) {
    if (username == null || username.trim().length() == 0) {
      throw new IllegalArgumentException("Username and password must be non-empty strings");
    }
    this.username = username;

  }

  /**
   * sets the ArcGIS Server REST API token.
   * 
   * 
   * @param token
   *          cannot be null or blank
   * @param referer
   *          cannot be null or blank
   */
  public void setToken(String token, String referer) {
    // Uses -1 as the expiration, the value meaning unknown.
    setTokenWithExpiry(token, -1, referer);
  }

  /*
   * 
   * @param new token
   * 
   * @param expiration, set to -1 if unknown
   * 
   * @param the referer used to generate the token
   */
  public void setTokenWithExpiry(String token, long expiration, String referer) {
    // Both values are checked before any field changes, so a rejected call keeps the previous
    // token, referer and expiration.
    if (token == null || token.trim().length() == 0 || referer == null || referer.trim().length() == 0) {
      throw new IllegalArgumentException("Token and referer must be a non-empty string");

    }
    this.token = token;
    this.referer = referer;
    this.expiration = expiration;
  }

  public void setTokenServiceUrl(String url) {
    if (url == null || url.trim().length() == 0) {
      throw new IllegalArgumentException("Token service URL is invalid " + url);
    }
    tokenServiceUrl = url;
  }

  public String getToken() {
    return token;
  }

  public long getExpiration() {
    return expiration;
  }

  public String getReferer() {
    return referer;
  }

  public String getTokenServiceUrl() {
    return tokenServiceUrl;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public boolean isSslRequired() {
    return sslRequired;
  }

  public void setSslRequired(boolean required) {
    sslRequired = required;
  }

  public static UserCredentials.AuthenticationType detectAuthenticationType(String url) {
    return EsriHttpUtils.detectAuthenticationType(url);
  }

  public UserCredentials.AuthenticationType getAuthenticationType() {
    return authenticationType;
  }

  public void setAuthenticationType(UserCredentials.AuthenticationType type) {
    authenticationType = type;
  }

  /**
   * A non-blank username or a non-blank token makes the credentials non-empty; the password is
   * ignored, e.g. username "  " with token "abc" is not empty.
   */
  public boolean isEmpty() {
    boolean isEmpty = true;
    if (username != null && username.trim().length() > 0) {
      isEmpty = false;
    } else if (token != null && token.trim().length() > 0) {
      isEmpty = false;
    }
    return isEmpty;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // 1231 and 1237 are the constants Boolean.hashCode uses, and the expiration line folds the
    // long's high 32 bits into the low ones as Long.hashCode does.
    result = prime * result + (sslRequired ? 1231 : 1237);
    result = prime * result + ((tokenDomain == null) ? 0 : tokenDomain.hashCode());
    result = prime * result + ((referer == null) ? 0 : referer.hashCode());
    result = prime * result + ((token == null) ? 0 : token.hashCode());
    result = prime * result + (int) (expiration ^ (expiration >>> 32));
    result = prime * result + ((tokenServiceUrl == null) ? 0 : tokenServiceUrl.hashCode());
    result = prime * result + ((authenticationType == null) ? 0 : authenticationType.hashCode());
    result = prime * result + ((password == null) ? 0 : password.hashCode());
    result = prime * result + ((username == null) ? 0 : username.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // The exact class is compared, so a subclass instance never equals a base instance even when
    // all fields match.
    if (getClass() != obj.getClass())
      return false;
    CredentialsBase other = (CredentialsBase) obj;
    if (sslRequired != other.sslRequired)
      return false;
    if (tokenDomain == null) {
      if (other.tokenDomain != null)
        return false;
    } else if (!tokenDomain.equals(other.tokenDomain))
      return false;
    if (referer == null) {
      if (other.referer != null)
        return false;
    } else if (!referer.equals(other.referer))
      return false;
    if (token == null) {
      if (other.token != null)
        return false;
    } else if (!token.equals(other.token))
      return false;
    if (expiration != other.expiration)
      return false;
    if (tokenServiceUrl == null) {
      if (other.tokenServiceUrl != null)
        return false;
    } else if (!tokenServiceUrl.equals(other.tokenServiceUrl))
      return false;
    if (authenticationType != other.authenticationType)
      return false;
    if (password == null) {
      if (other.password != null)
        return false;
    } else if (!password.equals(other.password))
      return false;
    if (username == null) {
      if (other.username != null)
        return false;
    } else if (!username.equals(other.username))
      return false;
    return true;
  }

  @Override
  public String toString() {
    // Prints only the username, leaving the password and token out.
    return "UserCredentials [Username=" + username + "]";
  }
}
