package com.esri.core.analysis;

import com.esri.core.geometry.Point;
import com.esri.core.internal.util.DirectoryUtils;
import com.esri.core.internal.util.StringUtils;
import com.esri.core.raster.FunctionRasterSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;

/**
 * Performs visibility analysis (viewshed). This determines which locations on a
 * surface can see any part of the observer.
 */
public class Viewshed implements Function
{
	/**
	 * Zero means there is no native object. Every accessor tests this value, and dispose() resets
	 * it.
	 */
	private long handle = 0;

	private final String name = "Viewshed";

	static
	{
		// The native libraries load only on a runtime whose name contains "Android".
		if (java.lang.System.getProperty("java.runtime.name").contains(
				"Android"))
		{
			System.loadLibrary("RSSupport");
			System.loadLibrary("rs.main");
			System.loadLibrary("render_script_analysis");
		}
	}

	/**
	 * Creates a Viewshed object using a file path to a raster data.
	 * 
	 * @param rasterPath
	 *            a string indicating the path to a raster data on file system
	 * @throws IllegalArgumentException
	 * @throws FileNotFoundException
	 * @throws RuntimeException
	 */
	public Viewshed(String rasterPath) throws IllegalArgumentException,
			FileNotFoundException, RuntimeException
	{		
		// This notice prints on every construction, before the argument checks.
		System.out.println("The Viewshed class is available as Beta functionality since the 10.2.4 release. Please send us your feedback on this functionality through the public forums. Please see license information.");
		
		if (StringUtils.isNullOrEmpty(rasterPath)) throw new IllegalArgumentException("The path to the raster data cannot be null or empty string.");

		File file = new File(rasterPath);

		if (file.exists() == false) throw new FileNotFoundException("Could not find file located at: " + rasterPath);

		try
		{
			// The native side receives the raster path and the absolute cache directory path. Any
			// failure is rethrown unchecked.
			handle = nativeCreate(rasterPath, DirectoryUtils.getCacheDirectory().getAbsolutePath());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	/**
	 * Gets the {@link FunctionRasterSource } object containing the visibility
	 * analysis.
	 * 
	 * @return a FunctionRasterSource object containing this function
	 */
	public FunctionRasterSource getOutputFunctionRasterSource()
	{
		// Each call returns a new source whose function list holds only this viewshed.
		FunctionRasterSource result = new FunctionRasterSource();
		LinkedList<Function> functions = new LinkedList<Function>();
		functions.add(this);
		result.setFunctions(functions);
		return result;
	}

	/**
	 * Returns a {@link Point } that represents the location of the observation
	 * point.
	 * 
	 * @return the location of the observer set for the instance
	 */
	public Point getObserver()
	{
		if (handle != 0)
		{
			double[] coordinates = nativeGetObserver(handle);
			if (coordinates != null)
			{
				if (coordinates.length == 3)
				{
					return new Point(coordinates[0], coordinates[1], coordinates[2]);
				}
			}
		}
		return null;
	}

	/**
	 * Sets the location of the observation point.
	 * 
	 * @param newObserver
	 *            a {@link Point } specifying a location of a viewpoint
	 */
	public void setObserver(Point newObserver)
	{
		// The point's z is ignored, and null or empty points are dropped without notice.
		if (handle != 0 && newObserver != null && !newObserver.isEmpty()) nativeSetObserver(handle, newObserver.getX(), newObserver.getY());
	}

	/**
	 * Gets the offset of the observer from the raster surface model.
	 * 
	 * @return the offset of the observer from the raster surface model (units
	 *         of the raster's coordinate system), or -1 if the object has been
	 *         disposed
	 */
	public double getObserverZOffset()
	{
		if (handle != 0) return nativeGetObserverZOffset(handle);
		// A real offset of -1 is indistinguishable from the disposed case; check getId() for 0.
		return -1;
	}

	/**
	 * Sets the observer's offset over from the base surface model.
	 * 
	 * @param newObserverZOffset
	 *            is a value added to the height of the base surface (units of
	 *            the raster's coordinate system)
	 */
	public void setObserverZOffset(double newObserverZOffset)
	{
		if (handle != 0) nativeSetObserverZOffset(handle, newObserverZOffset);
	}

	@Override
	public long getId()
	{
		return handle;
	}

	/**
	 * Disposes the resources used by the object.
	 */
	@Override
	public void dispose()
	{
		if (handle != 0)
		{
			nativeClose(handle);
			// Zeroing after close keeps the finalizer from closing the same handle again.
			handle = 0;
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		// This frees the native resource if dispose() was never called.
		dispose();
	}

	native long nativeCreate(String rasterPath, String cachePath);

	native double[] nativeGetObserver(long handle);

	native void nativeSetObserver(long handle, double observerX, double observerY);

	native double nativeGetObserverZOffset(long handle);

	native void nativeSetObserverZOffset(long handle, double newObserverZOffset);

	native void nativeSetVisibleColor(long handle, int visibleColor);

	native void nativeSetNonVisibleColor(long handle, int nonVisibleColor);

	native void nativeSetNoDataColor(long handle, int noDataColor);

	native void nativeClose(long handle);
}
