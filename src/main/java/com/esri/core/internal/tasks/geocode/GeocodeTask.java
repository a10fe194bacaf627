/*
 * Sends a GeocodeParams request to the service URL plus the operation name and reads the JSON
 * reply one member at a time. Each element of the array named resultsName becomes a
 * LocatorGeocodeResult, and every other member is skipped. The public constructor fixes the
 * operation to findAddressCandidates and the array to candidates. The package-private constructor
 * lets a related operation reuse the same parsing. A reply without that array yields an empty
 * list.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.LocatorGeocodeResult;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Geocodes an address with a geocode service's findAddressCandidates
 * operation: the candidates, best first, as the service scored them.
 */
public class GeocodeTask extends ServiceTask<List<LocatorGeocodeResult>> {
	private static final long serialVersionUID = 1L;

	private final String operation;

	private final String resultsName;

	public GeocodeTask(GeocodeParams params, String url, UserCredentials credentials) {
		this(params, url, credentials, "findAddressCandidates", "candidates");
	}

	/** A task of another operation whose reply lists its results under resultsName. */
	GeocodeTask(GeocodeParams params, String url, UserCredentials credentials,
			String operation, String resultsName) {
		super(params, url, credentials);
		this.operation = operation;
		this.resultsName = resultsName;
	}

	@Override
	public List<LocatorGeocodeResult> execute() throws Exception {
		JsonParser parser = ServiceRequestHandler2.sendRequest(serviceURL + "/" + operation,
				actionInput.generateRequestParams(), getServiceCredentials());
		try {
			if (!JsonUtils.isObjectStart(parser))
				throw new EsriServiceException("This response cannot be parsed.");
			List<LocatorGeocodeResult> results = new ArrayList<LocatorGeocodeResult>();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				// Moves from the member name onto its value, which may be an array, an object or a
				// scalar.
				parser.nextToken();
				if (resultsName.equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
					// LocatorGeocodeResult.fromJson must leave the parser on the end of its
					// element, or this nextToken reads the wrong token.
					while (parser.nextToken() != JsonToken.END_ARRAY)
						results.add(LocatorGeocodeResult.fromJson(parser));
				} else {
					// Skips a nested object or array whole; on a scalar it does nothing.
					parser.skipChildren();
				}
			}
			return results;
		} finally {
			parser.close();
		}
	}
}
