/*
 * Static wrappers that forward raster layer operations to native code, keyed by the long handle
 * from createLayer. Most methods skip the native call when the handle is 0: setters then do
 * nothing, getters return Float.NaN and bindFileSource returns false.
 */
package com.esri.core.internal.map;

import com.esri.core.renderer.RasterRenderer;

public class RasterLayerInternal {

	public static long createLayer(Object tag) {
		return nativeCreateLayer(tag);
	}

	public static boolean bindFileSource(long handle, long fileSourceHandle) {

		if (handle == 0 || fileSourceHandle == 0)
			return false;

		return nativeBindFileSource(handle, fileSourceHandle);
	}

	/**
	 * A null renderer is ignored; any exception from toJson or the native call is rethrown
	 * unchecked, so callers need no throws clause.
	 */
	public static void setRenderer(long handle, RasterRenderer rasterRenderer) {
		if (rasterRenderer == null)
			return;

		try {
			nativeSetRenderer(handle, rasterRenderer.toJson());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * NaN marks a missing layer; test it with Float.isNaN, since NaN never compares equal to
	 * itself.
	 */
	public static float getBrightness(long handle) {
		if(handle != 0)
			return nativeGetBrightness(handle);
		
		return Float.NaN;
	}

	public static void setBrightness(long handle, float brightness) {
		if(handle != 0)
			nativeSetBrightness(handle, brightness);
	}

	public static float getContrast(long handle) {
	if(handle != 0)
		return nativeGetContrast(handle);
		
	return Float.NaN;
	}

	public static void setContrast(long handle, float contrast) {
		if(handle != 0)
			nativeSetContrast(handle, contrast);
	}

	public static float getGamma(long handle) {
		if(handle != 0)
			return nativeGetGamma(handle);
			
		return Float.NaN;
	}

	public static void setGamma(long handle, float gamma) {
		if(handle != 0)
			nativeSetGamma(handle, gamma);
	}
	
	public static int getSpatialReference(long handle){
		return nativeGetSpatialReference(handle);
	}

	private static native long nativeCreateLayer(Object tag);

	private static native int nativeGetSpatialReference(long handle);

	private static native boolean nativeBindFileSource(long handle,
			long fileSourceHandle);

	private static native void nativeSetRenderer(long handle,
			String rasterRendererJson);

	private static native void nativeSetBrightness(long handle, float brightness);

	private static native float nativeGetBrightness(long handle);

	private static native void nativeSetContrast(long handle, float contrast);

	private static native float nativeGetContrast(long handle);

	private static native void nativeSetGamma(long handle, float gamma);

	private static native float nativeGetGamma(long handle);
}
