package com.esri.core.map;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class contains the result of a feature edit for a specific feature. It
 * contains the ID of the feature and, if an error occured, it contains
 * information about that error.
 */
public class FeatureEditResult implements Serializable {

	/**
	 * Default version serial ID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Feature result: object ID.
	 */
	long objectId;
	/**
	 * GlobalID. It is a string value.
	 */
	String globalId;
	/**
	 * Whether the edit succeeded.
	 */
	boolean success;
	/**
	 * Error object.
	 */
	FeatureEditError error;

	/**
	 * Gets the object id.
	 */
	public long getObjectId() {
		return objectId;
	}

	/**
	 * Gets the global ID.
	 */
	public String getGlobalId() {
		return globalId;
	}

	/**
	 * Gets if this operation was successful.
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * Gets the error object.
	 */
	public FeatureEditError getError() {
		return error;
	}

	/**
	 * Returns null unless the parser sits on START_OBJECT. A missing "success" key leaves success
	 * false and objectId 0, so such a result reads as a failure.
	 */
	public static FeatureEditResult fromJson(JsonParser parser) throws Exception {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		}
		FeatureEditResult ret = new FeatureEditResult();

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("objectId".equals(name)) {
				ret.objectId = parser.getLongValue();
			} else if ("globalId".equals(name)) {
				ret.globalId = parser.getText();
			} else if ("success".equals(name)) {
				ret.success = parser.getBooleanValue();
			} else if ("error".equals(name)) {
				// The parser is on the error value's first token when it is handed over.
				ret.error = FeatureEditError.fromJson(parser);
			} else {
				// Skips unknown values whole so nested objects or arrays don't misalign the loop.
				parser.skipChildren();
			}
		}

		return ret;
	}

	@Override
	public String toString() {
		return "FeatureEditResult [objectId=" + objectId + ", globalId=" + globalId + ", success=" + success + ", error=" + error
				+ "]";
	}
}
