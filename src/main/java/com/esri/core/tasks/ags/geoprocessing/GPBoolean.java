/*
 * Wraps one true or false parameter. fromJson reads the parser's current token as a boolean, and
 * generateValueParams writes it back as "true" or "false".
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParser;

/**
 * A true or false value of a geoprocessing task.
 */
public class GPBoolean extends GPParameter {
	private static final long serialVersionUID = 1L;

	private boolean value;

	public GPBoolean(String paramName) {
		setParamName(paramName);
		dataType = DATATYPE_GPBOOLEAN;
	}

	public GPBoolean() {
		this("");
	}

	public boolean getValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}

	@Override
	public void fromJson(JsonParser jsonParser) throws Exception {
		// Reads only the current token, so the caller must already have moved the parser onto the
		// value.
		value = jsonParser.getBooleanValue();
	}

	@Override
	public String generateValueParams() throws Exception {
		return String.valueOf(value);
	}
}
