/*
 * Parses one job message from a JSON object, keeping its type and description texts. The fields
 * have no setters, so fromJson is the only way they get values.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A message of a geoprocessing job: its type, such as "esriJobMessageTypeInformative" or
 * "esriJobMessageTypeError", and its text.
 */
public class GPMessage {
	private String type;
	private String description;

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public static GPMessage fromJson(JsonParser jp) throws Exception {
		if (!JsonUtils.isObjectStart(jp))
			throw new EsriServiceException("Unable to parse the Response for this GPMessage.");

		GPMessage message = new GPMessage();
		// Each pass reads a field name, then steps to its value. Other keys are passed over with
		// skipChildren so nested values cannot end the loop early. Missing keys leave their field
		// null.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String prop = jp.getCurrentName();
			jp.nextToken();
			if ("type".equals(prop))
				message.type = jp.getText();
			else if ("description".equals(prop))
				message.description = jp.getText();
			else
				jp.skipChildren();
		}
		return message;
	}
}
