package com.esri.core.internal.util;

import java.io.File;

/**
 * Queries of the local data engine (geodatabase, shapefile and GeoPackage tables), and the way a
 * local raster file is opened.
 */
public final class LocalGDBUtil {

	private LocalGDBUtil() {
	}

	/**
	 * Whether the engine must work on a copy of the file: it writes statistics and pyramids
	 * beside a raster, which it can't where the file or its folder is read-only.
	 */
	public static boolean requiresCopyAccess(File file) {
		File folder = file.getAbsoluteFile().getParentFile();
		return !file.canWrite() || folder == null || !folder.canWrite();
	}

	/** The ids of the features of a geodatabase layer that match the query JSON. */
	public static native long[] nativeQueryIds(long gdbHandle, int layerId, String queryJson);

	/** The ids of the features of the table at an index (shapefile, GeoPackage) that match. */
	public static native long[] nativeQueryIdsTableIdx(long gdbHandle, int tableIndex, String queryJson);

	/** The statistics of a geodatabase layer that the query asks for, as a feature set JSON. */
	public static native String nativeQueryAggregate(long gdbHandle, int layerId, String queryJson);

	/** The statistics of the table at an index, as a feature set JSON. */
	public static native String nativeQueryAggregateTableIdx(long gdbHandle, int tableIndex, String queryJson);

	/** The ids of the related features of each feature that the related query names, as JSON. */
	public static native String nativeRelatedQueryIds(long gdbHandle, int layerId, String relatedQueryJson);
}
