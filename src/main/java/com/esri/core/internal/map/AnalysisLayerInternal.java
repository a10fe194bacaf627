/*
 * Static wrappers around native analysis-layer calls, where createLayer supplies the handle the
 * other two take. A handle of 0 counts as no native object, so both checks return false without
 * calling native code.
 */
package com.esri.core.internal.map;

public class AnalysisLayerInternal {
	
	public static long createLayer() {
		return nativeCreateLayer();
	}
	
	public static boolean setAnalysisFunction(long handle, long functionHandle) {		
		if (handle == 0 || functionHandle == 0)
			return false;
		
		return nativeSetAnalysisFunction(handle, functionHandle);
	}
	
	public static boolean checkSpatialReference(long handle, int SpatialReferenceKey) {
		if (handle == 0)
			return false;
		
		return nativeCheckSpatialReference(handle, SpatialReferenceKey);
	}

	private static native long nativeCreateLayer();
	private static native boolean nativeSetAnalysisFunction(long handle, long functionHandle);
	private static native boolean nativeCheckSpatialReference(long handle, int SpatialReferenceKey);
}
