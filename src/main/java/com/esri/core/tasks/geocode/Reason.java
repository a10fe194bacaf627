package com.esri.core.tasks.geocode;

/**
 * Why a local locator failed. The native locator reports a reason by its
 * position in this list.
 */
public enum Reason {
	FILE_NOT_FOUND,
	UNSUPPORTED_FILE_FORMAT,
	UNSUPPORTED_SPATIAL_REFERENCE,
	UNSUPPORTED_PROJECTION_TRANSFORMATION,
	GEOCODER_CREATION,
	INTERSECTIONS_NOT_SUPPORTED,
	UNINITIALIZED_GEOCODE_TASK,
	INVALID_LOCATOR_PROPERITES,
	REQUIRED_FIELD_MISSING,
	CANNOT_READ_ADDRESS,
	REVERSE_GEOCODING_NOT_SUPPORTED,
	INTERNAL_ERROR;

	/** The reason at that position, or null for a value out of range. */
	static Reason fromInteger(int value) {
		Reason[] reasons = values();
		return value >= 0 && value < reasons.length ? reasons[value] : null;
	}
}
