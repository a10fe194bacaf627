package com.esri.core.geometry;

/**
 * An axis-aligned rectangle given by its minimum and maximum x and y. An
 * envelope with a NaN bound is empty.
 */
public class Envelope extends Geometry {
	private static final long serialVersionUID = 1L;

	private double xmin = Double.NaN;
	private double ymin = Double.NaN;
	private double xmax = Double.NaN;
	private double ymax = Double.NaN;

	public Envelope() {
	}

	/**
	 * The bounds are kept as given; {@link #normalize()} orders them.
	 */
	public Envelope(double xmin, double ymin, double xmax, double ymax) {
		setCoords(xmin, ymin, xmax, ymax);
	}

	public Envelope(Point center, double width, double height) {
		setCoords(center.getX() - width / 2, center.getY() - height / 2, center.getX() + width / 2,
				center.getY() + height / 2);
	}

	public void setCoords(double xmin, double ymin, double xmax, double ymax) {
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	void setEmpty() {
		setCoords(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
	}

	public double getXMin() {
		return xmin;
	}

	public double getYMin() {
		return ymin;
	}

	public double getXMax() {
		return xmax;
	}

	public double getYMax() {
		return ymax;
	}

	public void setXMin(double xmin) {
		this.xmin = xmin;
	}

	public void setYMin(double ymin) {
		this.ymin = ymin;
	}

	public void setXMax(double xmax) {
		this.xmax = xmax;
	}

	public void setYMax(double ymax) {
		this.ymax = ymax;
	}

	public double getWidth() {
		return xmax - xmin;
	}

	public double getHeight() {
		return ymax - ymin;
	}

	public double getCenterX() {
		return (xmin + xmax) / 2;
	}

	public double getCenterY() {
		return (ymin + ymax) / 2;
	}

	public Point getCenter() {
		return new Point(getCenterX(), getCenterY());
	}

	public Point getLowerLeft() {
		return new Point(xmin, ymin);
	}

	public Point getLowerRight() {
		return new Point(xmax, ymin);
	}

	public Point getUpperLeft() {
		return new Point(xmin, ymax);
	}

	public Point getUpperRight() {
		return new Point(xmax, ymax);
	}

	/**
	 * Swaps the bounds where a minimum is larger than its maximum.
	 */
	public void normalize() {
		if (xmin > xmax) {
			double x = xmin;
			xmin = xmax;
			xmax = x;
		}
		if (ymin > ymax) {
			double y = ymin;
			ymin = ymax;
			ymax = y;
		}
	}

	/**
	 * Moves the sides out by dx and dy (in by negative values).
	 */
	public void inflate(double dx, double dy) {
		setCoords(xmin - dx, ymin - dy, xmax + dx, ymax + dy);
	}

	public void offset(double dx, double dy) {
		setCoords(xmin + dx, ymin + dy, xmax + dx, ymax + dy);
	}

	/**
	 * Returns true when the other envelope lies wholly inside this one.
	 */
	public boolean contains(Envelope other) {
		if (isEmpty() || other.isEmpty())
			return false;
		return other.xmin >= xmin && other.xmax <= xmax && other.ymin >= ymin && other.ymax <= ymax;
	}

	/**
	 * Sets this envelope to its overlap with the other one. Returns false, and
	 * leaves this envelope empty, when they don't overlap.
	 */
	public boolean intersect(Envelope other) {
		if (isEmpty() || other.isEmpty() || other.xmin > xmax || other.xmax < xmin || other.ymin > ymax
				|| other.ymax < ymin) {
			setEmpty();
			return false;
		}
		setCoords(Math.max(xmin, other.xmin), Math.max(ymin, other.ymin), Math.min(xmax, other.xmax),
				Math.min(ymax, other.ymax));
		return true;
	}

	@Override
	public Type getType() {
		return Type.ENVELOPE;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(xmin) || Double.isNaN(ymin) || Double.isNaN(xmax) || Double.isNaN(ymax);
	}

	@Override
	public void queryEnvelope(Envelope envelope) {
		envelope.setCoords(xmin, ymin, xmax, ymax);
	}

	public Geometry copy() {
		return new Envelope(xmin, ymin, xmax, ymax);
	}
}
