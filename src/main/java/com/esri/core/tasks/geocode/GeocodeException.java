/*
 * Unchecked exception for geocoding failures whose message comes either from a caller-supplied
 * string or from a fixed text picked by a Reason value. Both Reason constructors resolve the text
 * once, at construction, through getErrorString, and getMessage returns that stored text instead
 * of the superclass message.
 */
package com.esri.core.tasks.geocode;

class GeocodeException extends RuntimeException {

	/**
	 * Converts the integer through Reason.fromInteger; if that yields null, the message stays the
	 * empty string set by the field initializer.
	 */
	GeocodeException(int reason) {
		mReason = Reason.fromInteger(reason);
		if (mReason != null) {
			mMessage = getErrorString(mReason);
		}
	}

	GeocodeException(Reason reason) {
		mReason = reason;
		if (mReason != null) {
			mMessage = getErrorString(mReason);
		}
	}

	GeocodeException(String message) {
		mMessage = message;
	}

	/**
	 * Falls back to the superclass message only when mMessage is null, which happens only when the
	 * String constructor receives null; no constructor here passes a message to the superclass.
	 */
	@Override
	public String getMessage() {
		return mMessage == null ? super.getMessage() : mMessage;
	}

	private String getErrorString(final Reason reason) {
		String errorString;

		switch (reason) {
		case FILE_NOT_FOUND:
			errorString = file_not_found;
			break;

		case UNSUPPORTED_FILE_FORMAT:
			errorString = unsupported_file_format;
			break;

		case UNSUPPORTED_SPATIAL_REFERENCE:
			errorString = unsupported_spatial_reference;
			break;

		case UNSUPPORTED_PROJECTION_TRANSFORMATION:
			errorString = unsupported_projection_transformation;
			break;

		case GEOCODER_CREATION:
			errorString = geocoder_creation;
			break;

		case INTERSECTIONS_NOT_SUPPORTED:
			errorString = intersections_not_supported;
			break;

		case UNINITIALIZED_GEOCODE_TASK:
			errorString = uninitialized_geocode_task;
			break;

		case INVALID_LOCATOR_PROPERITES:
			errorString = invalid_locator_properties;
			break;

		case REQUIRED_FIELD_MISSING:
			errorString = required_field_missing;
			break;

		case CANNOT_READ_ADDRESS:
			errorString = cannot_read_address;
			break;

		case REVERSE_GEOCODING_NOT_SUPPORTED:
			errorString = reverse_geocoding_not_supported;
			break;

		// Any Reason constant without its own case also lands here and reads as "Internal error.".
		case INTERNAL_ERROR:
		default:
			errorString = internal_error;
			break;
		}

		return errorString;
	}
	
	/**
	 * Field initializers run before each constructor body, so a Reason that resolves to null
	 * leaves an empty message rather than null.
	 */
	private String mMessage = "";
	private Reason mReason = null;

	private static final long serialVersionUID = 1L;

	private static final String file_not_found = "File not found.";
	private static final String unsupported_file_format = "Unsupported file format.";
	private static final String unsupported_spatial_reference = "Unsupported spatial reference.";
	private static final String unsupported_projection_transformation = "Unsupported projection transformation.";
	private static final String geocoder_creation = "Locator creation.";
	private static final String intersections_not_supported = "Intersections not supported.";
	private static final String uninitialized_geocode_task = "Uninitialized locator.";
	private static final String invalid_locator_properties = "Invalid locator properties.";
	private static final String required_field_missing = "Required field missing.";
	private static final String cannot_read_address = "Cannot read address.";
	private static final String internal_error = "Internal error.";
	private static final String reverse_geocoding_not_supported = "Locator does not support reverse geocoding.";
	
}
