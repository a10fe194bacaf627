package com.esri.core.tasks.geodatabase;

/**
 * How a geodatabase keeps its sync generations: one for the whole geodatabase, or one per layer.
 */
public enum SyncModel {
	GEODATABASE("perReplica"), LAYER("perLayer");

	private final String _value;

	private SyncModel(String value) {
		_value = value;
	}

	/** The name the feature service uses. */
	public String getValue() {
		return _value;
	}

	/** Null for a name that is not one of the service's. */
	public static SyncModel fromString(String value) {
		for (SyncModel model : values()) {
			if (model._value.equals(value)) {
				return model;
			}
		}
		return null;
	}
}
