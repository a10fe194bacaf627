/*
 * Parameters for a refresh_token grant. It adds grant_type and the refresh token to the base
 * client id and secret. It is valid only when both the client id and the refresh token are
 * non-empty.
 */
package com.esri.core.internal.tasks.oauth;

import java.util.Map;

public class RefreshTokenTaskParameters extends OAuthParameters {

	private static final long serialVersionUID = 1L;

	private String refreshToken;

	public RefreshTokenTaskParameters(String clientSecret, String clientId,
			String refreshToken) {
		this.clientSecret = clientSecret;
		this.clientId = clientId;
		this.refreshToken = refreshToken;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = super.generateRequestParams();

		params.put("grant_type", "refresh_token");
		params.put("refresh_token", this.refreshToken);

		return params;
	}

	@Override
	public boolean validate() {

		return super.validate()
				&& !isNullOrEmpty(this.refreshToken);
	}
}
