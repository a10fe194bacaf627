/*
 * Requests an OAuth token from a service and parses the JSON reply into a Token. Both constructors
 * force the URL to https and throw EsriServiceException when the parameters fail validate().
 * requestToken picks the endpoint from the auth type. Device registration is sent as a form
 * request, and the other grants go as a POST to the token path. execute simply runs requestToken.
 */
package com.esri.core.internal.tasks.oauth;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.EsriServiceException;

import java.util.Map;

import org.codehaus.jackson.JsonParser;

public class GetTokenTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	/**
	 * Validation runs after the base task is built, so invalid parameters still throw before the
	 * task can be used.
	 */
	public GetTokenTask(GetTokenTaskParameters actionInput, String serviceURL) {
		super(actionInput, toHttps(serviceURL), null);
		if (!actionInput.validate())
			throw new EsriServiceException("At least one parameter is missing or incorrect. App secret must be set for application logins. ");

	}

	public GetTokenTask(GetTokenTaskParameters actionInput, String serviceURL,
			TaskListener<Token> listener) {
		super(actionInput, toHttps(serviceURL), null, listener);
		if (!actionInput.validate())
			throw new EsriServiceException("At least one parameter is missing or incorrect. App secret must be set for application logins. ");
	}

	public Token requestToken() throws Exception {
		Token token = null;
		Map<String, String> params = actionInput.generateRequestParams();
		JsonParser parser = null;
		
		// Device auth posts to /oauth2/registerDevice; user and application grants post to
		// /oauth2/token with null credentials.
		if(((GetTokenTaskParameters)actionInput).isDeviceAuth()){
			parser = ServiceRequestHandler2.sendFormRequest(getServiceURL() + "/oauth2/registerDevice", params);				
		}
		else
			parser = ServiceRequestHandler2.sendPostRequest(getServiceURL()	+ "/oauth2/token", params, false, null);						
			
		token = new Token(parser);
		// The parser is closed only after the Token constructor has read it.
		parser.close();
		return token;
	}
	
	private static String toHttps(String url){
		String address = url;
		if(address.contains("http://")){
			address = address.replace("http://", "https://");
		}
		
		return address;
	}

	@Override
	public Object execute() throws Exception {
		return requestToken();
	}

}
