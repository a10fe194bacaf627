package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.io.handler.ServiceRequests;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

/**
 * Represents a task to query service info.
 */
public class ServiceInfoTask extends ServiceTask {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * This task has no params object; the request goes to the server path as given.
	 */
	public ServiceInfoTask(String serverPath, UserCredentials credentials) {
        super(null, serverPath, credentials);
    }

    public com.esri.core.internal.value.ServiceInfo fetch() throws Exception {
    	JsonParser tokenParser = null;
    	try{	
	    	// The 10 s timeout is set through a static call, so finally restores 20 minutes
	    	// (20*60*1000 ms) even when the request or parsing throws.
	    	ServiceRequests.setConnectionTimeout(10*1000);
	    	tokenParser = ServiceRequestHandler2.sendRequest(serviceURL,
                    null, getServiceCredentials());
	        return com.esri.core.internal.value.ServiceInfo.fromJson(tokenParser);
    	}finally{
    		ServiceRequests.setConnectionTimeout(20*60*1000);
    		if(tokenParser != null)
    			tokenParser.close();
    	}
    }

	@Override
	public Object execute() throws Exception {
		return fetch();
	}
}
