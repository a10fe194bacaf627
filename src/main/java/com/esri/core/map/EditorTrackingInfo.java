/*
 * Reads a feature service's editor-tracking settings from JSON into four flags and compares
 * instances by those flags. fromJson fills a fresh instance from one object; hashCode packs the
 * flags into a number that equals then compares.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The editor-tracking settings of a feature service: whether edits are tracked, and what users
 * may do with features that others created.
 */
public class EditorTrackingInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean enableEditorTracking;
	private boolean enableOwnershipAccessControl;
	private boolean allowOthersToUpdate;
	private boolean allowOthersToDelete;

	public boolean isEnableEditorTracking() {
		return enableEditorTracking;
	}

	public boolean isEnableOwnershipAccessControl() {
		return enableOwnershipAccessControl;
	}

	public boolean isAllowOthersToUpdate() {
		return allowOthersToUpdate;
	}

	public boolean isAllowOthersToDelete() {
		return allowOthersToDelete;
	}

	/** Null unless the parser is on an object start. */
	public static EditorTrackingInfo fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isObjectStart(parser))
			return null;
		EditorTrackingInfo info = new EditorTrackingInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			// A flag missing from the JSON keeps its default of false.
			if ("enableEditorTracking".equals(name))
				info.enableEditorTracking = parser.getBooleanValue();
			else if ("enableOwnershipAccessControl".equals(name))
				info.enableOwnershipAccessControl = parser.getBooleanValue();
			else if ("allowOthersToUpdate".equals(name))
				info.allowOthersToUpdate = parser.getBooleanValue();
			else if ("allowOthersToDelete".equals(name))
				info.allowOthersToDelete = parser.getBooleanValue();
			else
				parser.skipChildren();
		}
		return info;
	}

	@Override
	public int hashCode() {
		// Gives each flag its own bit, so the 16 combinations map to 0 through 15; for example,
		// tracking on and allowOthersToDelete on, with the other two off, gives 8 + 1 = 9.
		return (enableEditorTracking ? 8 : 0) + (enableOwnershipAccessControl ? 4 : 0) + (allowOthersToUpdate ? 2 : 0)
				+ (allowOthersToDelete ? 1 : 0);
	}

	@Override
	public boolean equals(Object obj) {
		// Because each combination has its own hash, matching hashes between two instances means
		// all four flags match.
		return obj instanceof EditorTrackingInfo && obj.hashCode() == hashCode();
	}
}
