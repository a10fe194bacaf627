/*
 * Holds one geocoding match: matched address, score, extent, point location, spatial reference and
 * a string attribute map. It is filled either by fromJson from a service's JSON response, or by
 * the package-private setters from shape bytes and string pairs. fromJson walks one JSON object
 * token by token and accepts values both at the top level and nested under "feature". equals and
 * hashCode compare address, attributes, location and score, but not extent or spatial reference.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Envelope;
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
 * Represents one answer to a forward geocoding query using a <code>Locator</code> object.
 * The geocode result contains the geocoded address and the results of any
 * processing that was done by the remote service.
 */
public class LocatorGeocodeResult extends LocatorResult {

	private String address;

	private int score;

	private Envelope extent;

	/**
	 * Starts as an empty map in the constructor, so fromJson and setAttributes can put entries
	 * without a null check.
	 */
	HashMap<String, String> attributes;

	/**
	 * Constructs a new instance of <code>LocatorGeocodeResult</code> object.
	 */
	public LocatorGeocodeResult() {
		super();
		this.attributes = new HashMap<String, String>();
	}

	/**
	 * Returns the matched address.
	 * 
	 * @return The matched address.
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Returns the score of the match.
	 * 
	 * @return The score for the <code>feature</code>.
	 */
	public int getScore() {
		return score;
	}

	/**
	 * Returns an Envelope that represents the geocoding result extent.
	 * 
	 * @return An Envelope that represents the extent.
	 */
	public Envelope getExtent() {
		return extent;
	}

	/**
	 * Returns a map containing all the fields and their values at the matched
	 * location.
	 * 
	 * @return A map of attribute name-value pairs.
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * Uses the same four fields as equals, so results that are equal also hash equally.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		result = prime * result
				+ ((attributes == null) ? 0 : attributes.hashCode());
		result = prime * result
				+ ((location == null) ? 0 : location.hashCode());
		result = prime * result + score;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LocatorGeocodeResult other = (LocatorGeocodeResult) obj;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (attributes == null) {
			if (other.attributes != null)
				return false;
		} else if (!attributes.equals(other.attributes))
			return false;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		if (score != other.score)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("GeocodeResult [");
		sb.append("address=");
		sb.append(address);
		sb.append(", ");

		sb.append("location=[");
		// A null location prints as "location=[]".
		if (location != null)
			sb.append(location.getX() + ", " + location.getY());
		sb.append("], ");

		sb.append("score=");
		sb.append(score);
		sb.append(", ");

		sb.append("attributes=");
		sb.append(attributes);
		sb.append(", ");

		sb.append("spatialReference=");
		sb.append("[");
		if (this.spatialreference != null) {
			sb.append(this.spatialreference.getID());
			sb.append(",");
			sb.append(this.spatialreference.getText());
		}
		sb.append("]");

		sb.append("]");

		return sb.toString();
	}

	/**
	 * The current token must start an object, or EsriServiceException is thrown. Each pass reads a
	 * member name, advances to its value, and then must consume that whole value so the next
	 * nextToken lands on the following name or the closing brace.
	 */
	public static LocatorGeocodeResult fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isObjectStart(parser))
			throw new EsriServiceException("This response cannot be parsed.");

		LocatorGeocodeResult result = new LocatorGeocodeResult();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = parser.getCurrentName();
			parser.nextToken();

			if ("address".equals(fieldName)) {
				result.address = parser.getText();
			} else if ("name".equals(fieldName)) {
				// "address" and "name" fill the same field, so whichever appears later in the JSON
				// wins.
				result.address = parser.getText();
			} else if ("extent".equals(fieldName)) {
				MapGeometry geom = JsonUtils.parseMapGeometry(parser);
				if (geom != null) {
					result.extent = (Envelope) geom.getGeometry();
				}
			} else if ("feature".equals(fieldName)) {
				// Reads the nested feature object up to its own END_OBJECT, which is consumed
				// here. The outer loop then continues with the next top-level member.
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					fieldName = parser.getCurrentName();
					parser.nextToken();

					if ("geometry".equals(fieldName)) {
						MapGeometry geom = GeometryEngine.jsonToGeometry(parser);
						result.location = geom != null ? (Point) geom
								.getGeometry() : null;
						// The point and its spatial reference come from the same parsed geometry,
						// so both are null when no geometry is returned.
						result.spatialreference = geom != null ? geom.getSpatialReference() : null;
					} else if ("attributes".equals(fieldName)) {
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							fieldName = parser.getCurrentName();
							parser.nextToken();
							result.attributes.put(fieldName, parser.getText());
						}
						// the score may also come as an attribute
						String scoreString = result.attributes.get("Score");
						if (scoreString != null) {
							// Trimming lets " 87 " parse to 87. A non-integer such as "87.5" is
							// ignored and leaves score at its earlier value, which is 0 or a value
							// from a "score" member.
							try {
								result.score = Integer.parseInt(scoreString.trim());
							} catch (Exception e) {

							}
						}
					}
				}
			} else if ("location".equals(fieldName)) {
				MapGeometry geom = GeometryEngine.jsonToGeometry(parser);
				result.location = geom != null ? (Point) geom.getGeometry() : null;
				result.spatialreference = geom != null ? geom.getSpatialReference() : null;
			} else if ("score".equals(fieldName)) {
				// A top-level "score" and a "Score" attribute write the same field, and the later
				// one in the JSON wins.
				result.score = parser.getIntValue();
			} else if ("attributes".equals(fieldName)) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					fieldName = parser.getCurrentName();
					parser.nextToken();
					result.attributes.put(fieldName, parser.getText());
				}
			} else {
				// skipChildren passes over an unknown object or array. For a scalar value it does
				// nothing, because that value is already the current token.
				parser.skipChildren();
			}
		}

		return result;
	}

	// ============ package-private setters for the field values ===========================
	void setSpatialReference(String wkt) {
		spatialreference = SpatialReference.create(wkt);
	}

	void setAttributes(String[] attrs) {

		if (attrs == null)
			return;

		// Reads alternating name and value entries. With length 5, it puts the pairs at indexes
		// 0–1 and 2–3 and ignores the unpaired entry at index 4.
		for (int i = 0; i < (attrs.length - 1); i += 2) {
			attributes.put(attrs[i], attrs[i + 1]);
		}

	}

	void setPoint(byte[] wkb) {
		// Null bytes give a null location without calling the shape reader. The same holds for
		// setExtent.
		this.location = wkb == null ? null : (Point) GeometryEngine
				.geometryFromEsriShape(wkb, Geometry.Type.POINT);
	}

	void setScore(int s) {
		score = s;
	}

	void setExtent(byte[] wkb) {
		this.extent = wkb == null ? null : (Envelope) GeometryEngine
				.geometryFromEsriShape(wkb, Geometry.Type.ENVELOPE);
	}

	void setAddress(String addr) {
		this.address = addr;
	}
}
