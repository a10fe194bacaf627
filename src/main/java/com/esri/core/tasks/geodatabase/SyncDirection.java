package com.esri.core.tasks.geodatabase;

/**
 * Which way edits travel in a sync: from the service, to it, both ways or neither.
 */
public enum SyncDirection {
	NONE("none"), DOWNLOAD("download"), UPLOAD("upload"), BIDIRECTIONAL("bidirectional");

	private final String _value;

	private SyncDirection(String value) {
		_value = value;
	}

	/** The name the feature service uses. */
	public String getValue() {
		return _value;
	}

	/** Null for a name that is not one of the service's. */
	public static SyncDirection fromString(String value) {
		for (SyncDirection direction : values()) {
			if (direction._value.equals(value)) {
				return direction;
			}
		}
		return null;
	}
}
