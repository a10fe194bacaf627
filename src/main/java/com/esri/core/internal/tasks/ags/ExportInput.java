package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParams;

/**
 * The parameters that map and image exports share: how the map wraps around the dateline. When
 * the requested extent crosses the dateline of a wrap-around map, the layer has moved the extent
 * to be centred on x = 0, so the image must be asked for in the same spatial reference with its
 * central meridian at the extent's centre. Such a spatial reference has no ID and goes out as
 * JSON with its WKT.
 */
public abstract class ExportInput extends TaskParams {
  private static final long serialVersionUID = 1L;

  private boolean wrapAroundEnabled;
  private double centerMeridian;
  private boolean crossDateline;

  public void setWrapAroundEnabled(boolean wrapAroundEnabled) {
    this.wrapAroundEnabled = wrapAroundEnabled;
  }

  public void setCenterMeridian(double centerMeridian) {
    this.centerMeridian = centerMeridian;
  }

  public void setCrossDateline(boolean crossDateline) {
    this.crossDateline = crossDateline;
  }

  /** Spatial references may go out as JSON only in a map that wraps around. */
  protected boolean isJsonSpatialReferenceEnabled() {
    return wrapAroundEnabled;
  }

  /** ... and only for an extent across the dateline, which needs a moved central meridian. */
  protected boolean isJsonSpatialReferenceSupported() {
    return crossDateline;
  }

  /**
   * The spatial reference as JSON, its WKT's central meridian (projected) or prime meridian
   * (geographic) set to the centre meridian. A spatial reference without WKT goes out as its own
   * JSON.
   */
  protected String toSpatialReferenceJson(SpatialReference sr) {
    if (sr == null)
      return null;
    String wkt = sr.getText();
    if (wkt == null || wkt.length() == 0)
      return sr.toJson();
    String meridian = Double.toString(centerMeridian);
    if (wkt.startsWith("PROJCS"))
      wkt = wkt.replaceAll("(?i)(PARAMETER\\[\"Central_Meridian\",)[^\\]]*", "$1" + meridian);
    else
      wkt = wkt.replaceAll("(PRIMEM\\[\"[^\"]*\",)[^\\],]*", "$1" + meridian);
    return "{\"wkt\":\"" + wkt.replace("\"", "\\\"") + "\"}";
  }
}
