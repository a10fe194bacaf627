package com.esri.core.analysis;

import com.esri.android.map.Layer;
import com.esri.core.geometry.Point;
import com.esri.core.internal.util.DirectoryUtils;
import com.esri.core.internal.util.StringUtils;
import com.esri.core.renderer.UniqueValueRenderer;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Performs a line of sight analysis on raster surface data between an observer
 * and a target point.
 * <p>
 * <font face="verdana">Performing a line of sight analysis requires an
 * observation point, a target point and an elevation surface (typically,
 * digital elevation model (DEM) data).</font>
 * </p>
 */
public class LineOfSight implements Function
{
	/**
	 * Zero means there is no native object, either because creation never assigned one or because
	 * dispose() has run. Every accessor tests this value, so after disposal the getters return
	 * null or -1 and the setters do nothing.
	 */
	private long handle = 0;

	private final String name = "Line of Sight";

	static
	{
		// The native libraries are loaded only when the runtime name contains "Android". They load
		// in this order once per class, before any native method below can be called.
		if (java.lang.System.getProperty("java.runtime.name").contains(
				"Android"))
		{
			System.loadLibrary("RSSupport");
			System.loadLibrary("rs.main");
			System.loadLibrary("render_script_analysis");
		}
	}

	/**
	 * Creates a LineOfSight object using a file path to a raster data.
	 * 
	 * @param rasterPath
	 *            a string indicating the path to a raster data on file system
	 * @throws IllegalArgumentException
	 * @throws FileNotFoundException
	 * @throws RuntimeException
	 */
	public LineOfSight(String rasterPath) throws IllegalArgumentException,
			FileNotFoundException, RuntimeException
	{		
		// This notice prints on every construction, even when the argument checks below then
		// throw.
		System.out.println("The LineOfSight class is available as Beta functionality since the 10.2.4 release. Please send us your feedback on this functionality through the public forums. Please see license information.");
		
		// Null and empty paths are rejected before the file system is touched.
		if (StringUtils.isNullOrEmpty(rasterPath)) throw new IllegalArgumentException("The path to the raster data cannot be null or empty string.");
		File file = new File(rasterPath);

		// Only existence is checked, so a directory path also passes here.
		if (file.exists() == false) throw new FileNotFoundException("Could not find file located at: " + rasterPath);

		try
		{
			// The native side also gets the absolute cache directory path. If this call throws,
			// the exception is wrapped unchecked and the object is never built.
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
		return name;
	}

	/**
	 * Returns the native handle identifying the function, or 0 once disposed.
	 */
	@Override
	public long getId()
	{
		return handle;
	}

	/**
	 * Returns a {@link Point } that represents the location of the observation
	 * point.
	 * 
	 * @return the location of the observer set for the instance
	 */
	public Point getObserver()
	{
		// Null is returned when disposed, when the native side returns null, or when the array is
		// not exactly x, y and z.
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
	 * Sets the location of the observation point. This method takes a
	 * {@link Point } as an argument.
	 * 
	 * @param newObserver
	 *            a {@link Point } where you want to place the observer
	 */
	public void setObserver(Point newObserver)
	{
		// Only x and y are sent, so the point's z is ignored and height comes from the z offset
		// alone. Null or empty points are dropped without notice.
		if (handle != 0 && newObserver != null && !newObserver.isEmpty()) nativeSetObserver(handle, newObserver.getX(), newObserver.getY());
	}

	/**
	 * Gets the observer's z-value offset from the raster surface model.
	 * 
	 * @return the observer's z-value offset from the raster surface, or -1 if
	 *         the object has been disposed
	 */
	public double getObserverZOffset()
	{
		if (handle != 0) return nativeGetObserverZOffset(handle);
		// A real offset of -1 looks the same as the disposed result. Check getId() for 0 to tell
		// them apart.
		return -1;
	}

	/**
	 * Sets the observer's z-value offset over the raster surface model.
	 * 
	 * @param newObserverZOffset
	 *            is the height offset from the surface to be applied to the
	 *            observation point. Units are that of the raster's spatial
	 *            reference.
	 */
	public void setObserverZOffset(double newObserverZOffset)
	{
		// This does nothing after dispose().
		if (handle != 0) nativeSetObserverZOffset(handle, newObserverZOffset);
	}

	/**
	 * Gets the target point for a line of sight analysis.
	 * 
	 * @return a {@link Point } that represents the point target to be used in
	 *         the line of sight
	 */
	public Point getTarget()
	{
		if (handle != 0)
		{
			double[] coordinates = nativeGetTarget(handle);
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
	 * Sets the location of the target point.
	 * 
	 * @param newTarget
	 *            a {@link Point } that represents the target location
	 */
	public void setTarget(Point newTarget)
	{
		// As with the observer, only x and y reach the native side. Null or empty targets are
		// ignored.
		if (handle != 0 && newTarget != null && !newTarget.isEmpty()) nativeSetTarget(handle, newTarget.getX(), newTarget.getY());
	}

	/**
	 * Gets the target's height offset from the surface.
	 * 
	 * @return the target's height value offset from the surface, or -1 if the
	 *         object has been disposed
	 */
	public double getTargetZOffset()
	{
		if (handle != 0) return nativeGetTargetZOffset(handle);
		// The -1 here has the same ambiguity as getObserverZOffset().
		return -1;
	}

	/**
	 * Sets the target's z-value offset over the raster surface model.
	 * 
	 * @param newTargetZOffset
	 *            is the height in units of the raster spatial reference from
	 *            the surface to the target point
	 */
	public void setTargetZOffset(double newTargetZOffset)
	{
		if (handle != 0) nativeSetTargetZOffset(handle, newTargetZOffset);
	}

	/**
	 * Sets the renderers for the sight points and the sight lines. A renderer
	 * is only used if it has unique value infos and its first field is
	 * "visibility"; otherwise it is passed on as null.
	 * 
	 * @param sightPointsRenderer
	 *            is an unique renderer for the sight points object
	 * @param sightLinesRenderer
	 *            is an unique renderer for the sight lines object
	 */
	public void setSightRenderers(UniqueValueRenderer sightPointsRenderer, UniqueValueRenderer sightLinesRenderer)
	{
		try
		{
			if (handle != 0)
			{
				// A renderer that fails isVisibilityRenderer is sent as null rather than rejected.
				String pointsJson = null;
				String linesJson = null;

				if (isVisibilityRenderer(sightPointsRenderer)) pointsJson = sightPointsRenderer.toJson();

				if (isVisibilityRenderer(sightLinesRenderer)) linesJson = sightLinesRenderer.toJson();

				nativeSetSightRenderers(handle, pointsJson, linesJson);
			}
		}
		catch (Exception e)
		{
			// Failures from toJson() or the native call come out as unchecked exceptions.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The checks run in order, so a null renderer is never dereferenced.
	 */
	private boolean isVisibilityRenderer(UniqueValueRenderer renderer)
	{
		if (renderer == null) return false;
		if (renderer.getUniqueValueInfos() == null) return false;
		if (renderer.getUniqueValueInfos().size() <= 0) return false;
		// The match is exact and case-sensitive. Comparing from the literal side keeps a null
		// field from throwing.
		if ("visibility".equals(renderer.getField1()) == false) return false;
		return true;
	}

	/**
	 * Gets a {@link Layer } object that renders an image using the function.
	 * 
	 * @return a Layer object containing the function
	 */
	public Layer getOutputLayer()
	{
		// Each call builds a new layer bound to this instance.
		return new SightOutputLayer(this);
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
			// Clearing the handle after closing makes a second dispose(), such as the one from
			// finalize(), a no-op.
			handle = 0;
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		// An object that is never disposed explicitly frees its native resource here when
		// collected.
		dispose();
	}

	native long nativeCreate(String rasterPath, String cachePath);

	native double[] nativeGetObserver(long handle);

	native void nativeSetObserver(long handle, double observerX, double observerY);

	native double nativeGetObserverZOffset(long handle);

	native void nativeSetObserverZOffset(long handle, double newObserverZOffset);

	native double[] nativeGetTarget(long handle);

	native void nativeSetTarget(long handle, double targetX, double targetY);

	native double nativeGetTargetZOffset(long handle);

	native void nativeSetTargetZOffset(long handle, double newTargetZOffset);

	native void nativeSetSightRenderers(long handle, String pointsRenderer, String linesRenderer);

	native void nativeClose(long handle);
}
