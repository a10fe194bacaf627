/*
 * Holds OAuth request parameters for one of three grant flows, and the constructor used decides
 * which. The secret-and-id constructor is an application login. The auth-code constructors, with
 * an optional redirect URI, are a user login. The id-only constructor is device registration.
 * generateRequestParams adds grant-specific keys to the base client id and secret, and validate
 * checks what each flow needs. The static getAuthorizeUrl helpers build the browser authorize URL.
 */
package com.esri.core.internal.tasks.oauth;

import java.util.Map;

public class GetTokenTaskParameters extends OAuthParameters {


	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction; it drives both generateRequestParams and validate.
	 */
	private enum AuthType{
		USER,
		APPLICATION,
		DEVICE
	}
	
	private static final String AUTHORIZE_URL_FORMAT = "%s/oauth2/authorize?client_id=%s&response_type=code&redirect_uri=%s";

	private AuthType authType;
	private String authCode;
	private String redirectUri;		


	public GetTokenTaskParameters(String clientSecret, String clientId) {
		this.clientSecret = clientSecret;
		this.clientId = clientId;
		this.authType = AuthType.APPLICATION;
	}
	
	public GetTokenTaskParameters(String authCode, String clientSecret,
			String clientId) {
		this(authCode, clientSecret, clientId, null);
	}		

	public GetTokenTaskParameters(String authCode, String clientSecret,
			String clientId, String redirectUri){
		this.authCode = authCode;
		this.clientSecret = clientSecret;
		this.clientId = clientId;
		// A null or empty redirect URI falls back to the same fixed URN that getAuthorizeUrl uses
		// as its default.
		if(redirectUri != null && !redirectUri.isEmpty())
			this.redirectUri = redirectUri;
		else
			this.redirectUri = "urn:ietf:wg:oauth:2.0:oob";
		this.authType = AuthType.USER;
	}
	
	public GetTokenTaskParameters(String clientId) {
		this.clientId = clientId;
		this.authType = AuthType.DEVICE;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = super.generateRequestParams();

		// Application and device grants add only grant_type; the user grant also sends the code
		// and the redirect URI.
		switch (this.authType) {
		case USER:
			params.put("grant_type", "authorization_code");
			params.put("code", authCode);
			params.put("redirect_uri", redirectUri);
			break;
		case APPLICATION:
			params.put("grant_type", "client_credentials");
			break;
		case DEVICE:
			params.put("grant_type", "device");
			break;
		}

		return params;	
	}

	@Override
	public boolean validate() {		

		boolean isValid = super.validate();
		if(isValid){			
			switch (this.authType) {
			case DEVICE:
				isValid = true;
				break;
			default:
				// For user and application logins, either an auth code or a secret is enough. A
				// user login with a code but no secret therefore passes.
				isValid = !isNullOrEmpty(authCode) || !isNullOrEmpty(clientSecret);
				break;
			}
		}
		
		return isValid;

	}
	
	public boolean isDeviceAuth(){
		return this.authType == AuthType.DEVICE;
	}
	
	public static String getAuthorizeUrl(String serviceUrl, String clientId){
		return String.format(AUTHORIZE_URL_FORMAT, toHttps(serviceUrl), clientId, "urn:ietf:wg:oauth:2.0:oob");
	}
	
	public static String getAuthorizeUrl(String serviceUrl, String clientId, String redirectUri){
		return String.format(AUTHORIZE_URL_FORMAT, toHttps(serviceUrl), clientId, redirectUri != null && !redirectUri.isEmpty() ? redirectUri : "urn:ietf:wg:oauth:2.0:oob");
	}	
	
	private static String toHttps(String url){
		String httpsUrl = url;
		if(httpsUrl.contains("http://")){
			httpsUrl = httpsUrl.replace("http://", "https://");
		}
		return httpsUrl;
	}
}
