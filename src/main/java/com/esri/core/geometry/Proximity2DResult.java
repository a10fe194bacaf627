package com.esri.core.geometry;

/**
 * The nearest coordinate or vertex of a geometry to a point: where it is, the
 * index of the vertex and the distance to it.
 */
public class Proximity2DResult {
	final Point coordinate = new Point();
	int vertexIndex;
	double distance;

	public Point getCoordinate() {
		return coordinate;
	}

	public int getVertexIndex() {
		return vertexIndex;
	}

	public double getDistance() {
		return distance;
	}
}
