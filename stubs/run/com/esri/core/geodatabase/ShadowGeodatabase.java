package com.esri.core.geodatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the closed local geodatabase engine, which no package offers: it opens no file
 * (Robolectric's 0 handle for every open) and so holds no layers.
 */
@Implements(Geodatabase.class)
public class ShadowGeodatabase {

	@Implementation
	protected int[] nativeGetLayerIds(long geodatabaseHandle) {
		return new int[0];
	}
}
