/*
 * Sends the ReverseGeocodeParams to the service's reverseGeocode operation. The whole reply parser
 * goes to LocatorReverseGeocodeResult.fromJson, which builds the single result.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.LocatorReverseGeocodeResult;

import org.codehaus.jackson.JsonParser;

/**
 * Finds the address nearest to a location with a geocode service's
 * reverseGeocode operation.
 */
public class ReverseGeocodeTask extends ServiceTask<LocatorReverseGeocodeResult> {
	private static final long serialVersionUID = 1L;

	public ReverseGeocodeTask(ReverseGeocodeParams params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public LocatorReverseGeocodeResult execute() throws Exception {
		JsonParser parser = ServiceRequestHandler2.sendRequest(serviceURL + "/reverseGeocode",
				actionInput.generateRequestParams(), getServiceCredentials());
		try {
			return LocatorReverseGeocodeResult.fromJson(parser);
		} finally {
			// The parser is closed whether fromJson returns or throws.
			parser.close();
		}
	}
}
