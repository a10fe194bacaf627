package com.esri.core.geodatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the closed engine's shapefile reading: with no file open, none of the ids asked
 * about is a row.
 */
@Implements(ShapefileFeatureTable.class)
public class ShadowShapefileFeatureTable {

	@Implementation
	protected long[] nativeCheckIDs(long taskHandle, long[] rowIds) {
		return new long[0];
	}
}
