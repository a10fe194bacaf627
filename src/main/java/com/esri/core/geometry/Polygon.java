package com.esri.core.geometry;

/**
 * An area bounded by rings: outer rings clockwise, holes counterclockwise.
 */
public class Polygon extends MultiPath {
	private static final long serialVersionUID = 1L;

	@Override
	public Type getType() {
		return Type.POLYGON;
	}
}
