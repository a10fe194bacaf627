/*
 * Holds one step of a route's directions: its length, minutes, text, ETA, maneuver type,
 * compressed geometry, directions strings and directions events. Instances are built by fromJson
 * from a JSON object whose "attributes", "compressedGeometry" and "strings" members fill the
 * fields, or are filled through the package-private setters. The geometry is decompressed only on
 * the first getGeometry call and then cached. Route.updateConvenience rescales the minutes through
 * setTime. Equality and hashing cover the parsed fields but not the decoded geometry or the
 * events.
 */
package com.esri.core.tasks.na;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.internal.util.GeometryCompression;
import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class RouteDirection {
	/**
	 * Transient cache for the decoded geometry; it stays null until getGeometry decompresses it or
	 * setGeometry assigns it. Once it is set, the compressed string is no longer read.
	 */
	private transient Geometry geometry = null;
	private double length;
	private double time;
	private String text;

	/**
	 * Raw ETA value; getEta wraps it in a Date, so it is read as milliseconds since the epoch, and
	 * 0 when no ETA was parsed.
	 */
	private long eta;
	private RouteManeuverType maneuver;
	private String compressedGeometry;
	/**
	 * Starts empty so that addDirectionsString can append without a null check; fromJson replaces
	 * the list when a "strings" member is present.
	 */
	private List<DirectionsString> directionsStrings = new ArrayList<DirectionsString>();
	private List<DirectionsEvent> directionsEvents = new ArrayList<DirectionsEvent>();

	RouteDirection() {
	}

	public double getLength() {
		return length;
	}

	public double getMinutes() {
		return time;
	}

	/**
	 * Returns the internal list itself, so changes made by callers also change this direction and
	 * its equals result.
	 */
	public List<DirectionsString> getDirectionsStrings() {
		return directionsStrings;
	}

	public List<DirectionsEvent> getDirectionsEvents() {
		return directionsEvents;
	}

	public String getText() {
		return text;
	}

	public Date getEta() {
		return new Date(eta);
	}

	public RouteManeuverType getManeuver() {
		return maneuver;
	}

	/**
	 * The first call decompresses the string and stores the result, so later calls return the same
	 * Geometry object.
	 */
	public Geometry getGeometry() {
		if (geometry == null) {
			geometry = GeometryCompression.decompress(this.compressedGeometry);
		}
		return geometry;
	}

	/**
	 * Returns null when the parser is not at the start of an object; otherwise it reads members
	 * until the matching END_OBJECT.
	 */
	public static RouteDirection fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isObjectStart(parser)) {
			return null;
		}
		RouteDirection direction = new RouteDirection();

		JsonToken token;
		// Read the members of the object
		while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// Step into the value
			parser.nextToken();
			if ("attributes".equals(name)) {
				token = parser.getCurrentToken();
				if (token == JsonToken.START_OBJECT) {
					while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
						name = parser.getCurrentName();

						// Step into the value
						parser.nextToken();

						// Only these five attribute keys are stored; values under other keys are
						// stepped over and ignored.
						if ("length".equals(name)) {
							direction.length = parser.getDoubleValue();
						} else if ("time".equals(name)) {
							direction.time = parser.getDoubleValue();
						} else if ("text".equals(name)) {
							direction.text = parser.getText();
						} else if ("ETA".equals(name)) {
							direction.eta = parser.getLongValue();
						} else if ("maneuverType".equals(name)) {
							direction.maneuver = RouteManeuverType
									.fromString(parser.getText());
						}
					}
				}
			} else if ("compressedGeometry".equals(name)) {
				direction.compressedGeometry = parser.getText();
			} else if ("strings".equals(name)) {
				// A fresh list is made for each "strings" member, so a repeated member keeps only
				// the entries from the last one.
				direction.directionsStrings = new ArrayList<DirectionsString>();
				token = parser.getCurrentToken();
				if (token == JsonToken.START_ARRAY) {
					while ((token = parser.nextToken()) != JsonToken.END_ARRAY) {
						if (token == JsonToken.START_OBJECT) {
							// Reset for each array entry, so a value from an earlier entry never
							// carries into the next one.
							String stringType = null;
							String string = null;
							while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
								name = parser.getCurrentName();

								// Step into the value
								parser.nextToken();

								if ("string".equals(name)) {
									string = parser.getText();
								} else if ("stringType".equals(name)) {
									stringType = parser.getText();
								}
							}

							// An entry is kept only when both values are non-blank; for example, a
							// stringType with a string of "  " is dropped.
							if ((stringType != null)
									&& (stringType.trim().length() != 0)
									&& (string != null)
									&& (string.trim().length() != 0)) {
								direction.directionsStrings
										.add(new DirectionsString(
												DirectionsStringType
														.fromString(stringType),
												string));
							}
						}
					}
				}
			}
			// Skip unknown members
			else {
				// For an object or array value this skips to its closing token; for a scalar value
				// nothing more needs to be read.
				parser.skipChildren();
			}
		}
		return direction;
	}

	/**
	 * Uses the same fields as equals, and leaves out the cached geometry and the events, so equal
	 * directions always hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((compressedGeometry == null) ? 0 : compressedGeometry
						.hashCode());
		result = prime
				* result
				+ ((directionsStrings == null) ? 0 : directionsStrings
						.hashCode());
		result = prime * result + (int) (eta ^ (eta >>> 32));
		long temp;
		temp = Double.doubleToLongBits(length);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((maneuver == null) ? 0 : maneuver.hashCode());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		temp = Double.doubleToLongBits(time);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	/**
	 * Doubles are compared by bit pattern, so NaN equals NaN, while 0.0 and -0.0 are unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RouteDirection other = (RouteDirection) obj;
		if (compressedGeometry == null) {
			if (other.compressedGeometry != null)
				return false;
		} else if (!compressedGeometry.equals(other.compressedGeometry))
			return false;
		if (directionsStrings == null) {
			if (other.directionsStrings != null)
				return false;
		} else if (!directionsStrings.equals(other.directionsStrings))
			return false;
		if (eta != other.eta)
			return false;
		if (Double.doubleToLongBits(length) != Double
				.doubleToLongBits(other.length))
			return false;
		if (maneuver == null) {
			if (other.maneuver != null)
				return false;
		} else if (!maneuver.equals(other.maneuver))
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		if (Double.doubleToLongBits(time) != Double
				.doubleToLongBits(other.time))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "RoutingDirection [length=" + length + ", time=" + time
				+ ", text=" + text + ", eta=" + eta + ", maneuver=" + maneuver
				+ ", compressedGeometry=" + compressedGeometry
				+ ", directionsStrings=" + directionsStrings + "]";
	}

	/*
	 * Package-private setters used within this package to update the
	 * direction.
	 */
	void setEta(long eta) {
		this.eta = eta;
	}

	void setTime(double time) {
		this.time = time;
	}

	void setText(String text) {
		this.text = text;
	}

	void setLength(double length) {
		this.length = length;
	}

	void addDirectionsString(String typeString, String string) {
		// valueOf needs the exact enum constant name and throws IllegalArgumentException for any
		// other text, unlike the fromString lookup used in fromJson.
		DirectionsStringType type = DirectionsStringType.valueOf(typeString);
		this.directionsStrings.add(new DirectionsString(type, string));
	}

	void setGeometry(byte[] shape) {
		// Sets the cached geometry directly, so getGeometry returns this shape and never
		// decompresses compressedGeometry.
		this.geometry = GeometryEngine.geometryFromEsriShape(shape,
				Geometry.Type.UNKNOWN);
	}

	void setRoutingManeuver(String s) {
		this.maneuver = RouteManeuverType.valueOf(s);
	}

	void addDirectionsEvent(DirectionsEvent event) {
		// Events are only added here; fromJson never fills this list.
		this.directionsEvents.add(event);
	}
}
