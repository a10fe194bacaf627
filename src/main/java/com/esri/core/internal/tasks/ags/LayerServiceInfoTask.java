/*
 * Fetches a layer's description as a LayerServiceInfo. fetchLayerServiceInfo sends the
 * DynamicLayerParams parameters when an input was given and null otherwise, then parses the
 * response and closes the parser. Only after that does it stamp the request URL onto the result.
 * execute returns that typed result directly.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

public class LayerServiceInfoTask extends ServiceTask<LayerServiceInfo> {

	private static final long serialVersionUID = 1L;

	public LayerServiceInfoTask(String serviceURL,
			UserCredentials credentials,
			TaskListener<LayerServiceInfo> listener) {
		super(null, serviceURL, credentials, listener);
	}

	public LayerServiceInfoTask(String serviceURL,
			UserCredentials credentials) {
		super(null, serviceURL, credentials);
	}

	public LayerServiceInfoTask(DynamicLayerParams layerParams,
			String serviceURL,
			UserCredentials credentials) {
		super(layerParams, serviceURL, credentials);
	}

	public LayerServiceInfo fetchLayerServiceInfo() throws Exception {
	    // Only the DynamicLayerParams constructor sets an input; the other two leave it null.
	    JsonParser parser = ServiceRequestHandler2.sendRequest(serviceURL,
                actionInput != null ? actionInput.generateRequestParams() : null, getServiceCredentials());
	    LayerServiceInfo info;
	    try {
	        info = LayerServiceInfo.fromJson(parser);
	    } finally {
	        parser.close();
	    }
	    // This runs only after fromJson returned without throwing, and it needs fromJson to return
	    // a non-null object.
	    info.setURL(serviceURL);
	    return info;
	}

	@Override
	public LayerServiceInfo execute() throws Exception {
		return fetchLayerServiceInfo();
	}

}
