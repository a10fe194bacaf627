package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A subtype of a layer's features: its id (the value of the type id field), its name, the domains
 * it gives fields, and its templates.
 */
public class FeatureType implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private Map<String, Domain> domains;
	private FeatureTemplate[] templates;

	public FeatureType(String id, String name, List<FeatureTemplate> templates) {
		this.id = id;
		this.name = name;
		this.templates = templates == null ? null : templates.toArray(new FeatureTemplate[0]);
	}

	private FeatureType() {
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The domains by field name; null when the type gives none. */
	public Map<String, Domain> getDomains() {
		return domains;
	}

	public FeatureTemplate[] getTemplates() {
		return templates;
	}

	/**
	 * Reads a type, {"id", "name", "domains": {field: domain}, "templates": [...]}, with the parser on
	 * its START_OBJECT; null for anything else.
	 */
	public static FeatureType fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isObjectStart(parser))
			return null;
		FeatureType type = new FeatureType();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			parser.nextToken();
			if ("id".equals(field)) {
				type.id = parser.getText();
			} else if ("name".equals(field)) {
				type.name = parser.getText();
			} else if ("domains".equals(field) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
				type.domains = new LinkedHashMap<String, Domain>();
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = parser.getCurrentName();
					parser.nextToken();
					type.domains.put(fieldName, Domain.fromJson(parser));
				}
			} else if ("templates".equals(field) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				List<FeatureTemplate> list = new ArrayList<FeatureTemplate>();
				while (parser.nextToken() != JsonToken.END_ARRAY)
					list.add(FeatureTemplate.fromJson(parser));
				type.templates = list.toArray(new FeatureTemplate[0]);
			} else {
				parser.skipChildren();
			}
		}
		return type;
	}

	@Override
	public String toString() {
		return "FeatureType [id=" + id + ", name=" + name + "]";
	}
}
