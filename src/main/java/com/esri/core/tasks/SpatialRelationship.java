package com.esri.core.tasks;

/**
 * The spatial relationship a query applies between its geometry and the features it looks for.
 * toString gives the name the map services take.
 */
public enum SpatialRelationship {
	INTERSECTS("esriSpatialRelIntersects"),
	CONTAINS("esriSpatialRelContains"),
	CROSSES("esriSpatialRelCrosses"),
	ENVELOPE_INTERSECTS("esriSpatialRelEnvelopeIntersects"),
	INDEX_INTERSECTS("esriSpatialRelIndexIntersects"),
	OVERLAPS("esriSpatialRelOverlaps"),
	TOUCHES("esriSpatialRelTouches"),
	WITHIN("esriSpatialRelWithin");

	private final String value;

	SpatialRelationship(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
