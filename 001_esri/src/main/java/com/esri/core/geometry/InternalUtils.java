package com.esri.core.geometry;

import java.io.IOException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The JSON reading that the geometry classes share.
 */
final class InternalUtils {
	private static final JsonFactory factory = new JsonFactory();

	private InternalUtils() {
	}

	static JsonParser createParser(String json) throws IOException {
		return factory.createJsonParser(json);
	}

	/**
	 * Moves a parser that stands before a value (at no token yet, or at a
	 * field name) onto it, and returns true when the value is an object.
	 */
	static boolean isStartObject(JsonParser parser) throws IOException {
		if (parser.getCurrentToken() == null || parser.getCurrentToken() == JsonToken.FIELD_NAME)
			parser.nextToken();
		return parser.getCurrentToken() == JsonToken.START_OBJECT;
	}
}
