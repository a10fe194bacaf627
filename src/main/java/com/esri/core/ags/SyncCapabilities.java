/*
 * Reads a sync capabilities JSON object into six boolean flags. fromJson walks the object's
 * members once, sets each flag whose member name matches, and skips the rest. The getters only
 * report the stored values, and there are no setters, so the flags change only during parsing.
 */
package com.esri.core.ags;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Flags read from a sync capabilities JSON object. Each one stays false when its member is absent.
 */
public class SyncCapabilities {
	private boolean asyncSupported;
	private boolean registeringExistingDataSupported;
	private boolean syncDirectionControlSupported;
	private boolean perLayerSyncSupported;
	private boolean perGeodatabaseSyncSupported;
	private boolean rollbackOnFailureSupported;
	
	public SyncCapabilities() {
	}

	public boolean isAsyncSupported() {
		return asyncSupported;
	}

	public boolean isRegisteringExistingDataSupported() {
		return registeringExistingDataSupported;
	}

	public boolean isSyncDirectionControlSupported() {
		return syncDirectionControlSupported;
	}

	public boolean isPerLayerSyncSupported() {
		return perLayerSyncSupported;
	}

	public boolean isPerGeodatabaseSyncSupported() {
		return perGeodatabaseSyncSupported;
	}

	public boolean isRollbackOnFailureSupported() {
		return rollbackOnFailureSupported;
	}

	/**
	 * The parser must already sit on START_OBJECT, or null is returned. On return it sits on the
	 * matching END_OBJECT.
	 */
	public static SyncCapabilities fromJson(JsonParser parser) throws JsonParseException, IOException {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		SyncCapabilities cap = new SyncCapabilities();
		
		// Each pass reads a member name, then steps onto its value, so every branch must leave the
		// parser on that value's last token. skipChildren does this for unknown objects or arrays.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			// The member supportsPerReplicaSync sets the per-geodatabase flag. A repeated member
			// overwrites the earlier value, so the last one wins.
			if ("supportsAsync".equals(name))
				cap.asyncSupported = parser.getBooleanValue();
			else if ("supportsRegisteringExistingData".equals(name))
				cap.registeringExistingDataSupported = parser.getBooleanValue();
			else if ("supportsSyncDirectionControl".equals(name))
				cap.syncDirectionControlSupported = parser.getBooleanValue();
			else if ("supportsPerLayerSync".equals(name))
				cap.perLayerSyncSupported = parser.getBooleanValue();
			else if ("supportsPerReplicaSync".equals(name))
				cap.perGeodatabaseSyncSupported = parser.getBooleanValue();
			else if ("supportsRollbackOnFailure".equals(name))
				cap.rollbackOnFailureSupported = parser.getBooleanValue();
			else parser.skipChildren();
		}
		return cap;
	}
}
