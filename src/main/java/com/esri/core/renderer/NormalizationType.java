package com.esri.core.renderer;

/**
 * How a class-breaks renderer normalizes the field value before it looks up the break.
 */
public enum NormalizationType {
	None("esriNormalizeNone"),
	ByField("esriNormalizeByField"),
	ByLog("esriNormalizeByLog"),
	ByPercentOfTotal("esriNormalizeByPercentOfTotal");

	private final String value;

	NormalizationType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/** The type with this JSON value; None for null or unknown text. */
	public static NormalizationType fromString(String value) {
		for (NormalizationType type : values()) {
			if (type.value.equals(value))
				return type;
		}
		return None;
	}
}
