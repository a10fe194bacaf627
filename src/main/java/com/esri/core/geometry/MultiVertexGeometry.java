/*
 * Stores vertices as interleaved x,y pairs in one growable array. Subclasses fill it through addXY
 * and read it through getX and getY, and queryEnvelope scans it for bounds.
 */
package com.esri.core.geometry;

import java.util.Arrays;

/**
 * The vertex store that MultiPoint and MultiPath share: x and y of each
 * vertex, in order.
 */
abstract class MultiVertexGeometry extends Geometry {
	private static final long serialVersionUID = 1L;

	private double[] xy = new double[16];
	private int pointCount;

	void addXY(double x, double y) {
		// When the array is full its capacity doubles: 16 slots hold 8 vertices, and the ninth
		// vertex grows the array to 32.
		if (2 * pointCount == xy.length)
			xy = Arrays.copyOf(xy, 2 * xy.length);
		xy[2 * pointCount] = x;
		xy[2 * pointCount + 1] = y;
		pointCount++;
	}

	// Takes over the other geometry's vertices.
	void setVertices(MultiVertexGeometry other) {
		// Adopts the other's array and count as they are, without copying the values.
		xy = other.xy;
		pointCount = other.pointCount;
	}

	double getX(int index) {
		return xy[2 * index];
	}

	double getY(int index) {
		return xy[2 * index + 1];
	}

	public Point getPoint(int index) {
		if (index < 0 || index >= pointCount)
			throw new IndexOutOfBoundsException("Point index " + index + " of " + pointCount);
		return new Point(getX(index), getY(index));
	}

	public int getPointCount() {
		return pointCount;
	}

	@Override
	public boolean isEmpty() {
		return pointCount == 0;
	}

	@Override
	public void queryEnvelope(Envelope envelope) {
		envelope.setEmpty();
		for (int i = 0; i < pointCount; i++) {
			double x = getX(i), y = getY(i);
			// The first vertex seeds the box, so a store with no points leaves the envelope empty.
			if (i == 0)
				envelope.setCoords(x, y, x, y);
			else
				envelope.setCoords(Math.min(x, envelope.getXMin()), Math.min(y, envelope.getYMin()),
						Math.max(x, envelope.getXMax()), Math.max(y, envelope.getYMax()));
		}
	}
}
