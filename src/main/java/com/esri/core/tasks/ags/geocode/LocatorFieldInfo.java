/*
 * Describes one field of a locator service, read from a JSON object with name, alias, required and
 * type keys; LocatorServiceInfo.fromJson builds one of these for each field entry it reads.
 */
package com.esri.core.tasks.ags.geocode;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

@Deprecated
public class LocatorFieldInfo {
	private String name;
	private String alias;
	private boolean required;
	private String type;
	public String getName() {
		return name;
	}
	public String getAlias() {
		return alias;
	}
	public boolean isRequired() {
		return required;
	}
	public String getType() {
		return type;
	}
	
	/**
	 * Throws EsriServiceException when the parser is not on an object start, unlike
	 * FindResult.fromJson, which returns null. Keys other than the four handled ones are skipped
	 * with skipChildren, and a missing required key leaves it false.
	 */
	static LocatorFieldInfo fromJson(JsonParser jp) throws Exception {
		if (!JsonUtils.isObjectStart(jp))
			throw new EsriServiceException("This response cannot be parsed.");
		LocatorFieldInfo value = new LocatorFieldInfo();

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String currentName = jp.getCurrentName();
			jp.nextToken(); // value, or START_OBJECT, START_ARRAY
			if ("name".equals(currentName)) {
				value.name = jp.getText();
			} else if ("alias".equals(currentName)) {
				value.alias = jp.getText();
			} else if ("required".equals(currentName)) {
				value.required = jp.getBooleanValue();
			} else if ("type".equals(currentName)) {
				value.type = jp.getText();
			} else {
				jp.skipChildren();
			}
		}
		return value;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("LocatorFieldInfo [alias=");
		sb.append(alias);
		sb.append(", name=");
		sb.append(name);
		sb.append(", required=");
		sb.append(required);
		sb.append(", type=");
		sb.append(type);
		sb.append("]");
		return sb.toString();
	}


	

}
