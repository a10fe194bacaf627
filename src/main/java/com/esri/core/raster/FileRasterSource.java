package com.esri.core.raster;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.internal.util.StringUtils;
import com.esri.core.map.PixelType;
import com.esri.core.map.ResamplingProcessType;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A {@link RasterSource} that represents a raster file on the local file system.
 */
public class FileRasterSource extends RasterSource {
	private static final long serialVersionUID = 1L;
	/**
	 * Zero means not opened or already disposed, and every accessor checks it before calling
	 * native code. Being transient, a deserialized instance starts at zero and behaves as
	 * disposed.
	 */
	private transient long nativeHandle = 0;
	/**
	 * Opens the raster source for the specified file.
	 * <p>
	 * @param filename the file path to the raster.
	 */
	public FileRasterSource(String filename) throws IllegalArgumentException, FileNotFoundException, RuntimeException {
		if (StringUtils.isEmpty(filename)) {
			throw new IllegalArgumentException("File path cannot be null or empty string.");
		}
		File file = new File(filename);
		if (!file.exists()) {
			throw new FileNotFoundException("Could not find file located at: " + filename);
		}
		try {
			// The copy-access flag is computed from the file before the native open. If the open
			// throws, the handle stays zero.
			nativeHandle = nativeCreate(filename, LocalGDBUtil.requiresCopyAccess(file));
		}
		catch (Exception e) {
			// Any failure from the native open, checked or not, reaches the caller as a
			// RuntimeException carrying the original as its cause.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns the path of the raster source, or null if it has been disposed.
	 */
	public String getPath() {
		if (nativeHandle != 0) {
			return nativeGetPath(nativeHandle);
		}
		return null;
	}

	/**
	 * Returns the name of the raster source, or null if it has been disposed.
	 */
	public String getName() {
		if (nativeHandle != 0) {
			return nativeGetName(nativeHandle);
		}
		return null;
	}
	
	/**
	 * Returns the number of bands of this source, or -1 if it has been disposed.
	 */
	public int getBandCount() {
		// -1 marks a disposed source, so callers can tell it apart from a real count of zero.
		int bandCount = -1;
		if (nativeHandle != 0) {
			bandCount = nativeGetBandCount(nativeHandle);
		}
		return bandCount;
	}
	
	/**
	 * Returns the band names of this source, or null if it has been disposed.
	 */
	public String[] getBandNames() {
		if (nativeHandle != 0) {
			return nativeGetBandNames(nativeHandle);
		}
		return null;
	}

	/**
	 * Gets the format of this raster source.
	 */
	public String getFormat() {
		if (nativeHandle != 0) {
			return nativeGetFormat(nativeHandle);
		}
		return null;
	}
	
	/**
	 * Gets the compression type of this raster source. If this returns NULL, the raster
	 * has no compression.
	 */
	public String getCompression() {
		if (nativeHandle != 0) {
			String compression = nativeGetCompressionType(nativeHandle);
			if (compression != null) {
				return compression;
			}
		}
		return null;
	}
	
	
	/**
	 * Returns the pixel type of this raster dataset
	 */
	public PixelType getPixelType() {
		if (nativeHandle != 0) {
			return PixelType.fromValue(nativeGetPixelType(nativeHandle));
		}
		return null;
	}
	
	/**
	 * Builds a pyramid for this raster source.
	 * @param maxlevel Maximum level the tool will attempt to build pyramids up to
	 * @param needSkipFirstLevel Whether to skip the first pyramid level
	 * @param resamplingProcessType Resampling method
	 * @param compressionType Compression type
	 */
	public void buildPyramid(int maxlevel, boolean needSkipFirstLevel, ResamplingProcessType resamplingProcessType, String compressionType) {
		if (nativeHandle != 0) {
			// resamplingProcessType is dereferenced, so it must not be null while the source is
			// open.
			nativeBuildPyramid(nativeHandle, maxlevel, needSkipFirstLevel, resamplingProcessType.toInt(), compressionType);
		}
	}
	
	/**
	 * Calculates the statistics of this raster source.
	 * @param skipFactorX Number of pixels to skip on X-axis among sampled pixels.
	 * @param skipFactorY Number of pixels to skip on Y-axis among sampled pixels.
	 * @param ignoreValues Values to discard (e.g. noDataValues) in the statistics calculation.
	 * @return true if the operation succeeded. Otherwise returns false.
	 */
	public boolean computeStatistics(int skipFactorX, int skipFactorY, double[] ignoreValues) {
		if (nativeHandle != 0) {
			return nativeComputeStatistics(nativeHandle, skipFactorX, skipFactorY, ignoreValues);
		}
		return false;
	}

	/**
	 * Deletes the statistics of this raster source. 
	 * @return true if the operation succeeded. Otherwise returns false.
	 */
	public boolean deleteStatistics() {
		if (nativeHandle != 0) {
			return nativeDeleteStatistics(nativeHandle);
		}
		return false;
	}

	/**
	 * Returns the raster extent
	 */
	public Envelope getExtent() {
		if (nativeHandle != 0) {
			double[] rectBuffer = nativeGetExtent(nativeHandle);
			// The extent is used only when exactly four values come back, passed to Envelope in
			// the order returned. Anything else yields null.
			if (rectBuffer != null && rectBuffer.length == 4) {
				return new Envelope(rectBuffer[0], rectBuffer[1], rectBuffer[2], rectBuffer[3]);
			}
		}
		return null;
	}

	/**
	 * Returns the raster height in pixels, or -1 if it has been disposed.
	 */
	public int getHeight() {
		int rasterHeight = -1;
		if (nativeHandle != 0) {
			rasterHeight = nativeGetHeight(nativeHandle);
		}
		return rasterHeight;
	}

	/**
	 * Returns the raster width in pixels, or -1 if it has been disposed.
	 */
	public int getWidth() {
		int rasterWidth = -1;
		if (nativeHandle != 0) {
			rasterWidth = nativeGetWidth(nativeHandle);
		}
		return rasterWidth;
	}
	
	/**
	 * Disposes the raster source, releasing all underlying native resources.
	 */
	@Override
	public void dispose() {
		if (nativeHandle != 0){
			nativeClose(nativeHandle);
			// Resetting to zero makes a second dispose, including the one from finalize, do
			// nothing. Later getters then return null, -1 or false instead of using a closed
			// handle.
			nativeHandle = 0;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		dispose();
	}
	
	/**
	 * Projects the raster to the spatial reference.
	 * @param spatialReference the target spatial reference
	 */
	public void project(SpatialReference spatialReference) {
		// A null spatial reference is ignored. Both the WKID and the WKT text are passed on.
		if (nativeHandle != 0 && spatialReference != null) {
			nativeProjectSR(nativeHandle, spatialReference.getID(), spatialReference.getText());
		}
	}
	
	/**
	 * Returns the handle of the native entity.
	 * 
	 */
	@Override
	public long getId() {
		// Returns zero once the source is disposed.
		return nativeHandle;
	}

	native long nativeCreate(String filename, boolean forceCopyAccess);
	native String nativeGetPath(long raster);
	native String nativeGetName(long raster);
	native double[] nativeGetExtent(long raster);
	native int nativeGetHeight(long raster);
	native int nativeGetWidth(long raster);
	native int nativeGetBandCount(long raster);
	native String[] nativeGetBandNames(long raster);
	native String nativeGetFormat(long raster);
	native String nativeGetCompressionType(long raster);
	native int nativeGetPixelType(long raster);
	
	native void nativeBuildPyramid(long raster, int maxlevel, boolean needSkipFirstLevel, int resamplingProcessType, String compressionType);
	native boolean nativeComputeStatistics(long raster, int skipFactorX, int skipFactorY, double[] ignoreValues);
	native boolean nativeDeleteStatistics(long raster);
	native void nativeProjectSR(long raster, int wkid, String wkt);

	native void nativeClose(long handle);
}
