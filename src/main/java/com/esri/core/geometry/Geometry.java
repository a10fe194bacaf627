package com.esri.core.geometry;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The base of every geometry: point, envelope, multipoint, polyline and
 * polygon. Coordinates are plain doubles in the units of a spatial reference
 * that the geometry itself does not hold (see {@link MapGeometry}).
 */
public abstract class Geometry implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The geometry types. {@link #value()} is the code that the engine's
	 * natives take for an output type.
	 */
	public enum Type {
		UNKNOWN(0), POINT(1), LINE(2), ENVELOPE(3), MULTIPOINT(4), POLYLINE(5), POLYGON(6);

		private final int value;

		Type(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	public abstract Type getType();

	/**
	 * Returns true for the value of a type that covers an area: a polygon or an
	 * envelope.
	 */
	public static boolean isArea(int typeValue) {
		return typeValue == Type.POLYGON.value() || typeValue == Type.ENVELOPE.value();
	}

	public static boolean isPoint(int typeValue) {
		return typeValue == Type.POINT.value();
	}

	/**
	 * Returns true when the geometry has no coordinates.
	 */
	public abstract boolean isEmpty();

	/**
	 * Sets the given envelope to the bounds of this geometry, or to empty.
	 */
	public abstract void queryEnvelope(Envelope envelope);

	/**
	 * Two geometries are equal when they are of the same class and have the
	 * same coordinates, compared through their shape encoding.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null || other.getClass() != getClass())
			return false;
		return Arrays.equals(toShape(this), toShape((Geometry) other));
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(toShape(this));
	}

	private static byte[] toShape(Geometry geometry) {
		return new OperatorExportToESRIShape().execute(0, geometry).array();
	}
}
