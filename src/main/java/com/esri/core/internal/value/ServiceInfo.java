package com.esri.core.internal.value;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * What a server's "rest/info" resource tells: the portal that owns it. The value
 * is the owning system's URL.
 */
public class ServiceInfo extends Value {

	private String owningSystemUrl;

	@Override
	public String getValue() {
		return owningSystemUrl;
	}

	/** Reads the info with the parser before or on its START_OBJECT; null for anything else. */
	public static ServiceInfo fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isObjectStart(parser))
			return null;
		ServiceInfo info = new ServiceInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("owningSystemUrl".equals(name))
				info.owningSystemUrl = parser.getText();
			else
				parser.skipChildren();
		}
		return info;
	}
}
