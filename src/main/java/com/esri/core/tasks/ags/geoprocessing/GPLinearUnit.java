package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The GPLinearUnit class represents the GPLinearUnit object returned by
 * geoprocessing tasks.
 * 
 * A linear unit is a measure of distance (eg. 2 miles).
 * 
 */
public class GPLinearUnit extends GPParameter {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults are distance 0 and units "" (not null) until a setter or fromJson changes them.
	 */
	private double distance = 0;
	private String units = "";

	/**
	 * Returns the distance of the unit. An example might be 100.
	 * 
	 * @return A double that represents the distance.
	 */
	public double getDistance() {
		return this.distance;
	}

	/**
	 * Returns the string representation of the unit.
	 * 
	 * @return A String that represents the unit of measure.
	 */
	public String getUnits() {
		return this.units;
	}

	/**
	 * Sets the distance. An example of this would be 1.5, and when paired with
	 * a unit of measure, this unit could represent 1.5 meters.
	 * 
	 * @param distance
	 *            The double distance of the unit.
	 */
	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * Sets the units of this unit.
	 * 
	 * @param units
	 *            The string representation of the units.
	 */
	public void setUnits(String units) {
		this.units = units;
	}

	/**
	 * 
	 * @param paramName
	 *            The parameter name for the GPLinearUnit object.
	 */
	public GPLinearUnit(String paramName) {
		setParamName(paramName);
		dataType = GPParameter.DATATYPE_GPLINEARUNIT;
	}

	/**
	 * Instantiates a GPLinearUnit object.
	 */
	public GPLinearUnit() {
		this("");
	}

	@Override
	public String generateValueParams() throws Exception {
		// The base getters for paramName and dataType are marked @JsonIgnore, so this value JSON
		// carries only this class's own bean properties.
		return JsonUtils.toJson(this);
	}

	@Override
	public void fromJson(JsonParser jsonParser) throws Exception {

		if (!JsonUtils.isObjectStart(jsonParser) ) {
			throw new EsriServiceException(
					"Unable to parse the Response for this GPLinearUnit.");
		}

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jsonParser.getCurrentName();

			// move from field name to field value
			jsonParser.nextToken();

			if ("distance".equals(fieldName)) {
				// distance must be a JSON number token here; a quoted number is not accepted by
				// getDoubleValue.
				this.distance = jsonParser.getDoubleValue();
			} else if ("units".equals(fieldName)) {
				this.units = jsonParser.getText();
			} else {
				jsonParser.skipChildren();
			}
		}

	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		// This folds the 64 double bits into an int to match the bitwise comparison in equals. For
		// example, 0.0 has bits 0 and adds 0, while -0.0 has bits 0x8000000000000000 and adds
		// 0x80000000.
		temp = Double.doubleToLongBits(this.distance);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((this.units == null) ? 0 : this.units.hashCode());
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
		GPLinearUnit other = (GPLinearUnit) obj;
		// Comparing bits rather than using == makes NaN equal to itself and treats 0.0 and -0.0 as
		// different, which keeps equals consistent with hashCode.
		if (Double.doubleToLongBits(this.distance) != Double
				.doubleToLongBits(other.distance))
			return false;
		if (this.units == null) {
			if (other.units != null)
				return false;
		} else if (!this.units.equals(other.units))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "GPLinearUnit [distance=" + this.distance + ", units="
				+ this.units + "]";
	}

}
