package com.esri.core.internal.util;

import java.io.File;

/**
 * Folders where the runtime keeps its files.
 */
public final class StorageUtil {

	private StorageUtil() {
	}

	/**
	 * The folder for the runtime's temporary output: the platform's temporary folder, which is the
	 * app's cache folder on Android.
	 */
	public static File getCacheFolder() {
		return new File(System.getProperty("java.io.tmpdir"));
	}
}
