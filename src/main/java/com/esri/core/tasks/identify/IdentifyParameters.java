package com.esri.core.tasks.identify;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.identify.IdentifyParams;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameter for identify queries.
 * 
 */
public class IdentifyParameters {

  /**
   * Queries all visible layers in the service.
   */
  public static final int ALL_LAYERS = 0;

  /**
   * Only query the specified visible layers.
   */
  public static final int VISIBLE_LAYERS = 1;

  /**
   * Query the top-most visible layer.
   */
  public static final int TOP_MOST_LAYER = 2;

  /**
   * All state lives in this IdentifyParams; every getter and setter forwards to it, and equals and
   * hashCode compare only through it.
   */
  IdentifyParams _params = new IdentifyParams();

  /**
   * Constructs an IdentifyParams object.
   * 
   * @param id_geometry
   *          the geometry to query.
   * @param id_mapExtent
   *          The extent of the map.
   * @param id_sr
   *          The spatial reference of the extent.
   * @param id_layers
   *          An array of layers to query.
   * @param id_width
   *          The width of the screen (display) in pixels.
   * @param id_height
   *          The height of the screen (display) in pixels.
   * @param id_dpi
   *          The dots per inch (dpi) setting of the screen (map display).
   * @param id_returnGeometry
   *          if true, the result set includes the geometries associated with
   *          each result.
   */
  public IdentifyParameters(Geometry id_geometry, Envelope id_mapExtent,
      SpatialReference id_sr, int[] id_layers, int id_width, int id_height,
      int id_dpi, boolean id_returnGeometry) {
    // The field initializer has already created _params, so the setters below write into it; the
    // empty constructor adds no further setup.
    this();

    _params.setGeometry(id_geometry);
    _params.setMapExtent(id_mapExtent);
    _params.setLayers(id_layers);
    _params.setMapWidth(id_width);
    _params.setMapHeight(id_height);
    _params.setDPI(id_dpi);
    _params.setSpatialReference(id_sr);
    _params.setReturnGeometry(id_returnGeometry);
  }

  public IdentifyParameters() {

  }

  /**
   * Package-private so IdentifyTask can hand the internal parameters to its request. It returns
   * the live object, so changes made through it change this instance.
   */
  IdentifyParams getParams() {
    return _params;
  }

  /**
   * Gets whether the identify returns geometries.
   */
  public boolean getReturnGeometry() {
    return _params.getReturnGeometry();
  }

  /**
   * Sets the identify returns geometries if set to true.
   * 
   * @param id_returnGeometry
   */
  public void setReturnGeometry(boolean id_returnGeometry) {
    _params.setReturnGeometry(id_returnGeometry);
  }

  /**
   * Gets the maxAllowableOffset. This option can be used to specify the
   * compression value for the geometries in response.
   */
  public double getMaxAllowableOffset() {
    return _params.getMaxAllowableOffset();
  }

  /**
   * Sets the maxAllowableOffset. This option can be used to specify the
   * compression value for the geometries in response.
   */
  public void setMaxAllowableOffset(double mao) {
    _params.setMaxAllowableOffset(mao);
  }

  /**
   * Returns the layer definition.
   * 
   * @return the layer definition.
   */
  public Map<String, String> getLayerDefs() {
    return _params.getLayerDefs();
  }

  /**
   * Sets the layer definition.
   * 
   * @param definition
   *          the layer definition.
   */
  public void setLayerDefs(Map<String, String> definition) {
    // Null and HashMap instances are passed on as they are, so later changes to a caller's HashMap
    // still reach the parameters. Any other Map is first copied into a new HashMap, because the
    // internal setter takes a HashMap.
    if (definition == null || definition instanceof HashMap) {
      _params.setLayerDefs((HashMap<String, String>) definition);
    } else {
      _params.setLayerDefs(new HashMap<String, String>(definition));
    }
  }

  /**
   * Set the screen point geometry (required).
   * 
   * @param geometry
   *          the screen point geometry.
   */
  public void setGeometry(Geometry geometry) {
    _params.setGeometry(geometry);
  }

  /**
   * Gets the screen point geometry.
   * 
   * @return geometry. Returns the geometry.
   */
  public Geometry getGeometry() {
    return _params.getGeometry();
  }

  /**
   * Sets the extent of the screen display.
   * 
   * @param extent
   *          the extent of the screen display.
   */
  public void setMapExtent(Envelope extent) {
    _params.setMapExtent(extent);
  }

  /**
   * gets the extent of the screen display.
   * 
   * @return extent. Returns the extent of the screen display.
   */
  public Envelope getMapExtent() {
    return _params.getMapExtent();
  }

  /**
   * Sets the spatial reference.
   * 
   * @param spatialRef
   */
  public void setSpatialReference(SpatialReference spatialRef) {
    _params.setSpatialReference(spatialRef);
  }

  /**
   * Gets the spatial reference.
   * 
   * @return the SpatialReference.
   */
  public SpatialReference getSpatialReference() {
    return _params.getSpatialReference();
  }

  /**
   * Sets the layer mode- 0 for all layers,1 for visible layers,2 for top most
   * layer.
   */
  public void setLayerMode(int layerMode) {
    // Expected values are ALL_LAYERS (0), VISIBLE_LAYERS (1) and TOP_MOST_LAYER (2); nothing here
    // checks the range.
    _params.setLayerMode(layerMode);
  }

  /**
   * Gets the layer mode- 0 for all layers,1 for visible layers,2 for top most
   * layer.
   */
  public int getLayerMode() {
    return _params.getLayerMode();
  }

  /**
   * Sets the array of layers to be identified.
   * 
   * @param layers
   */
  public void setLayers(int[] layers) {
    _params.setLayers(layers);
  }

  /**
   * Gets the array of layers to be identified.
   */
  public int[] getLayers() {
    return _params.getLayers();
  }

  /**
   * Sets the width of the screen display.
   * 
   * @param width
   */
  public void setMapWidth(int width) {
    _params.setMapWidth(width);
  }

  /**
   * Gets the width of the screen display.
   */
  public int getMapWidth() {
    return _params.getMapWidth();
  }

  /**
   * Sets the height of the screen display.
   * 
   * @param height
   */
  public void setMapHeight(int height) {
    _params.setMapHeight(height);

  }

  /**
   * Gets the height of the screen display.
   */
  public int getMapHeight() {
    return _params.getMapHeight();
  }

  /**
   * Sets the dots per inch (DPI) setting of the screen.
   * 
   * @param dpi
   *          the dots per inch (DPI) setting of the screen.
   */
  public void setDPI(int dpi) {
    _params.setDPI(dpi);
  }

  /**
   * Gets the dots per inch (DPI) setting of the screen.
   * 
   * @return dpi. Returns the dots per inch (DPI) setting of the screen.
   */
  public int getDPI() {
    return _params.getDPI();
  }

  /**
   * Sets the tolerance in pixels around the map point used to search for
   * features.
   * 
   * @param tol
   *          the tolerance in pixels around the map point used to search for
   *          features.
   */
  public void setTolerance(int tol) {
    _params.setTolerance(tol);

  }

  /**
   * Gets the tolerance in pixels around the map point used to search for
   * features.
   * 
   * @return tol. Returns the tolerance in pixels around the map point used to
   *         search for features.
   */
  public int getTolerance() {
    return _params.getTolerance();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // The hash depends only on _params, which keeps it consistent with equals.
    result = prime * result + ((_params == null) ? 0 : _params.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Comparing classes means an instance of a subclass never equals an instance of this class.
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
