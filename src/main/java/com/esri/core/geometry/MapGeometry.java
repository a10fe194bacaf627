/*
 * Pairs a geometry with the spatial reference of its coordinates, holding both references as
 * given.
 */
package com.esri.core.geometry;

import java.io.Serializable;

/**
 * A geometry together with the spatial reference of its coordinates.
 */
public class MapGeometry implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Geometry geometry;
	private final SpatialReference spatialReference;

	/**
	 * Neither argument is checked, so either may be null.
	 */
	public MapGeometry(Geometry geometry, SpatialReference spatialReference) {
		this.geometry = geometry;
		this.spatialReference = spatialReference;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}
}
