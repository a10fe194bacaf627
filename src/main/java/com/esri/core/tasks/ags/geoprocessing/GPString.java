/*
 * Wraps a text parameter. fromJson takes the current token's text, and generateValueParams returns
 * it unchanged.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParser;

/**
 * A text value of a geoprocessing task.
 */
public class GPString extends GPParameter {
	private static final long serialVersionUID = 1L;

	private String value;

	public GPString(String paramName) {
		setParamName(paramName);
		dataType = DATATYPE_GPSTRING;
	}

	public GPString() {
		this("");
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public void fromJson(JsonParser jsonParser) throws Exception {
		value = jsonParser.getText();
	}

	@Override
	public String generateValueParams() throws Exception {
		// An unset value returns null, and the text is passed as it is, with no quoting or
		// escaping here.
		return value;
	}
}
