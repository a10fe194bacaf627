package com.esri.core.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The <code>BatchGeocodeResult</code> class is the representation of result returned by
 * the <code>Locator</code>'s
 * {@link Locator#batchGeocode(List, SpatialReference)} method.
 * <p>
 * <code>BatchGeocodeResult</code> is passed to the caller via the
 * {@link com.esri.core.map.CallbackListener} when the asynchronous
 * <code>batchGeocode</code> method completes.
 */
public class BatchGeocodeResult {

	private SpatialReference _spatialReference;
	private List<LocatorGeocodeResult> _locations = new ArrayList<LocatorGeocodeResult>();

	void setSpatialReference(SpatialReference spatialReference) {
		_spatialReference = spatialReference;
	}

	/**
	 * Returns spatial reference of geocoded geo locations.
	 * 
	 * @return spatial reference of geo locations.
	 */
	public SpatialReference getSpatialReference() {
		return _spatialReference;
	}

	/**
	 * Returns the list of <code>LocatorGeocodeResult</code> describing the
	 * geolocation results of the <code>batchGeocode</code> operation.
	 * 
	 * @return geolocation results of the batch geocode operation.
	 */
	public List<LocatorGeocodeResult> getLocations() {
		return _locations;
	}

	/*
	 * Instantiates a BatchGeocodeResult object from its JSON representation.
	 */
	public static BatchGeocodeResult fromJson(JsonParser jr) throws Exception {
		// The parser must already sit on the opening brace of the result object. Any other
		// position is rejected before an instance is created.
		if (!JsonUtils.isObjectStart(jr)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}

		BatchGeocodeResult result = new BatchGeocodeResult();

		while (jr.nextToken() != JsonToken.END_OBJECT) {
			String name = jr.getCurrentName();
			// Advance from the field name to its value, so each branch below starts on the value
			// token.
			jr.nextToken();

			if ("spatialReference".equals(name)) {
				SpatialReference spatialRef = SpatialReference.fromJson(jr);
				if (spatialRef != null)
					result.setSpatialReference(spatialRef);
			} else if ("locations".equals(name)) {

				// The first call steps past the array start onto the first element. An empty
				// "locations" array ends the loop at once and adds nothing.
				while (jr.nextToken() != JsonToken.END_ARRAY) {
					LocatorGeocodeResult locRes = LocatorGeocodeResult.fromJson(jr);
					// Elements the parser returns as null are dropped, so the list can be shorter
					// than the JSON array.
					if (locRes != null)
						result._locations.add(locRes);
				}

			} else {
				// Unknown fields, including nested objects and arrays, are skipped whole so the
				// loop stays at this object's level.
				jr.skipChildren();
			}
		}
		return result;
	}

}
