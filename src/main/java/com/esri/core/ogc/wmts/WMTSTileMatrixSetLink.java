package com.esri.core.ogc.wmts;

import java.util.ArrayList;
import java.util.List;

/**
 * A WMTS layer's link to a tile matrix set, with the limits of its tiles in each matrix.
 */
public class WMTSTileMatrixSetLink {
  String tileMatrixSetIdentifier;
  final List<WMTSTileMatrixLimits> limits = new ArrayList<WMTSTileMatrixLimits>();

  public String getTileMatrixSetIdentifier() {
    return tileMatrixSetIdentifier;
  }

  /** The limits in the tile matrix, or null when the link gives none (all tiles exist). */
  public WMTSTileMatrixLimits getTileMatrixLimitsById(String tileMatrix) {
    for (WMTSTileMatrixLimits limit : limits) {
      if (limit.tileMatrix.equals(tileMatrix))
        return limit;
    }
    return null;
  }
}
