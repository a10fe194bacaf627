package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Why the service refused one edit: the "error" object of an edit result, {"code", "description"}.
 */
public class FeatureEditError implements Serializable {

	private static final long serialVersionUID = 1L;

	private int code;
	private String description;

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	/** Null unless the parser is on an object start. */
	public static FeatureEditError fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isObjectStart(parser))
			return null;
		FeatureEditError error = new FeatureEditError();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("code".equals(name))
				error.code = parser.getIntValue();
			else if ("description".equals(name))
				error.description = parser.getText();
			else
				parser.skipChildren();
		}
		return error;
	}

	@Override
	public String toString() {
		return "FeatureEditError [code=" + code + ", description=" + description + "]";
	}
}
