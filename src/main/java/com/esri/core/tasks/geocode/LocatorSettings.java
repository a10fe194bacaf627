package com.esri.core.tasks.geocode;

/**
 * How a local locator is created: whether it caches and prunes relations,
 * whether it loads its dictionaries up front, and how much memory it may use.
 * The defaults are those of a locator created without settings.
 */
public class LocatorSettings {

	private boolean cacheRelations = false;

	private boolean excludeRedundantRelations = true;

	private boolean preloadDictionaries = false;

	private long memoryLimit = 200;

	public boolean getCacheRelations() {
		return cacheRelations;
	}

	public void setCacheRelations(boolean cacheRelations) {
		this.cacheRelations = cacheRelations;
	}

	public boolean getExcludeRedundantRelations() {
		return excludeRedundantRelations;
	}

	public void setExcludeRedundantRelations(boolean excludeRedundantRelations) {
		this.excludeRedundantRelations = excludeRedundantRelations;
	}

	public boolean getPreloadDictionaries() {
		return preloadDictionaries;
	}

	public void setPreloadDictionaries(boolean preloadDictionaries) {
		this.preloadDictionaries = preloadDictionaries;
	}

	public long getMemoryLimit() {
		return memoryLimit;
	}

	public void setMemoryLimit(long memoryLimit) {
		this.memoryLimit = memoryLimit;
	}
}
