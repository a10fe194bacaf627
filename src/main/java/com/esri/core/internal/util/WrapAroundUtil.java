package com.esri.core.internal.util;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * Helpers for maps that wrap around the dateline, in WGS84 or Web Mercator x coordinates.
 */
public final class WrapAroundUtil {

  public static final double WGS84_DATELINE_X = 180.0;
  /** Half the equator's length on the Web Mercator sphere (radius 6378137 m). */
  public static final double WEB_MERCATOR_DATELINE_X = Math.PI * 6378137.0;

  private WrapAroundUtil() {
  }

  /**
   * Moves the envelope by whole world widths so that its minimum x falls within [min, max). The
   * spatial reference is the one the bounds belong to.
   */
  public static void normalizeEnvelope(Envelope env, double min, double max, SpatialReference sr) {
    double width = max - min;
    double worlds = Math.floor((env.getXMin() - min) / width);
    if (worlds != 0) {
      env.offset(-worlds * width, 0);
    }
  }

  /** Whether the span from xMin to xMax passes over the dateline of the spatial reference. */
  public static boolean crossesDateline(double xMin, double xMax, SpatialReference sr) {
    double dateline = sr.isWGS84() ? WGS84_DATELINE_X : WEB_MERCATOR_DATELINE_X;
    return (xMin < dateline && xMax > dateline) || (xMin < -dateline && xMax > -dateline);
  }
}
