package com.esri.core.ogc.wmts;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.wms.SpatialRefUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * A WMTS tile matrix set: its spatial reference, its extent when given, and its levels in order.
 */
public class WMTSTileMatrixSet extends ElementReader {
  private String identifier;
  private SpatialReference supportedCRS;
  private Envelope extent;
  private final List<WMTSTileMatrix> tileMatrices = new ArrayList<WMTSTileMatrix>();
  private WMTSTileMatrix tileMatrix;
  // EPSG:4326 corners are written latitude first; CRS84 ones longitude first.
  private boolean latitudeFirst;

  @Override
  void start(String tag, Attributes atts) {
    if (tag.equals("TileMatrix"))
      tileMatrix = new WMTSTileMatrix();
  }

  @Override
  void end(String tag, String text) {
    if (tileMatrix != null) {
      if (tag.equals("TileMatrix")) {
        if (latitudeFirst && tileMatrix.topLeftCorner != null)
          tileMatrix.topLeftCorner = new Point(tileMatrix.topLeftCorner.getY(), tileMatrix.topLeftCorner.getX());
        tileMatrices.add(tileMatrix);
        tileMatrix = null;
      } else {
        tileMatrix.set(tag, text);
      }
    } else if (tag.equals("Identifier")) {
      identifier = text;
    } else if (tag.equals("SupportedCRS")) {
      supportedCRS = SpatialReference.create(SpatialRefUtils.toWkid(text));
      latitudeFirst = supportedCRS.getID() == 4326 && !text.endsWith("CRS84");
    } else {
      Envelope box = readCorner(tag, text);
      if (box != null)
        extent = box;
    }
  }

  public String getIdentifier() {
    return identifier;
  }

  public SpatialReference getSupportedCRS() {
    return supportedCRS;
  }

  /** The set's bounding box, or null when it gives none. */
  public Envelope getExtent() {
    // BoundingBox comes before SupportedCRS, so the axis order is only known once parsing is done.
    if (latitudeFirst && extent != null)
      return new Envelope(extent.getYMin(), extent.getXMin(), extent.getYMax(), extent.getXMax());
    return extent;
  }

  public List<WMTSTileMatrix> getTileMatrices() {
    return tileMatrices;
  }
}
