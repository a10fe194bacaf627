/*
 * Fetches a feature service's description. fetchFeatureServiceInfo sends a request with no
 * parameters to the service URL, parses the response with FeatureServiceInfo.fromJson (passing the
 * URL along), and closes the parser even when parsing fails. execute just delegates to it.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

public class FeatureServiceInfoTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public FeatureServiceInfoTask(String serviceURL,
			UserCredentials credentials,
			TaskListener<FeatureServiceInfo> listener) {
		super(null, serviceURL, credentials, listener);
	}

	public FeatureServiceInfoTask(String serviceURL,
			UserCredentials credentials) {
		super(null, serviceURL, credentials);
	}

	public FeatureServiceInfo fetchFeatureServiceInfo() throws Exception {
		FeatureServiceInfo info = null;
		JsonParser parser = ServiceRequestHandler2.sendRequest(serviceURL, null,
		      getServiceCredentials());
		try {
			info = FeatureServiceInfo.fromJson(parser, serviceURL);
		} finally {
			// A parse exception still propagates after the parser is released.
			parser.close();
		}
		return info;
	}

	@Override
	public Object execute() throws Exception {
		return fetchFeatureServiceInfo();
	}

}
