package com.esri.core.internal.value;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * A KML ground overlay: an image drawn over an extent, turned by a rotation.
 */
public class KMLGroundOverlayInfo extends KMLFeatureInfo {

  private final Envelope extent;
  private final SpatialReference spatialReference;
  private final String url;
  private final float rotation;

  public KMLGroundOverlayInfo(int id, String name, Envelope extent, SpatialReference spatialReference,
      String url, float rotation) {
    super(id, Type.GROUND_OVERLAY, name);
    this.extent = extent;
    this.spatialReference = spatialReference;
    this.url = url;
    this.rotation = rotation;
  }

  public Envelope getExtent() {
    return extent;
  }

  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  /** Where the image is fetched from. */
  public String getUrl() {
    return url;
  }

  /** Counter-clockwise, in degrees. */
  public float getRotation() {
    return rotation;
  }
}
