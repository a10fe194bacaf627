package com.esri.core.internal.tasks.kml;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParams;
import com.esri.core.io.UserCredentials;

import java.util.HashMap;
import java.util.Map;

/**
 * Which KML document to read, with which credentials, and the spatial reference that its
 * geometries are projected into.
 */
public class KMLParameters extends TaskParams {
  private static final long serialVersionUID = 1L;

  private final String url;
  private final UserCredentials credentials;
  private final SpatialReference outSpatialReference;

  public KMLParameters(String url, UserCredentials credentials, SpatialReference outSpatialReference) {
    this.url = url;
    this.credentials = credentials;
    this.outSpatialReference = outSpatialReference;
  }

  public String getUrl() {
    return url;
  }

  public UserCredentials getCredentials() {
    return credentials;
  }

  public SpatialReference getOutSpatialReference() {
    return outSpatialReference;
  }

  /** The document is fetched as it is, with no parameters. */
  @Override
  public Map<String, String> generateRequestParams() {
    return new HashMap<String, String>();
  }
}
