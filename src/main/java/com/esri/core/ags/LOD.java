/*
 * Immutable value for one level of detail of a tile cache. Equality and hashing compare level,
 * resolution and scale exactly, so two instances built from the same numbers are equal.
 */
package com.esri.core.ags;

import java.io.Serializable;

/**
 * A level of detail of a tile cache: its level, and the scale and resolution of its tiles.
 */
public class LOD implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int level;
	private final double resolution;
	private final double scale;

	public LOD(int level, double resolution, double scale) {
		this.level = level;
		this.resolution = resolution;
		this.scale = scale;
	}

	public int getLevel() {
		return level;
	}

	public double getResolution() {
		return resolution;
	}

	public double getScale() {
		return scale;
	}

	@Override
	public int hashCode() {
		return level * 31 + Double.valueOf(resolution).hashCode() * 17 + Double.valueOf(scale).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LOD))
			return false;
		LOD other = (LOD) obj;
		// Double.compare matches the Double.hashCode used above: NaN equals NaN, and 0.0 differs
		// from -0.0.
		return level == other.level && Double.compare(resolution, other.resolution) == 0
				&& Double.compare(scale, other.scale) == 0;
	}

	@Override
	public String toString() {
		return "LOD [level=" + level + ", resolution=" + resolution + ", scale=" + scale + "]";
	}
}
