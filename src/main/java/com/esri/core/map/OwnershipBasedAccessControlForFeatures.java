/*
 * Holds two edit permissions for other users, both false by default, and reads them from a JSON
 * object. fromJson returns null unless the parser is on an object start, then sets the two boolean
 * keys it finds and skips every other value.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Defines the editing accessibility for user created content
 */
public class OwnershipBasedAccessControlForFeatures {

	private boolean allowOthersToUpdate =false;
	private boolean allowOthersToDelete =false;

	public OwnershipBasedAccessControlForFeatures() {
	}
	public boolean isAllowOthersToUpdate() {
		return allowOthersToUpdate;
	}
	public boolean isAllowOthersToDelete() {
		return allowOthersToDelete;
	}

	public static OwnershipBasedAccessControlForFeatures fromJson(JsonParser jp) throws Exception {
		if (!JsonUtils.isObjectStart(jp)) {
			return null;
		}
		OwnershipBasedAccessControlForFeatures obaControl = new OwnershipBasedAccessControlForFeatures();
		String fieldName;
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			fieldName = jp.getCurrentName();
			jp.nextToken();

			// getBooleanValue throws unless the value is a JSON true or false; a key missing from
			// the object keeps its false default.
			if (fieldName.equals("allowOthersToDelete")) {
				obaControl.allowOthersToDelete = jp.getBooleanValue();
			} else if (fieldName.equals("allowOthersToUpdate")) {
				obaControl.allowOthersToUpdate = jp.getBooleanValue();
			} else {
				jp.skipChildren();
			}
		}
		return obaControl;
	}

}
