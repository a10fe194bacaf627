package com.esri.core.analysis;

import com.esri.android.map.Layer;
import com.esri.core.geometry.Point;
import com.esri.core.internal.util.StorageUtil;
import com.esri.core.internal.util.StringUtils;
import com.esri.core.renderer.UniqueValueRenderer;

import java.io.File;
import java.io.FileNotFoundException;

public class LineOfSight implements Function {

  static {
    // The native libraries load only when the runtime name contains "Android". On any other
    // runtime the native methods throw UnsatisfiedLinkError unless the libraries were loaded some
    // other way.
    if (System.getProperty("java.runtime.name").contains("Android")) {
      System.loadLibrary("RSSupport");
      System.loadLibrary("rs.main");
      System.loadLibrary("render_script_analysis");
    }
  }

  /**
   * 0 means there is no native object, either because nativeCreate returned 0 or because dispose
   * ran. Every method checks this before making a native call.
   */
  private long handle = 0L;

  private final String name = "Line of Sight";

  /**
   * Initializes a new instance of the LineOfSight class using the surface data supplied.
   * 
   * @param rasterPath The full path to the surface raster. This cannot be null or empty.
   * @throws IllegalArgumentException When the path is null or empty
   * @throws FileNotFoundException If the files cannot be found on disk.
   * @throws RuntimeException indicating an error in the library
   * @see #setSightRenderers(UniqueValueRenderer, UniqueValueRenderer)
   **/
  public LineOfSight(String rasterPath) throws IllegalArgumentException, FileNotFoundException,
      RuntimeException {
    System.out
    .println("The LineOfSight class is marked as Beta functionality at the 10.2.4 release. Please send us your feedback on this functionality through the public forums. Please see license information.");
    // The checks run cheapest first: empty path, then file existence, and only then the native
    // create, which gets the cache folder as its output location.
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

  @Override
  public long getId() {

    return handle;
  }

  /**
   * Gets the observer point. Units are in the spatial reference of the surface data input to the
   * constructor.
   **/
  public Point getObserver() {
    Point observerPnt = null;
    if (handle != 0L) {
      double[] xyz = nativeGetObserver(handle);
      // Anything other than exactly three values (x, y, z) counts as no observer, and null is
      // returned.
      if (xyz != null && xyz.length == 3) {
        observerPnt = new Point(xyz[0], xyz[1], xyz[2]);
      }
    }
    return observerPnt;
  }

  /**
   * Sets the observer location. Null or empty points are ignored.
   * 
   * @param obs Observer point.
   **/
  public void setObserver(Point obs) {
    if ((handle != 0) && (obs != null && !obs.isEmpty())) {
      // Only x and y are sent, so any z on the point is dropped. Height above ground comes from
      // setObserverZOffset.
      nativeSetObserver(handle, obs.getX(), obs.getY());
    }
  }

  /**
   * Gets the z above ground elevation to offset the observer point.
   **/
  public double getObserverZOffset() {
    // -1 is returned when there is no native object.
    double zo = -1.0;
    if (handle != 0L) {
      zo = nativeGetObserverZOffset(handle);
    }
    return zo;
  }

  /**
   * Sets the z above ground elevation to offset the observer point.
   * 
   * @param zo The ZOffset.
   **/
  public void setObserverZOffset(double zo) {
    if (handle != 0L) {
      nativeSetObserverZOffset(handle, zo);
    }
  }

  /**
   * Gets the target point Units are in the spatial reference of the surface data input to the
   * constructor.
   **/
  public Point getTarget() {
    Point targetPnt = null;
    if (handle != 0L) {
      double[] xyz = nativeGetTarget(handle);
      // As with the observer, fewer or more than three values yields null.
      if (xyz != null && xyz.length == 3) {
        targetPnt = new Point(xyz[0], xyz[1], xyz[2]);
      }
    }
    return targetPnt;
  }

  /**
   * Sets the target location. Null or empty points are ignored.
   * 
   * @param targetPnt The targetPnt.
   **/
  public void setTarget(Point targetPnt) {
    if ((handle != 0L) && (targetPnt != null && !targetPnt.isEmpty())) {
      // Only x and y are sent; the target height is set through setTargetZOffset.
      nativeSetTarget(handle, targetPnt.getX(), targetPnt.getY());
    }
  }

  /**
   * Gets the z above ground elevation to offset the target point.
   **/
  public double getTargetZOffset() {
    // -1 is returned when there is no native object.
    double zo = -1.0D;
    if (handle != 0L) {
      zo = nativeGetTargetZOffset(handle);
    }
    return zo;
  }

  /**
   * Sets the z above ground elevation to offset the target point.
   * 
   * @param zo The ZOffset.
   **/
  public void setTargetZOffset(double zo) {
    if (handle != 0L) {
      nativeSetTargetZOffset(handle, zo);
    }
  }

  /**
   * Sets the Unique Value Renderers for sight points and lines. A renderer is only used if it has
   * unique value infos and its first field is "visibility"; otherwise null is passed on.
   * 
   * @param sightPointsRenderer
   * @param sightLinesRenderer
   **/
  public void setSightRenderers(UniqueValueRenderer sightPointsRenderer,
      UniqueValueRenderer sightLinesRenderer) {
    try {
      if (handle != 0L) {
        String uvrPointsJson = null;
        String uvrLinesJson = null;
        // A renderer that fails the check is not rejected; null JSON is sent in its place. Both
        // may end up null.
        if (isVisibilityRenderer(sightPointsRenderer)) {
          uvrPointsJson = sightPointsRenderer.toJson();
        }

        if (isVisibilityRenderer(sightLinesRenderer)) {
          uvrLinesJson = sightLinesRenderer.toJson();
        }

        nativeSetSightRenderers(handle, uvrPointsJson, uvrLinesJson);
      }
    } catch (Exception ex) {
      // Failures from toJson or the native call surface unchecked.
      throw new RuntimeException(ex);
    }
  }

  /**
   * True only for a non-null renderer with at least one unique value info whose first field is
   * exactly "visibility", compared case-sensitively.
   */
  private boolean isVisibilityRenderer(UniqueValueRenderer sightPointsRenderer) {
    if (sightPointsRenderer != null
        && sightPointsRenderer.getUniqueValueInfos() != null
        && sightPointsRenderer.getUniqueValueInfos().size() > 0
          && "visibility".equals(sightPointsRenderer
          .getField1())) {
      return true;
    }
    return false;
  }

  /**
   * Vector output.
   **/
  public Layer getOutputLayer() {
    // A new layer is built on each call. The layer reads getId when it is constructed, so calling
    // this after dispose gives a layer with an error status.
    return new LineOfSightLayer(this);
  }

  /**
   * Releases the native resources used by this Line of Sight.
   **/
  @Override
  public void dispose() {
    // Resetting the handle to 0 makes repeat calls do nothing, including the one from finalize.
    if (handle != 0L) {
      nativeClose(handle);
      handle = 0L;
    }
  }

  @Override
  protected void finalize() throws Throwable {

    super.finalize();
    dispose();
  }

  native long nativeCreate(String path, String outputPath);

  native double[] nativeGetObserver(long handle);

  /**
   * Despite the parameter names, callers pass the point's x and y in the surface's spatial
   * reference.
   */
  native void nativeSetObserver(long handle, double lat, double lng);

  native double nativeGetObserverZOffset(long handle);

  native void nativeSetObserverZOffset(long handle, double zOffset);

  native double[] nativeGetTarget(long handle);

  native void nativeSetTarget(long handle, double lat, double lng);

  native double nativeGetTargetZOffset(long handle);

  native void nativeSetTargetZOffset(long handle, double zOffset);

  native void nativeSetSightRenderers(long handle, String pntJSON, String lineJSON);

  native void nativeClose(long handle);
}
