package com.esri.core.runtime;

/**
 * The level the runtime is licensed at, lowest first. A value that is not a level's code, 0
 * among them, is the lowest level.
 */
public enum LicenseLevel {
	DEVELOPER(0), BASIC(1), STANDARD(2);

	private final int value;

	private LicenseLevel(int value) {
		this.value = value;
	}

	public static LicenseLevel fromValue(int value) {
		for (LicenseLevel level : values()) {
			if (level.value == value) {
				return level;
			}
		}
		return DEVELOPER;
	}
}
