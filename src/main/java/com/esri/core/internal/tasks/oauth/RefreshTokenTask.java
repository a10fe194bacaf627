/*
 * Exchanges a refresh token for a new access token. The service URL, forced to https, is used
 * as-is as the POST endpoint, and the JSON reply is parsed into a Token. Unlike GetTokenTask, its
 * constructors never call validate.
 */
package com.esri.core.internal.tasks.oauth;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;

import java.util.Map;

import org.codehaus.jackson.JsonParser;

public class RefreshTokenTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public RefreshTokenTask(RefreshTokenTaskParameters actionInput,
			String serviceURL) {
		super(actionInput, toHttps(serviceURL), null);
	}

	public RefreshTokenTask(RefreshTokenTaskParameters actionInput,
			String serviceURL, TaskListener<Token> listener) {
		super(actionInput, toHttps(serviceURL), null, listener);
	}

	public Token requestToken() throws Exception {
		Token token = null;
		Map<String, String> params = actionInput.generateRequestParams();
		// No path is appended, so the URL given to the constructor must already name the token
		// endpoint.
		JsonParser parser = ServiceRequestHandler2.sendPostRequest(getServiceURL(), params, false, null);						
			
		token = new Token(parser);
		parser.close();
		return token;
	}
	
	private static String toHttps(String url) {
		String address = url;
		if (address.contains("http://")) {
			address = address.replace("http://", "https://");
		}

		return address;
	}

	@Override
	public Object execute() throws Exception {
		return requestToken();
	}
}
