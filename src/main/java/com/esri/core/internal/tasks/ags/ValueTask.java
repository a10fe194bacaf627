/*
 * Fetches a value from a service URL with no request parameters and parses it into a ServiceValue,
 * passing the URL to ServiceValue.fromJson. The parser is closed in a finally block, so it is
 * released on success and on parse failure. execute returns the typed result directly.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.value.ServiceValue;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

public class ValueTask extends ServiceTask<ServiceValue> {
	
	private static final long serialVersionUID = 1L;

	public ValueTask(String serviceURL,
			UserCredentials credentials,
			TaskListener<ServiceValue> listener) {
		super(null, serviceURL, credentials, listener);
	}

	public ValueTask(String serviceURL,
			UserCredentials credentials) {
		super(null, serviceURL, credentials);
	}

	public ServiceValue fetchValue() throws Exception {
		ServiceValue info = null;
		JsonParser parser = ServiceRequestHandler2.sendRequest(serviceURL, null,
		      getServiceCredentials());
		try {
			info = ServiceValue.fromJson(parser,serviceURL);
		} finally {
			// A parse exception still propagates after the parser is released.
			parser.close();
		}
		return info;
	}

	@Override
	public ServiceValue execute() throws Exception {
		return fetchValue();
	}

}
