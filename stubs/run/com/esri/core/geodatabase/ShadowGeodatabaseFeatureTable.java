package com.esri.core.geodatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the closed engine's geodatabase tables: with no file open, none of the ids asked
 * about is a row.
 */
@Implements(GeodatabaseFeatureTable.class)
public class ShadowGeodatabaseFeatureTable {

	@Implementation
	protected long[] nativeCheckIDs(long handle, int layerId, long[] rowIds) {
		return new long[0];
	}
}
