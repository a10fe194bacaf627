package com.esri.android.map.ogc;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * An image placed on the map over an extent, such as a KML ground overlay: where to fetch it, the
 * extent and spatial reference it covers, and how far it is turned. The image layer that draws it
 * fills in the decoded size and the bounds of the turned image.
 */
public class MapImage {
  private final String name;
  private final Envelope extent;
  private final SpatialReference spatialReference;
  private String url;
  private float rotation;

  /** Decoded image size in pixels. */
  int width;
  int height;
  /** Size and map bounds of the image once turned by the rotation. */
  int rotatedWidth;
  int rotatedHeight;
  Envelope envelope;

  public MapImage(String name, Envelope extent, SpatialReference spatialReference) {
    this.name = name;
    this.extent = extent;
    this.spatialReference = spatialReference;
  }

  public String getName() {
    return name;
  }

  public Envelope getExtent() {
    return extent;
  }

  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  /** Counter-clockwise, in degrees. */
  public float getRotation() {
    return rotation;
  }

  public void setRotation(float rotation) {
    this.rotation = rotation;
  }

  public int getPixelWidth() {
    return width;
  }

  public int getPixelHeight() {
    return height;
  }
}
