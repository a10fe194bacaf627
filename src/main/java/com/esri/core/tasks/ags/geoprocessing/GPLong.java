/*
 * Wraps a whole number parameter. fromJson reads the current token as a long, and
 * generateValueParams writes its decimal text.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParser;

/**
 * A whole number of a geoprocessing task.
 */
public class GPLong extends GPParameter {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts at 0, so a parameter that is never set or read sends "0".
	 */
	private long value;

	public GPLong(String paramName) {
		setParamName(paramName);
		dataType = DATATYPE_GPLONG;
	}

	public GPLong() {
		this("");
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	@Override
	public void fromJson(JsonParser jsonParser) throws Exception {
		value = jsonParser.getLongValue();
	}

	@Override
	public String generateValueParams() throws Exception {
		return String.valueOf(value);
	}
}
