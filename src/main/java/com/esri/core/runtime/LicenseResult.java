package com.esri.core.runtime;

/**
 * The outcome of a licence check. Only the runtime's own code for a passed check means VALID;
 * every other value, 0 among them, is INVALID.
 */
public enum LicenseResult {
	INVALID(0), VALID(1);

	private final int value;

	private LicenseResult(int value) {
		this.value = value;
	}

	public static LicenseResult fromValue(int value) {
		return value == VALID.value ? VALID : INVALID;
	}
}
