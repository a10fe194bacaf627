package com.esri.core.internal.io.handler;

import com.esri.core.internal.tasks.oauth.RefreshTokenTask;
import com.esri.core.internal.tasks.oauth.RefreshTokenTaskParameters;
import com.esri.core.internal.tasks.oauth.Token;
import com.esri.core.internal.util.StringUtils;
import com.esri.core.io.UserCredentials;

/**
 * This class stores OAuth credentials.
 * 
 */
public class OAuthCredentials extends UserCredentials {
  private static final long serialVersionUID = -7227655920354860919L;

  private String clientId;
  private String referer;
  private String refreshToken;
  private String clientSecret;
  private String serverUrl;

  /**
   * Saves OAuth credentials with the specified clientId, referer and token information.
   * @param serverUrl The server URL.
   * @param clientId  The application's clientId.
   * @param referer   The application's referer.
   * @param tokenInfo The token response from the token server.
   */
  public OAuthCredentials(String serverUrl, String clientId, String referer, Token tokenInfo) {
    this.clientId = clientId;
    this.referer = referer;
    this.refreshToken = tokenInfo.getRefreshToken();
    this.clientSecret = tokenInfo.getDeviceId();
    this.serverUrl = serverUrl;

    // An app's or a device's token names no user.
    if (tokenInfo.getUsername() != null)
      setUserName(tokenInfo.getUsername());
    setSSLRequired(tokenInfo.isSsl());
    // The expiry is an absolute time in milliseconds, while getExpiresIn() is in seconds. For
    // example, expiresIn 1800 gives now + 1,800,000 ms.
    setUserToken(tokenInfo.getAccessToken(), System.currentTimeMillis() + tokenInfo.getExpiresIn() * 1000, referer);
    // refreshToken() posts to getTokenServiceUrl(), so this value decides where refreshes go
    // unless it is replaced later.
    setTokenServiceUrl(serverUrl + "/oauth2/token");
    setAuthenticationType(AuthenticationType.TOKEN);
  }

  public String getClientId() {
    return clientId;
  }

  public String getReferer2() {
    return referer;
  }

  public String getRefreshToken() {
    return refreshToken;
  }

  public String getClientSecret() {
    return clientSecret;
  }
  
  public String getServerUrl(){
    return serverUrl;
  }

  /**
   * The OAuth fields are copied only when toCopy is non-null; otherwise they stay null.
   */
  public OAuthCredentials(OAuthCredentials toCopy) {
    super(toCopy);
    if (toCopy != null) {
      referer = toCopy.referer;
      clientId = toCopy.clientId;
      refreshToken = toCopy.refreshToken;
      clientSecret = toCopy.clientSecret;
      serverUrl = toCopy.serverUrl;
    }
  }

  @Override
  public UserCredentials getCopy() {
    // This returns an OAuthCredentials, so copies keep the refresh token and can still refresh.
    return new OAuthCredentials(this);
  }

  /**
   * Obtains a new access token and refresh token using OAuth clientId, referer, and refresh token.
   * @throws Exception Thrown if token cannot be obtained.
   */
  public void refreshToken() throws Exception {
    RefreshTokenTaskParameters params = new RefreshTokenTaskParameters(clientId, referer, refreshToken);
    RefreshTokenTask refreshTokenTask = new RefreshTokenTask(params, getTokenServiceUrl());
    Token tokenInfo = refreshTokenTask.requestToken();
    String newRefreshToken = tokenInfo.getRefreshToken();
    // If the response has no refresh token or an empty one, the old refresh token is kept for the
    // next refresh.
    if (newRefreshToken != null && !newRefreshToken.isEmpty()) {
      refreshToken = newRefreshToken;
    }
    setUserToken(tokenInfo.getAccessToken(), System.currentTimeMillis() + tokenInfo.getExpiresIn() * 1000, referer);
  }

  /**
   * All three values must be non-empty, so that the credentials can refresh their token.
   */
  public boolean isValid() {
    return StringUtils.isNotEmpty(referer) && StringUtils.isNotEmpty(getToken())
        && StringUtils.isNotEmpty(refreshToken);
  }

  /**
   * Only a missing token makes these credentials empty: an app's token (client credentials) comes
   * without a refresh token and is still sent.
   */
  @Override
  public boolean isEmpty() {
    return StringUtils.isEmpty(getToken());
  }
}
