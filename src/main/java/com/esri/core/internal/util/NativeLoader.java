package com.esri.core.internal.util;

/**
 * Loads and starts the native runtime for the platform the code runs on.
 */
public interface NativeLoader {

	void initialize();

	boolean isAndroid();
}
