package com.esri.core.geometry;

/**
 * A point: x, y and an optional z. A point whose x or y is NaN is empty.
 */
public class Point extends Geometry {
	private static final long serialVersionUID = 1L;

	// Package-private so that the engine fills Proximity2DResult.coordinate in place.
	double x = Double.NaN;
	double y = Double.NaN;
	double z = Double.NaN;

	Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public Point(double x, double y, double z) {
		this(x, y);
		this.z = z;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	@Override
	public Type getType() {
		return Type.POINT;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(x) || Double.isNaN(y);
	}

	@Override
	public void queryEnvelope(Envelope envelope) {
		envelope.setCoords(x, y, x, y);
	}

	public Geometry copy() {
		return new Point(x, y, z);
	}
}
