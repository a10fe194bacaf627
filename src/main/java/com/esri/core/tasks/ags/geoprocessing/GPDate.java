/*
 * Stores a date parameter. fromJson builds a Date from the current token's long value, and
 * generateValueParams writes its getTime milliseconds as text.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.util.Date;

import org.codehaus.jackson.JsonParser;

/**
 * A date of a geoprocessing task, sent and read as milliseconds since the epoch.
 */
public class GPDate extends GPParameter {
	private static final long serialVersionUID = 1L;

	private Date value;

	public GPDate(String paramName) {
		setParamName(paramName);
		dataType = DATATYPE_GPDATE;
	}

	public GPDate() {
		this("");
	}

	public Date getValue() {
		return value;
	}

	public void setValue(Date value) {
		this.value = value;
	}

	@Override
	public void fromJson(JsonParser jsonParser) throws Exception {
		value = new Date(jsonParser.getLongValue());
	}

	@Override
	public String generateValueParams() throws Exception {
		// For example, a date 1000 ms after the epoch is sent as "1000". An unset value gives
		// null, not a string.
		return value == null ? null : String.valueOf(value.getTime());
	}
}
