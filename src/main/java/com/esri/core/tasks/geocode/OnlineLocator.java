package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.io.handler.AuthenticatedUrl;
import com.esri.core.internal.tasks.geocode.BatchGeocodeParams;
import com.esri.core.internal.tasks.geocode.BatchGeocodeTask;
import com.esri.core.internal.tasks.geocode.FindTask;
import com.esri.core.internal.tasks.geocode.GeocodeParams;
import com.esri.core.internal.tasks.geocode.GeocodeTask;
import com.esri.core.internal.tasks.geocode.ReverseGeocodeParams;
import com.esri.core.internal.tasks.geocode.ReverseGeocodeTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * A <code>Locator</code> object represents an address geocoding service that is
 * used to geocode address data (including batch geocoding) and to reverse
 * geocode point locations. A <code>Locator</code> object is created using the
 * server-based geocode service URL.
 */
class OnlineLocator extends Locator {

	/**
	 * Used only by the no-argument constructor.
	 */
	private static final String ESRI_WORLD_LOCATOR_URL = "http://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer";
	/**
	 * Stays null unless the three-argument constructor receives credentials. Every request passes
	 * this value on.
	 */
	private UserCredentials credential = null;
	private String url;

	public OnlineLocator() {
		this.url = ESRI_WORLD_LOCATOR_URL;
	}

	public OnlineLocator(String url) {
		// Stored as given, with no check.
		this.url = url;
	}

	public OnlineLocator(String url, UserCredentials credential) {
		this.url = url;
		// A null credential is kept as null. Otherwise the result of getCopy is stored, not the
		// caller's object.
		this.credential = credential == null ? null : credential.getCopy();
	}

	/**
	 * Returns the geocode service URL.
	 * 
	 * @return The geocode service URL.
	 */
	@Override
	public String getUrl() {
		return this.url;
	}

	/**
	 * Gets information from the geocode service that describes the output
	 * fields, which fields can be searched, spatial reference, service name and
	 * other details.
	 * 
	 * @return <code>LocatorServiceInfo</code> that describe the fields for a
	 *         geocode service and other geocode service properties.
	 * 
	 * @throws Exception
	 */
	@Override
	public LocatorServiceInfo getInfo() throws Exception {
		// Each call issues a new request and parses the service's JSON description.
		return LocatorServiceInfo.fromJson(ServiceRequestHandler2.sendRequest(this.url, null,
				AuthenticatedUrl.create(this.url, credential)));
	}

	/**
	 * Geocodes an address using the given parameters.
	 * 
	 * @param parameters
	 *            Parameters to use for geocoding an address.
	 * 
	 * @return A list of<code>LocatorGeocodeResult</code>, which contain each
	 *         geocoded address.
	 * 
	 * @throws Exception
	 */
	@Override
	public List<LocatorGeocodeResult> geocode(LocatorGeocodeParameters parameters)
			throws Exception {
		// The parameters' internal state is handed over directly, not copied.
		GeocodeTask results = new GeocodeTask(parameters.internalParams, this.url,
				credential);
		return results.execute();
	}
	

	/**
	 * Geocodes an address given by its address fields.
	 * 
	 * @param addressFields
	 *            Fields and their values defining the address to geocode.
	 * 
	 * @param outFields
	 *            A list of result fields allowed by the locator to include in
	 *            the geocode result. Only include fields from the locator.
	 * 
	 * 
	 * @return A list of<code>LocatorGeocodeResult</code>, which contain each
	 *         geocoded address.
	 * 
	 * @throws Exception
	 */
	@Override
	public List<LocatorGeocodeResult> geocode(Map<String, String> addressFields,
			List<String> outFields) throws Exception {
		// The cast pins the null to the SpatialReference overload.
		return geocode(addressFields, outFields, (SpatialReference) null);
	}

	/**
	 * Geocodes an address given by its address fields.
	 * 
	 * @param addressFields
	 *            Fields and their value defining the address to geocode.
	 * 
	 * @param outFields
	 *            A list of result fields allowed by the locator to include in
	 *            the geocode result. Only include fields from the locator.
	 * 
	 * @param outSR
	 *            The spatial reference for the output geocoded location.
	 * 
	 * @return A list of<code>LocatorGeocodeResult</code>, which contain each
	 *         geocoded address.
	 * 
	 * @throws Exception
	 */
	@Override
	public List<LocatorGeocodeResult> geocode(
			Map<String, String> addressFields, List<String> outFields,
			SpatialReference outSR) throws Exception {
		// The setters copy both collections, so a null addressFields or outFields throws
		// NullPointerException before any request is made.
		LocatorGeocodeParameters params = createGeocodeParams(addressFields,
				outFields, outSR);
		return geocode(params);
	}

	/**
	 * Geocodes its associated text parameter.
	 * 
	 * @param parameters
	 *            Parameters to use for geocoding text.
	 * 
	 * @return A list of<code>LocatorGeocodeResult</code>, which contain each
	 *         matched place.
	 * 
	 * @throws Exception
	 */
	@Override
	public List<LocatorGeocodeResult> find(LocatorFindParameters parameters)
			throws Exception {
		// getParams rebuilds the request from the current setter values on every call.
		GeocodeParams params = parameters.getParams();
		FindTask results = new FindTask(params, this.getUrl(),
				credential);

		return results.execute();
	}

	/**
	 * Reverse geocodes the specified location.
	 * 
	 * @param location
	 *            A Point object that specifies the location to be reverse
	 *            geocoded.
	 * 
	 * @param distance
	 *            A double that specifies the distance from the location to
	 *            search for an address.
	 * 
	 * @return A <code>LocatorReverseGeocodeResult</code> that contains the
	 *         reverse-geocoded address.
	 * 
	 * @throws Exception
	 */
	@Override
	public LocatorReverseGeocodeResult reverseGeocode(Point location,
			double distance) throws Exception {

		// Passes no input or output spatial reference.
		return reverseGeocode(location, distance, null, null);
	}

	/**
	 * Reverse geocodes the specified location.
	 * 
	 * @param location
	 *            A Point object that specifies the location to be reverse
	 *            geocoded.
	 * 
	 * @param distance
	 *            A double that specifies the distance from the location to
	 *            search for an address.
	 * 
	 * @param inputSR
	 *            SpatialReference object that specifies the spatial reference
	 *            of the location.
	 * 
	 * @param outputSR
	 *            SpatialReference object that specifies the spatial reference
	 *            of the address location returned.
	 * 
	 * @return A <code>LocatorReverseGeocodeResult</code> that contains the
	 *         reverse-geocoded address.
	 * 
	 * @throws Exception
	 */
	@Override
	public LocatorReverseGeocodeResult reverseGeocode(Point location,
			double distance, SpatialReference inputSR, SpatialReference outputSR)
			throws Exception {

		// Values are passed through as given, with no check on distance or the spatial references.
		ReverseGeocodeParams params = generateReverseGeocodeParams(location, distance,
				inputSR, outputSR);

		ReverseGeocodeTask results = new ReverseGeocodeTask(params, this.url,
				credential);

		return results.execute();
	}

	/**
	 * Geocodes a batch of addresses.
	 * 
	 * @param records
	 *            A list of address field maps to be geocoded.
	 * 
	 * @param outputSR
	 *            SpatialReference object that specifies the spatial reference
	 *            of the address locations returned.
	 * 
	 * @return A <code>BatchGeocodeResult</code> that contains the batch results
	 *         of the geocoding operation.
	 * 
	 * @throws Exception
	 */
	@Override
	public BatchGeocodeResult batchGeocode(List<Map<String, String>> records,
			SpatialReference outputSR) throws Exception {
		// The records list is handed to the task by reference, not copied.
		BatchGeocodeParams geocodeParameters = createBatchGeocodeParams(records,
				outputSR);
		BatchGeocodeTask batchGeocode = new BatchGeocodeTask(geocodeParameters, this.url, credential);

		return batchGeocode.execute();
	}

	/**
	 * Asks the service's suggest operation for the texts that complete the
	 * parameters' text.
	 * 
	 * @param parameters
	 *            The text and the other suggestion parameters.
	 * 
	 * @return The texts of the suggestions, in the service's order.
	 * 
	 * @throws Exception
	 */
	@Override
	public List<String> suggest(LocatorSuggestionParameters parameters) throws Exception {
		JsonParser parser = ServiceRequestHandler2.sendRequest(this.url + "/suggest",
				parameters.getInternalParameters().generateRequestParams(),
				AuthenticatedUrl.create(this.url, credential));
		List<String> suggestions = new ArrayList<String>();
		try {
			for (JsonNode suggestion : JsonUtils.readTree(parser).path("suggestions"))
				suggestions.add(suggestion.path("text").getTextValue());
		} finally {
			parser.close();
		}
		return suggestions;
	}

	private ReverseGeocodeParams generateReverseGeocodeParams(
			Point inputLocation, double distance, SpatialReference inputSR,
			SpatialReference outputSR) {

		ReverseGeocodeParams params = new ReverseGeocodeParams();
		params.location = inputLocation;
		params.distance = distance;
		params.inSR = inputSR;
		params.outSR = outputSR;

		return params;
	}

	private LocatorGeocodeParameters createGeocodeParams(
			Map<String, String> addressFields, List<String> outFields,
			SpatialReference outSR) {

		LocatorGeocodeParameters params = new LocatorGeocodeParameters();
		params.setAddressFields(addressFields);
		params.setOutFields(outFields);
		params.setOutSR(outSR);

		return params;
	}

	private BatchGeocodeParams createBatchGeocodeParams(
			List<Map<String, String>> records, SpatialReference outSR) {
		BatchGeocodeParams params = new BatchGeocodeParams();
		params.addresses = records;
		params.outSR = outSR;

		return params;
	}

}
