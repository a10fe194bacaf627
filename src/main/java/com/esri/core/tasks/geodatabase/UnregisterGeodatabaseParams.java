/*
 * Builds the form fields of a request that unregisters one geodatabase replica from a feature
 * service, using the id given at construction; validate tells whether that id is usable before
 * generateRequestParams runs.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.TaskParams;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of an unregister request: the id of the geodatabase (replica) on the service.
 */
public class UnregisterGeodatabaseParams extends TaskParams {

	private static final long serialVersionUID = 1L;

	private final String _geodatabaseId;

	public UnregisterGeodatabaseParams(String geodatabaseId) {
		_geodatabaseId = geodatabaseId;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// Asks the service to answer in JSON; the id goes out under replicaID.
		params.put("f", "json");
		params.put("replicaID", _geodatabaseId);
		return params;
	}

	@Override
	public boolean validate() {
		// A null or empty id fails validation.
		return _geodatabaseId != null && _geodatabaseId.length() > 0;
	}
}
