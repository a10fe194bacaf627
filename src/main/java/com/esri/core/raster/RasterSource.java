package com.esri.core.raster;

import java.io.Serializable;

/**
 * A source of raster data that a RasterLayer displays, backed by a native object.
 */
public abstract class RasterSource implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Returns the handle of the native object, or 0 when there is none.
	 */
	public abstract long getId();

	/**
	 * Releases the native object.
	 */
	public abstract void dispose();
}
