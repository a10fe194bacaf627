package com.esri.core.map;

/**
 * How the pixels of a raster pyramid level are computed from the level below.
 */
public enum ResamplingProcessType {
	NEAREST_NEIGHBOR(0), BILINEAR(1), CUBIC_CONVOLUTION(2);

	private final int value;

	ResamplingProcessType(int value) {
		this.value = value;
	}

	/** The code the native raster engine takes. */
	public int toInt() {
		return value;
	}
}
