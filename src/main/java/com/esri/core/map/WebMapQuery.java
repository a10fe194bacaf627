package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A named query that a web map defines for its users: a name and description, and the URL of the
 * layer it queries.
 */
public class WebMapQuery {

	private String name;
	private String description;
	private String url;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	/** Reads one query task with the parser on its START_OBJECT; null for anything else. */
	public static WebMapQuery fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isObjectStart(parser))
			return null;
		WebMapQuery query = new WebMapQuery();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			parser.nextToken();
			if ("name".equals(field))
				query.name = parser.getText();
			else if ("description".equals(field))
				query.description = parser.getText();
			else if ("url".equals(field))
				query.url = parser.getText();
			else
				parser.skipChildren();
		}
		return query;
	}
}
