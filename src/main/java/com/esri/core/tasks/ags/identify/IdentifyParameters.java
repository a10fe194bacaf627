package com.esri.core.tasks.ags.identify;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.identify.IdentifyRequestParams;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class IdentifyParameters  {
  /**
   * Every accessor below reads or writes this one object, which also decides equals and hashCode.
   */
  IdentifyRequestParams _params = new IdentifyRequestParams();

  public static final int ALL_LAYERS = 0;
  public static final int VISIBLE_LAYERS = 1;
  public static final int TOP_MOST_LAYER = 2;

  /**
   * Constructs an empty IdentifyParameters.
   */
  public IdentifyParameters() {
  }

  /**
   * Constructs an IdentifyParameters with all parameters set.
   * 
   * @param geometry A geometry to be used as input to the identify operation.
   * @param mapExtent The extent of the map.
   * @param extentSR The spatial reference of the extent.
   * @param layers An array of layer IDs to perform the identify operation on.
   * @param mapWidth The width of the map, in pixels.
   * @param mapHeight The height of the map, in pixels.
   * @param dpi The dots per inch to set for the output image.
   * @param returnGeometry Whether to return the geometry of the matching features.
   */
  public IdentifyParameters(Geometry geometry, Envelope mapExtent, SpatialReference extentSR, int[] layers, int mapWidth, int mapHeight, int dpi, boolean returnGeometry) {
    // The all-argument constructor does not set layer mode, tolerance, max allowable offset or
    // layer definitions. These keep whatever defaults IdentifyRequestParams starts with.
    this();
    _params.setGeometry(geometry);
    _params.setMapExtent(mapExtent);
    _params.setLayers(layers);
    _params.setMapWidth(mapWidth);
    _params.setMapHeight(mapHeight);
    _params.setDpi(dpi);
    _params.setSpatialReference(extentSR);
    _params.setReturnGeometry(returnGeometry);
  }

  /**
   * Returns the live instance, not a copy. IdentifyTask.execute hands it straight to the executor,
   * so later changes to these parameters reach later executions.
   */
  IdentifyRequestParams getParams() {
    return _params;
  }

  /**
   * Returns whether returned features include geometry.
   * 
   * 
   * @return Returned features include geometry.
   */
  public boolean getReturnGeometry() {
    return _params.isReturnGeometry();
  }

  /**
   * Sets whether the returned features include geometry.
   * 
   * 
   * @param returnGeometry True if returned features include geometry; otherwise, false.
   */
  public void setReturnGeometry(boolean returnGeometry) {
    this._params.setReturnGeometry(returnGeometry);
  }

  /**
   * Returns the maximum allowable offset to be used in generalizing geometries prior to returning them. Units of the maximum
   * allowable offset are the same as the geometry returned by this task.
   * 
   * @return The maximum allowable offset to be used in generalizing geometries prior to returning them.
   */
  public double getMaxAllowableOffset() {
    return _params.getMaxAllowableOffset();
  }

  /**
   * Sets the maximum allowable offset to be used in generalizing geometries prior to returning them. Units of the maximum
   * allowable offset are the same as the geometry returned by this task.
   * 
   * @param maxAllowableOffset The maximum allowable offset to be used in generalizing geometries prior to returning them.
   */
  public  void setMaxAllowableOffset(double maxAllowableOffset) {
    this._params.setMaxAllowableOffset(maxAllowableOffset);
  }

  /**
   * Returns the layer definitions.
   * 
   * 
   * @return The layer definitions.
   */
  public Map<String, String> getLayerDefs() {
    return this._params.getLayerDefs();
  }

  /**
   * Sets the layer definitions.
   * 
   * @param layerDefs The layer definitions.
   */
  public void setLayerDefs(Map<String, String> layerDefs) {
    // A HashMap or a subclass of it is passed as is. Any other Map implementation is copied into
    // a new HashMap; null passes through.
    this._params.setLayerDefs((HashMap)((layerDefs == null || layerDefs instanceof HashMap) ? layerDefs
        : new HashMap<String, String>(layerDefs)));
  }

  /**
   * Sets the geometry to be used as input to the identify operation.
   * 
   * 
   * @param geometry The geometry to be used as input to the identify operation.
   */
  public  void setGeometry(Geometry geometry) {
    this._params.setGeometry(geometry);
  }

  /**
   * Returns the geometry to be used as input to the identify operation.
   * 
   * @return The geometry to be used as input to the identify operation.
   */
  public Geometry getGeometry() {
    return this._params.getGeometry();
  }

  /**
   * Sets the map extent.
   * 
   * 
   * @param extent The map extent.
   */
  public  void setMapExtent(Envelope extent) {
    this._params.setMapExtent(extent);

  }

  /**
   * Returns the map extent.
   * 
   * 
   * @return The map extent.
   */
  public  Envelope getMapExtent() {
    return this._params.getMapExtent();
  }

  /**
   * Sets the spatial reference of the geometry.
   * 
   * 
   * @param spatialReference The spatial reference of the geometry.
   */
  public  void setSpatialReference(SpatialReference spatialReference) {
    this._params.setSpatialReference(spatialReference);

  }

  /**
   * Returns the spatial reference of the geometry.
   * 
   * 
   * @return The spatial reference of the geometry.
   */
  public  SpatialReference getSpatialReference() {
    return this._params.getSpatialReference();
  }

  /**
   * Sets the layer selection mode.
   * 
   * 
   * @param layerMode The layer selection mode.
   * 
   */
  public  void setLayerMode(int layerMode) {
    this._params.setLayerMode(layerMode);

  }

  /**
   * Returns the layer selection mode.
   * 
   * 
   * @return The layer selection mode.
   */
  public int getLayerMode() {
    return this._params.getLayerMode();
  }

  /**
   * Sets an array of layer IDs to perform the query on.
   * 
   * 
   * @param layers The array of layer IDs to perform the query on.
   */
  public  void setLayers(int[] layers) {
    this._params.setLayers(layers);
  }

  /**
   * Returns the array of layer IDs to perform the query on.
   * 
   * 
   * @return The array of layer IDs to perform the query on.
   */
  public int[] getLayers() {
    return this._params.getLayers();
  }

  /**
   * Sets the map width.
   * 
   * 
   * @param width The map width.
   */
  public  void setMapWidth(int width) {
    this._params.setMapWidth(width);
  }

  /**
   * Returns the map width.
   * 
   * 
   * @return The map width.
   */
  public  int getMapWidth() {
    return this._params.getMapWidth();
  }

  /**
   * Sets the map height.
   * 
   * 
   * @param height The map height.
   */
  public  void setMapHeight(int height) {
    this._params.setMapHeight(height);
  }

  /**
   * Returns the map height.
   * 
   * 
   * @return The map height.
   */
  public  int getMapHeight() {
    return this._params.getMapHeight();
  }

  /**
   * Sets the DPI of the output image. Units are dots per inch.
   * 
   * 
   * @param dpi The DPI of the output image.
   */
  public  void setDPI(int dpi) {
    this._params.setDpi(dpi);
  }

  /**
   * Returns the DPI of the output image. Units are dots per inch.
   * 
   * 
   * @return The DPI of the output image.
   */
  public  int getDPI() {
    return this._params.getDpi();
  }

  /**
   * Sets the tolerance in pixels.
   * 
   * 
   * @param tolerance The tolerance in pixels.
   */
  public  void setTolerance(int tolerance) {
    this._params.setTolerance(tolerance);
  }

  /**
   * Returns the tolerance in pixels.
   * 
   * 
   * @return The tolerance in pixels.
   */
  public  int getTolerance() {
    return this._params.getTolerance();
  }

  /**
   * Hash and equality depend only on _params, so the two methods must keep using the same field.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_params == null) ? 0 : _params.hashCode());
    return result;
  }

  /**
   * Two instances are equal when their request parameter objects are equal, even though they are
   * distinct wrappers.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    IdentifyParameters other = (IdentifyParameters) obj;
    if (_params == null) {
      if (other._params != null)
        return false;
      } else if (!_params.equals(other._params))
        return false;
    return true;
  }
}
