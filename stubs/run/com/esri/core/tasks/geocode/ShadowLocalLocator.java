package com.esri.core.tasks.geocode;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native local locator, an engine that no package offers: it creates no
 * locator. A path with no file fails as the engine reports a missing file, and any other as a
 * locator that could not be created.
 */
@Implements(LocalLocator.class)
public class ShadowLocalLocator {

	@Implementation
	protected long createNativeLocator(String filePath, boolean isSet, boolean cacheRelations,
			boolean excludeRedundant, boolean preloadDictionary, long memoryLimit) {
		throw new GeocodeException(filePath == null || !new File(filePath).isFile()
				? Reason.FILE_NOT_FOUND : Reason.GEOCODER_CREATION);
	}
}
