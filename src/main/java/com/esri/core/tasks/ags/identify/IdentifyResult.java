package com.esri.core.tasks.ags.identify;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class contains information about one specific value discovered during
 * a query with IdentifyTask.
 */
@Deprecated
public class IdentifyResult implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
   * The layer ID.
   */
  int layerId;
  
  /**
   * The layer name.
   */
  String layerName; 
  
  /**
   * The value.
   */
  Object value; 
  
  /**
   * The display field name.
   */
  String displayFieldName; 
  
  /**
   * The attributes.
   */
  Map<String, Object> attributes;
  
  /**
   * The geometry of the feature.
   */
  Geometry geometry;

  IdentifyResult() {
  }

  /**
   * Returns information about the spatial geometry of the feature which 
   * IdentifyTask.execute() found match for.
   * @return Information about the geometry of the feature.
   */
  public Geometry getGeometry() {
    return geometry;
  }

  /**
   * Returns the ID of the layer where this value was found.
   * @return The ID of the layer where this value was found.
   */
  public int getLayerId() {
    return layerId;
  }
  
  /**
   * Returns the name of the layer where this value was found.
   * @return The name of the layer where this value was found.
   */
  public String getLayerName() {
    return layerName;
  }

  /**
   * Returns the value of the map feature.
   * @return The value of the map feature.
   */
  public Object getValue() {
    return value;
  }

  /**
   * Returns the attribute field name that appears in the Attributes returned by getAttributes().
   * @return The attribute field name that appears in the Attributes returned by getAttributes().
   */
  public String getDisplayFieldName() {
    return displayFieldName;
  }

  /**
   * Returns information about the attributes of the feature selected through
   * IdentifyTask.execute().
   * @return Information about the attributes of the feature.
   */
  public Map<String, Object> getAttributes() {
    return attributes;
  }

  /**
   * Reads one result object. Fields not listed here are skipped whole, and a missing layerId stays
   * 0.
   */
  public static IdentifyResult fromJson(JsonParser parser) throws Exception {
    if (!JsonUtils.isObjectStart(parser))
      throw new EsriServiceException("This identify result cannot be parsed.");

    IdentifyResult ir = new IdentifyResult();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String n = parser.getCurrentName();
      parser.nextToken();
      if ("layerId".equals(n)) {
        ir.layerId = parser.getIntValue();
      } else if ("layerName".equals(n)) {
        ir.layerName = parser.getText();
      } else if ("value".equals(n)) {
        // Stored as text, so value is always a String, or null when the field is absent.
        ir.value = parser.getText();
      } else if ("displayFieldName".equals(n)) {
        ir.displayFieldName = parser.getText();
      } else if ("attributes".equals(n)) {
        // Every attribute value is kept as its text form, so numbers come back as strings. A
        // repeated attribute name keeps the last value read.
        Map<String, Object> attrs = new HashMap<String, Object>();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
          String attrName = parser.getCurrentName();
          parser.nextToken();
          attrs.put(attrName, parser.getText());
        }
        ir.attributes = attrs;
      } else if ("geometry".equals(n)) {
        ir.geometry = JsonUtils.parseGeometry(parser);
      } else
        parser.skipChildren();
    }
    return ir;
  }

  /**
   * Hash and equality cover all six fields, so a change to one method must be mirrored in the
   * other.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((attributes == null) ? 0 : attributes.hashCode());
    result = prime * result + ((displayFieldName == null) ? 0 : displayFieldName.hashCode());
    result = prime * result + ((geometry == null) ? 0 : geometry.hashCode());
    result = prime * result + layerId;
    result = prime * result + ((layerName == null) ? 0 : layerName.hashCode());
    result = prime * result + ((value == null) ? 0 : value.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    IdentifyResult other = (IdentifyResult) obj;
    if (attributes == null) {
      if (other.attributes != null)
        return false;
    } else if (!attributes.equals(other.attributes))
      return false;
    if (displayFieldName == null) {
      if (other.displayFieldName != null)
        return false;
    } else if (!displayFieldName.equals(other.displayFieldName))
      return false;
    if (geometry == null) {
      if (other.geometry != null)
        return false;
    } else if (!geometry.equals(other.geometry))
      return false;
    if (layerId != other.layerId)
      return false;
    if (layerName == null) {
      if (other.layerName != null)
        return false;
    } else if (!layerName.equals(other.layerName))
      return false;
    if (value == null) {
      if (other.value != null)
        return false;
    } else if (!value.equals(other.value))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "IdentifyResult [layerId=" + layerId + ", layerName=" + layerName + ", value=" + value + ", displayFieldName=" + displayFieldName
        + ", attributes=" + attributes + ", geometry=" + geometry + "]";
  }
  
}
