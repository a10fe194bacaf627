package com.esri.core.analysis;

import com.esri.core.geometry.Point;
import com.esri.core.internal.util.StorageUtil;
import com.esri.core.internal.util.StringUtils;
import com.esri.core.raster.FunctionRasterSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;

/**
 * Viewshed analysis over a surface raster, offered as a raster function through
 * getOutputFunctionRasterSource.
 */
public class Viewshed implements Function {

  static {
    // The native libraries load only on an Android runtime; elsewhere the native methods throw
    // UnsatisfiedLinkError unless loaded by other means.
    if (System.getProperty("java.runtime.name").contains("Android")) {
      System.loadLibrary("RSSupport");
      System.loadLibrary("rs.main");
      System.loadLibrary("render_script_analysis");
    }
  }

  /**
   * 0 means there is no native object. Every method checks this before making a native call.
   */
  private long handle = 0L;

  private final String name = "Viewshed";

  /**
   * Initializes a new instance of the Viewshed class using the surface data supplied.
   * 
   * @param rasterPath The path to the raster.
   * @throws IllegalArgumentException When the path is null or empty
   * @throws FileNotFoundException If the files cannot be found on disk.
   * @throws RuntimeException indicating an error in the library
   */
  public Viewshed(String rasterPath) throws IllegalArgumentException, FileNotFoundException,
      RuntimeException {
    System.out
    .println("The Viewshed class is marked as Beta functionality at the 10.2.4 release. Please send us your feedback on this functionality through the public forums. Please see license information.");
    // The checks run in order: empty path, file existence, then the native create with the cache
    // folder as the output location.
    if (StringUtils.isEmpty(rasterPath)) {
      throw new IllegalArgumentException("The path to the raster data cannot be null or empty string.");
    } else if (!new File(rasterPath).exists()) {
      throw new FileNotFoundException("Could not find file located at: " + rasterPath);
    } else {
      try {
        handle = nativeCreate(rasterPath, StorageUtil.getCacheFolder().getAbsolutePath());
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  @Override
  public String getName() {

    return name;
  }

  /**
   * Gets a FunctionRasterSource containing this function.
   **/
  public FunctionRasterSource getOutputFunctionRasterSource() {
    // Each call builds a new source whose only function is this object.
    FunctionRasterSource output = new FunctionRasterSource();
    LinkedList<Function> functions = new LinkedList<Function>();
    functions.add(this);
    output.setFunctions(functions);
    return output;
  }

  /**
   * Gets the observer point. Units are in the spatial reference of the surface data input to the
   * constructor.
   **/
  public Point getObserver() {
    Point observerPt = null;
    if (handle != 0) {
      double[] xyz = nativeGetObserver(handle);
      // Anything other than exactly three values (x, y, z) yields null.
      if (xyz != null && xyz.length == 3) {
        observerPt = new Point(xyz[0], xyz[1], xyz[2]);
      }
    }
    return observerPt;
  }

  /**
   * Sets the observer location. Null or empty points are ignored.
   * 
   * @param targetPnt The observer point.
   **/
  public void setObserver(Point targetPnt) {
    if ((handle != 0) && (targetPnt != null && !targetPnt.isEmpty())) {
      // Only x and y are sent, so any z on the point is dropped. Height comes from
      // setObserverZOffset.
      nativeSetObserver(handle, targetPnt.getX(), targetPnt.getY());
    }
  }

  /**
   * Gets the z above ground elevation to offset the observer point
   **/
  public double getObserverZOffset() {
    // -1 is returned when there is no native object.
    double zO = -1.0;
    if (handle != 0) {
      zO = nativeGetObserverZOffset(handle);
    }
    return zO;
  }

  /**
   * Sets the z above ground elevation to offset the observer point
   * 
   * @param zo The zo.
   **/
  public void setObserverZOffset(double zo) {
    if (handle != 0) {
      nativeSetObserverZOffset(handle, zo);
    }
  }

  /**
   * @return The id.
   */
  @Override
  public long getId() {

    return handle;
  }

  /**
   * This function should be called to avoid resource leaks.
   */
  @Override
  public void dispose() {
    // Resetting the handle to 0 makes repeat calls, including the one from finalize, do nothing.
    if (handle != 0) {
      nativeClose(handle);
      handle = 0;
    }
  }

  @Override
  protected void finalize() throws Throwable {

    super.finalize();
    dispose();
  }

  native long nativeCreate(String path, String outputPath);

  native double[] nativeGetObserver(long handle);

  native void nativeSetObserver(long handle, double lat, double lng);

  native double nativeGetObserverZOffset(long handle);

  native void nativeSetObserverZOffset(long handle, double zOffset);

  native void nativeSetVisibleColor(long handle, int color);

  native void nativeSetNonVisibleColor(long handle, int color);

  native void nativeSetNoDataColor(long handle, int color);

  native void nativeClose(long handle);
}
