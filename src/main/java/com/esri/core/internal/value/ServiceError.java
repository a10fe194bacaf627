package com.esri.core.internal.value;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The "error" object of a service reply: {"code", "message", "details": [...]}. The details are
 * added to the message.
 */
public class ServiceError {

	private int code;
	private String message;

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/** Reads the error with the parser on its START_OBJECT; null for anything else. */
	public static ServiceError fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isObjectStart(parser))
			return null;
		ServiceError error = new ServiceError();
		StringBuilder details = new StringBuilder();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("code".equals(name)) {
				error.code = parser.getIntValue();
			} else if ("message".equals(name)) {
				error.message = parser.getText();
			} else if ("details".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				while (parser.nextToken() != JsonToken.END_ARRAY)
					details.append(' ').append(parser.getText());
			} else {
				parser.skipChildren();
			}
		}
		if (details.length() > 0)
			error.message = (error.message == null ? "" : error.message) + details;
		return error;
	}
}
