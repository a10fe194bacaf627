package com.esri.core.geodatabase;

import com.esri.core.internal.util.ArcGISRuntimeInfo;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * A GeoPackage file containing vector and raster data stored in OGC
 * GeoPackage format.
 */
public final class Geopackage {

  /**
   * All file access goes through a Geodatabase opened on the same path, and disposing this object
   * disposes it.
   */
  private final Geodatabase geodatabase;

  static {
    ArcGISRuntimeInfo.getLoader().initialize();
  }

  /**
   * Constructs a new instance of Geopackage with the path to a file.
   */
  public Geopackage(String filePath) throws FileNotFoundException {
    // Null is rejected up front with NullPointerException; a missing file surfaces as
    // FileNotFoundException from Geodatabase.
    if (filePath == null) {
      throw new NullPointerException("Path cannot be null.");
    }

    geodatabase = new Geodatabase(filePath);
  }

  /**
   * Returns a list of all the feature tables in the geopackage file.
   */
  public List<GeopackageFeatureTable> getGeopackageFeatureTables() {
    List<GeopackageFeatureTable> featureTables = new ArrayList<GeopackageFeatureTable>();
    List<String> layerNames = geodatabase.getLayerNames();
    for (String layerName : layerNames) {
      featureTables.add(new GeopackageFeatureTable(layerName, this));
    }
    return featureTables;
  }

  /**
   * Returns a specific geopackage feature table using the name of the feature
   * table.
   */
  public GeopackageFeatureTable getGeopackageFeatureTable(
      String featureTableName) {
    // The name is not checked against the geopackage's layer names here.
    return new GeopackageFeatureTable(featureTableName, this);
  }

  /**
   * Returns a list of the names of available raster layers.
   */
  public List<String> getGeopackageRasterLayers() {
    return geodatabase.getRasterLayerNames();
  }

  /**
   * Closes the geopackage if it is opened. It is highly recommended you call
   * this method instead of waiting for finalize.
   */
  public void dispose() {
    geodatabase.dispose();
  }

  @Override
  protected void finalize() throws Throwable {
    // Geodatabase releases at most once, so an explicit dispose followed by finalize frees the
    // native object only once.
    dispose();
  }

  /**
   * Returns the handle (returned by the native APIs) associated with the object
   */
  public long getHandle() {
    return geodatabase.getHandle();
  }

  /**
   * Returns the path to the geopackage.
   */
  public String getPath() {
    return geodatabase.getPath();
  }

  Geodatabase getGeodatabase() {
    return geodatabase;
  }
}
