package com.esri.core.geometry;

/**
 * An ordered collection of points.
 */
public class MultiPoint extends MultiVertexGeometry {
	private static final long serialVersionUID = 1L;

	@Override
	public Type getType() {
		return Type.MULTIPOINT;
	}
}
