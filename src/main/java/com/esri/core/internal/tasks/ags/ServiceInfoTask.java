/*
 * Fetches the JSON description at a service URL and parses it into a ServiceInfo value. fetch
 * sends a request with no parameters and shortens the connection timeout to ten seconds. It
 * restores the default timeout afterwards, and execute just delegates to fetch.
 */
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
	
	public ServiceInfoTask(String serverPath, UserCredentials credentials) {
        // There is no action input, because the request needs only the URL and credentials.
        super(null, serverPath, credentials);
    }

    public com.esri.core.internal.value.ServiceInfo fetch() throws Exception {
    	JsonParser parser = null;
    	try{	
	    	// This is a static setting, so it reaches beyond this task until the finally block
	    	// restores CONNECTION_TIMEOUT, including when sending or parsing throws.
	    	ServiceRequests.setConnectionTimeout(10*1000);
	    	parser = ServiceRequestHandler2.sendRequest(serviceURL,
                    null, getServiceCredentials());
	        return com.esri.core.internal.value.ServiceInfo.fromJson(parser);
    	}finally{
    		ServiceRequests.setConnectionTimeout(ServiceRequests.CONNECTION_TIMEOUT);
    		// The parser is closed only after fromJson has read it inside the try.
    		if(parser != null)
    			parser.close();
    	}
    }

	@Override
	public Object execute() throws Exception {
		return fetch();
	}
}
