/*
 * Wraps a decimal parameter. fromJson takes the current token as a double, and generateValueParams
 * writes it with String.valueOf.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParser;

/**
 * A decimal number of a geoprocessing task.
 */
public class GPDouble extends GPParameter {
	private static final long serialVersionUID = 1L;

	private double value;

	public GPDouble(String paramName) {
		setParamName(paramName);
		dataType = DATATYPE_GPDOUBLE;
	}

	public GPDouble() {
		this("");
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	@Override
	public void fromJson(JsonParser jsonParser) throws Exception {
		value = jsonParser.getDoubleValue();
	}

	@Override
	public String generateValueParams() throws Exception {
		// Uses Java's double form, so 2.0 becomes "2.0" and 1e10 becomes "1.0E10". A value never
		// set sends "0.0".
		return String.valueOf(value);
	}
}
