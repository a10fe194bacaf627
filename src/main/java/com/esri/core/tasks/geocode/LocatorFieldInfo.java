package com.esri.core.tasks.geocode;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The <code>LocatorFieldInfo</code> represents information describing address or candidate field.
 * 
 * @see Locator#getInfo()
 * 
 */
public class LocatorFieldInfo {

	/**
	 * Returns the name of the field.
	 *
	 * @return the name of the field.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the alias of the field. The field alias typically corresponds to
	 * the display name of the field.
	 *
	 * @return the alias of the field.
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Returns <code>true</code> if the field is required to be provided as an
	 * input parameter for the geocoding operation.
	 *
	 * @return <code>true</code> if the field is required to be provided as an
	 *         input parameter for the geocoding operation.
	 */
	public boolean isRequired() {
		return required;
	}

	/**
	 * Returns the type of the field. The type describes the kind of information
	 * the field represents.
	 * 
	 * @return the type of the field.
	 */
	public String getType() {
		return type;
	}

	/*
	 * Populated by the fromJson method or by the package setters.
	 */
	private String name;
	private String alias;
	private boolean required;
	private String type;

	/**
	 * The parser must sit on the start of a field object. Keys that are missing leave their values
	 * null or false, and unknown keys are skipped whole.
	 */
	static LocatorFieldInfo fromJson(JsonParser jr) throws Exception {

		if (!JsonUtils.isObjectStart(jr))
			throw new EsriServiceException("This response cannot be parsed.");

		LocatorFieldInfo fieldInfo = new LocatorFieldInfo();

		while (jr.nextToken() != JsonToken.END_OBJECT) {
			String name = jr.getCurrentName();
			// Move from the key to its value before reading it.
			jr.nextToken();
			if ("name".equals(name)) {
				fieldInfo.name = jr.getText();
			} else if ("alias".equals(name)) {
				fieldInfo.alias = jr.getText();
			} else if ("required".equals(name)) {
				// Jackson's getBooleanValue accepts only a JSON true or false token. A quoted
				// "true" makes it throw.
				fieldInfo.required = jr.getBooleanValue();
			} else if ("type".equals(name)) {
				fieldInfo.type = jr.getText();
			} else {
				jr.skipChildren();
			}
		}

		return fieldInfo;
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
	
	/**
	 * Package-private setters used by LocalLocator.getInfo when it builds fields from the native
	 * string arrays.
	 */
	void setName(String name) {
		this.name = name;
	}
	
	void setAlias(String alias) {
		this.alias = alias;
	}
	
	void setRequired(boolean required) {
		this.required = required;
	}
	
	void setType(String type) {
		this.type = type;
	}
}
