package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents the answer to a reverse geocoding query using a <code>Locator</code> object. 
 * The reverse geocode result contains the geocoded address and the results of any
 * processing that was done by the remote service.
 */

public class LocatorReverseGeocodeResult extends LocatorResult {

	/**
	 * Never null after construction. Holds the service's address object flattened to text values.
	 */
	HashMap<String, String> addressFields;

	/**
	 * Constructs a new instance of <code>LocatorReverseGeocodeResult</code> object.
	 */
	public LocatorReverseGeocodeResult() {
		super();
		this.addressFields = new HashMap<String, String>();
	}

	/**
	 * Returns a map containing all the fields and their values at the matched
	 * location.
	 * 
	 * @return A map of address field name-value pairs.
	 */
	public Map<String, String> getAddressFields() {
		return addressFields;
	}

	public static LocatorReverseGeocodeResult fromJson(JsonParser parser)
			throws Exception {
		LocatorReverseGeocodeResult result = new LocatorReverseGeocodeResult();

		// A closed parser yields an empty result rather than an error.
		if (!parser.isClosed()) {
			// The parser must sit on START_OBJECT. Reading ends on the matching END_OBJECT.
			if (!JsonUtils.isObjectStart(parser))
				throw new EsriServiceException(
						"This response cannot be parsed.");

			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = parser.getCurrentName();
				parser.nextToken();

				if ("address".equals(fieldName)) {
					// Each entry of the address object is stored with its value as text.
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						fieldName = parser.getCurrentName();

						parser.nextToken();
						result.addressFields.put(fieldName, parser.getText());
					}
				} else if ("location".equals(fieldName)) {
					MapGeometry geom = GeometryEngine.jsonToGeometry(parser);
					result.location = geom != null ? (Point) geom.getGeometry() : null;
					result.spatialreference = geom != null ? geom.getSpatialReference() : null;
				} else {
					// Skips a nested object or array entirely so the loop stays on this object's
					// fields.
					parser.skipChildren();
				}
			}
		}

		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("LocatorReverseGeocodeResult [");

		sb.append("addressFields=");
		sb.append(addressFields);
		sb.append(", ");

		sb.append("location=[");
		if (location != null)
			sb.append(location.getX() + ", " + location.getY());
		sb.append("]");

		sb.append("]");

		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Builds on the inherited hash, matching equals, which also defers to the superclass
		// first.
		int result = super.hashCode();
		result = prime * result
				+ ((addressFields == null) ? 0 : addressFields.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		LocatorReverseGeocodeResult other = (LocatorReverseGeocodeResult) obj;
		if (addressFields == null) {
			if (other.addressFields != null)
				return false;
		} else if (!addressFields.equals(other.addressFields))
			return false;
		return true;
	}

	// ============ Methods used to set the fields ===========================

	void setSpatialReference(String wkt) {
		spatialreference = SpatialReference.create(wkt);
	}

	void setPoint(byte[] wkb) {
		// Decoded with Geometry.Type.UNKNOWN and then cast, so the buffer must hold a point.
		this.location = (Point) GeometryEngine.geometryFromEsriShape(wkb,
				Geometry.Type.UNKNOWN);
	}

	void setAddressFields(String[] addfields) {

		// Reads key/value pairs. An odd trailing element is dropped, so {"A","1","B"} stores only
		// A=1.
		for (int i = 0; i < (addfields.length - 1); i += 2) {
			addressFields.put(addfields[i], addfields[i + 1]);
		}
	}

}
