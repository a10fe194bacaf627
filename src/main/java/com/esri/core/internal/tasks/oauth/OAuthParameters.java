/*
 * Base for OAuth parameter sets. It stores the client id and secret shared by subclasses and puts
 * them into a fresh map on each generateRequestParams call. It treats a non-empty client id as the
 * minimum for validity. Subclasses extend both methods by calling super first.
 */
package com.esri.core.internal.tasks.oauth;

import com.esri.core.internal.tasks.TaskParams;

import java.util.HashMap;
import java.util.Map;

public abstract class OAuthParameters extends TaskParams{

	private static final long serialVersionUID = 1L;
	protected String clientSecret;
	protected String clientId;
	
    @Override
    public Map<String, String> generateRequestParams() throws Exception {
    	
        Map<String, String> params = new HashMap<String, String>();
        // client_id is always put, even when null; client_secret is put only when it is non-empty.
        params.put("client_id", clientId);
        if(!isNullOrEmpty(clientSecret))
        	params.put("client_secret", clientSecret);
        
        return params;        
    }
    
    @Override
    public boolean validate() {       
        return !isNullOrEmpty(clientId);  
    }
    
    protected boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }

	public String getClientSecret() {
		return clientSecret;
	}

	public String getClientId() {
		return clientId;
	}    
}
