/*
 * Fetches a map service's description. A request with no parameters is sent to the service URL,
 * and MapServiceInfo.fromJson parses the response together with that URL. The parser is closed
 * whether parsing succeeds or throws, and the typed execute returns the MapServiceInfo without a
 * cast.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.ags.MapServiceInfo;
import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

public class MapServiceInfoTask extends ServiceTask<MapServiceInfo> {

	private static final long serialVersionUID = 1L;

	public MapServiceInfoTask(String serviceURL,
			UserCredentials credentials,
			TaskListener<MapServiceInfo> listener) {
		super(null, serviceURL, credentials, listener);
	}

	public MapServiceInfoTask(String serviceURL,
			UserCredentials credentials) {
		super(null, serviceURL, credentials);
	}

	public MapServiceInfo fetchMapServiceInfo() throws Exception {
		MapServiceInfo info = null;
		JsonParser parser = ServiceRequestHandler2.sendRequest(serviceURL, null,
		      getServiceCredentials());
		try {
			info = MapServiceInfo.fromJson(parser,serviceURL);
		} finally {
			// Closing here releases the response even when fromJson throws, and the exception
			// still propagates.
			parser.close();
		}
		return info;
	}

	@Override
	public MapServiceInfo execute() throws Exception {
		return fetchMapServiceInfo();
	}

}
