package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.geocode.GeocodeParams;

import java.util.HashMap;
import java.util.List;

/**
 * Parameters for finding places by text using a <code>Locator</code> object.
 */
public class LocatorFindParameters {

	/**
	 * An object representing the parameters for the find operation. The
	 * properties for this object are computed from the values set to the Java
	 * setters in this class.
	 */
	protected GeocodeParams params;

	/**
	 * Sent as the "text" entry on every call to getParams, even when it is null.
	 */
	private String text = null;

	/**
	 * Defaults to 10. getParams sends it only when it is above 0, so 0 or a negative value leaves
	 * the field out of the request.
	 */
	private int maxLocations = 10;

	private String sourceCountry;

	private Envelope searchExtent;

	/**
	 * Shared by setSearchExtent and setLocation. Whichever was called last decides the value
	 * returned by getInSR.
	 */
	private SpatialReference inSR;

	SpatialReference extentSR;

	private SpatialReference locationSR;

	private Point location;

	/**
	 * Defaults to 0.0. getParams treats any value that is not above 0 as unset.
	 */
	private double distance;

	private SpatialReference outSR;

	private List<String> outFields;

	/**
	 * Creates a new instance of LocatorFindParameters.
	 * 
	 * @param text
	 *            The text to be geocoded.
	 */
	public LocatorFindParameters(String text) {
		this.text = text;
	}

	public String getSourceCountry() {
		return sourceCountry;
	}

	/**
	 * Sets the source country of the locator to geocode the address in.
	 * 
	 * @param sourceCountry
	 *            The country code or the full country name.
	 */
	public void setSourceCountry(String sourceCountry) {
		this.sourceCountry = sourceCountry;
	}

	public SpatialReference getInSR() {
		return inSR;
	}

	public Envelope getSearchExtent() {
		return searchExtent;
	}

	/**
	 * Specifies the extent in which all query results must occur. Only addresses
	 * within the specified region will be found. The spatial reference of the
	 * extent is specified by the second parameter.
	 * 
	 * @param searchExtent
	 *            An Envelope specifying the geometry for the area to limit the
	 *            search.
	 * 
	 * @param inSR
	 *            A SpatialReference object that specifies the spatial reference
	 *            of the search extent(bbox).
	 */
	public void setSearchExtent(Envelope searchExtent,
			SpatialReference inSR) {
		this.searchExtent = searchExtent;
		this.inSR = inSR;
		this.extentSR = inSR;
	}

	public SpatialReference getOutSR() {
		return outSR;
	}

	/**
	 * Specifies the output spatial reference to use to return the coordinates
	 * and extent for each address.
	 * 
	 * @param outSR
	 *            A SpatialReference object that specifies the spatial reference of
	 *            the results.
	 */
	public void setOutSR(SpatialReference outSR) {
		this.outSR = outSR;
	}

	public List<String> getOutFields() {
		return outFields;
	}

	/**
	 * Specifies the fields to use in the geocode results.
	 * 
	 * @param outFields
	 *            A list of strings indicating the names of the fields to use.
	 */
	public void setOutFields(List<String> outFields) {
		this.outFields = outFields;
	}

	public String getText() {
		return text;
	}

	/**
	 * Specifies the text to be geocoded.
	 * 
	 * @param text
	 *            String that defines the location or address to geocode.
	 */
	public void setText(String text) {
		this.text = text;
	}

	public int getMaxLocations() {
		return maxLocations;
	}

	/**
	 * Specifies the maximum number of results to be returned from the query.
	 * 
	 * @param maxLocations
	 *            a number greater than 0
	 */
	public void setMaxLocations(int maxLocations) {
		this.maxLocations = maxLocations;
	}

	public Point getLocation() {
		return location;
	}

	/**
	 * Specifies the location around which to prioritize search results
	 * 
	 * @param location
	 *            A Point object around which results are prioritized.
	 * @param sr
	 *            The SpatialReference for the <code>location</code> argument.
	 */
	public void setLocation(Point location, SpatialReference sr) {
		this.location = location;
		// Overwrites the value getInSR returns; the search extent keeps its own spatial reference.
		this.inSR = sr;
		this.locationSR = sr;
	}

	public double getDistance() {
		return distance;
	}

	/**
	 * Specifies the distance area around the location to prioritize search
	 * results
	 * 
	 * @param distance
	 *            The area around the point.
	 */
	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * Generates the parameters to be used in the REST call.
	 * 
	 */
	GeocodeParams getParams() {
		// Builds a new GeocodeParams on every call from the current setter values, so one instance
		// can be changed and reused. The result is also kept in params, which toString, hashCode
		// and equals read.
		params = new GeocodeParams();
		params.fields = new HashMap<String, String>();
		params.fields.put("text", this.getText());
		Envelope searchExtent = this.getSearchExtent();
		// The bbox is sent only when the extent is non-null and non-empty and a spatial reference
		// is set. Without a spatial reference the extent is dropped.
		if (searchExtent != null && !searchExtent.isEmpty()
				&& this.extentSR != null) {
			String bbox = GeometryEngine.geometryToJson(extentSR,
					searchExtent);
			params.fields.put("bbox", bbox);
		}

		if (maxLocations > 0) {
			params.fields.put("maxLocations", String.valueOf(maxLocations));
		}

		// An empty string is treated the same as null and is not sent.
		if (sourceCountry != null && sourceCountry.length() > 0) {
			params.fields.put("sourceCountry", getSourceCountry());
		}

		if (location != null) {
			// With a spatial reference the location is sent as a JSON geometry. Without one it is
			// sent as plain "x,y", for example x=-117.19 and y=34.05 give "-117.19,34.05".
			if (this.locationSR != null) {
				String loc = GeometryEngine
						.geometryToJson(locationSR, location);
				params.fields.put("location", loc);
			} else {
				params.fields.put("location",
						(location.getX() + "," + location.getY()));
			}
			// set distance only if location is set
			if (distance > 0)
				params.fields.put("distance", String.valueOf(distance));
		}
		// These two go on the params object as set, null included, rather than into the fields
		// map.
		params.outFields = getOutFields();
		params.outSR = this.getOutSR();
		return params;
	}

	@Override
	public String toString() {
		return "LocatorFindParameters [params=" + params + ", text=" + text
				+ ", maxLocations=" + maxLocations + ", sourceCountry="
				+ sourceCountry + ", searchExtent=" + searchExtent + ", inSR="
				+ inSR + ", location=" + location + ", distance=" + distance
				+ ", outSR=" + outSR + ", outFields=" + outFields + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// distance is left out of the hash. Objects that are equal still hash alike because equals
		// also checks it. Keep this field list in step with equals.
		result = prime * result + ((inSR == null) ? 0 : inSR.hashCode());
		result = prime * result + maxLocations;
		result = prime * result
				+ ((outFields == null) ? 0 : outFields.hashCode());
		result = prime * result + ((outSR == null) ? 0 : outSR.hashCode());
		result = prime * result + ((params == null) ? 0 : params.hashCode());
		result = prime * result
				+ ((searchExtent == null) ? 0 : searchExtent.hashCode());
		result = prime * result
				+ ((sourceCountry == null) ? 0 : sourceCountry.hashCode());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		result = prime * result
				+ ((location == null) ? 0 : location.hashCode());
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
		LocatorFindParameters other = (LocatorFindParameters) obj;
		if (inSR == null) {
			if (other.inSR != null)
				return false;
		} else if (!inSR.equals(other.inSR))
			return false;
		if (maxLocations != other.maxLocations)
			return false;
		if (outFields == null) {
			if (other.outFields != null)
				return false;
		} else if (!outFields.equals(other.outFields))
			return false;
		if (outSR == null) {
			if (other.outSR != null)
				return false;
		} else if (!outSR.equals(other.outSR))
			return false;
		if (params == null) {
			if (other.params != null)
				return false;
		} else if (!params.equals(other.params))
			return false;
		if (searchExtent == null) {
			if (other.searchExtent != null)
				return false;
		} else if (!searchExtent.equals(other.searchExtent))
			return false;
		if (sourceCountry == null) {
			if (other.sourceCountry != null)
				return false;
		} else if (!sourceCountry.equals(other.sourceCountry))
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		if (distance != other.distance)
			return false;
		return true;
	}

}
