package com.esri.core.renderer;

/**
 * Renders the pixels of a raster layer. The layer hands the JSON to the native raster renderer.
 */
public interface RasterRenderer {

	String toJson() throws Exception;
}
