/*
 * Sends the batch parameters to the service's geocodeAddresses operation and reads the reply with
 * BatchGeocodeResult.fromJson.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.BatchGeocodeResult;

import org.codehaus.jackson.JsonParser;

/**
 * Geocodes a list of addresses in one request with a geocode service's
 * geocodeAddresses operation.
 */
public class BatchGeocodeTask extends ServiceTask<BatchGeocodeResult> {
	private static final long serialVersionUID = 1L;

	public BatchGeocodeTask(BatchGeocodeParams params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public BatchGeocodeResult execute() throws Exception {
		JsonParser parser = ServiceRequestHandler2.sendRequest(serviceURL + "/geocodeAddresses",
				actionInput.generateRequestParams(), getServiceCredentials(), true);
		// The finally block closes the parser whether fromJson returns normally or throws, so a
		// failed read still releases the reply.
		try {
			return BatchGeocodeResult.fromJson(parser);
		} finally {
			parser.close();
		}
	}
}
