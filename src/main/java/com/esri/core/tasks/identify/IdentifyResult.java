/*
 * Holds one identify hit read from a JSON object: the layer id and name, a value, the display
 * field name, an attribute map and a geometry. fromJson walks the object's fields with a Jackson
 * streaming parser, writes straight into the package-visible fields and skips any field it does
 * not know. The getters hand those fields back as they are, and equals and hashCode cover all six
 * fields, with null matching only null.
 */
package com.esri.core.tasks.identify;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * IdentifyResult returns the results of an identify operation.
 * 
 */

public class IdentifyResult implements Serializable {
  /**
   * Serial
   */
  private static final long serialVersionUID = 1L;

  /**
   * Identify layer ID.
   */
  int layerId;

  /**
   * Identify layer name.
   */
  String layerName;

  /**
   * Identify result object vale.
   */
  Object value;

  /**
   * Identify result object display field name.
   */
  String displayFieldName;

  /**
   * Identify result object attributes.
   */
  Map<String, Object> attributes;

  /**
   * Identify result object geometry.
   */
  Geometry geometry;

  /**
   * Package-private, so outside code gets instances from fromJson. Reference fields start as null
   * and layerId starts as 0 until parsing fills them.
   */
  IdentifyResult() {

  }

  /**
   * Returns the Identify result object geometry.
   */
  public Geometry getGeometry() {
    return geometry;
  }

  /**
   * Returns the result layer ID.
   */
  public int getLayerId() {
    return layerId;
  }

  /**
   * Returns the result layer name.
   */
  public String getLayerName() {
    return layerName;
  }

  /**
   * Gets the result object value.
   */
  public Object getValue() {
    return value;
  }

  /**
   * Gets the result display field name.
   */
  public String getDisplayFieldName() {
    return displayFieldName;
  }

  /**
   * Gets the result object attributes.
   */
  public Map<String, Object> getAttributes() {
    return attributes;
  }

  /**
   * Parse JsonParser jsonParser and return IdentifyResult object.
   * 
   * @throws Exception
   *           if JsonParser doesn't nest a valid identify result.
   */
  public static IdentifyResult fromJson(JsonParser jsonParser) throws Exception {
    // The parser must already be on the object's opening brace. Any other position is reported as
    // an EsriServiceException rather than parsed.
    if (!JsonUtils.isObjectStart(jsonParser)) {
      throw new EsriServiceException("This identify result cannot be parsed.");
    }
    IdentifyResult result = new IdentifyResult();
    // Each pass reads one field name and then its value, stopping at the brace that closes this
    // result object.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {

      String currentName = jsonParser.getCurrentName();
      // Moves from the field name to its value token, so the getters below read the value and not
      // the name.
      jsonParser.nextToken();

      // Scalars are read with getText, so value is always stored as a String. A JSON number 42
      // becomes "42". Unknown fields go to skipChildren, which skips a nested object or array
      // whole and leaves a scalar where it is.
      if ("layerId".equals(currentName))
        result.layerId = jsonParser.getIntValue();

      else if ("layerName".equals(currentName))
        result.layerName = jsonParser.getText();

      else if ("value".equals(currentName))
        result.value = jsonParser.getText();

      else if ("displayFieldName".equals(currentName))
        result.displayFieldName = jsonParser.getText();

      else if ("attributes".equals(currentName)) {
        // Attribute values are also kept as text. If a name repeats, the later value replaces the
        // earlier one in the HashMap.
        HashMap<String, Object> attributeFields = new HashMap<String, Object>();

        // This inner loop stops at the attributes object's own closing brace, so the outer loop
        // carries on with the next top-level field.
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
          String field = jsonParser.getCurrentName();
          jsonParser.nextToken();
          attributeFields.put(field, jsonParser.getText());
        }
        result.attributes = attributeFields;
      } else if ("geometry".equals(currentName))
        result.geometry = JsonUtils.parseGeometry(jsonParser);
      else
        jsonParser.skipChildren();
    }
    // Any field missing from the JSON stays at its default (null, or 0 for layerId).
    return result;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((attributes == null) ? 0 : attributes.hashCode());
    result = prime
        * result
        + ((displayFieldName == null) ? 0 : displayFieldName.hashCode());
    result = prime * result + ((geometry == null) ? 0 : geometry.hashCode());
    // layerId is a primitive, so it is folded in directly with no null check.
    result = prime * result + layerId;
    result = prime * result
        + ((layerName == null) ? 0 : layerName.hashCode());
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
    // A primitive comparison; the other fields go through null-aware equals.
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
    // Prints every field, and relies on the attribute map's and geometry's own toString.
    return "IdentifyResult [layerId=" + layerId + ", layerName=" + layerName
        + ", value=" + value + ", displayFieldName=" + displayFieldName
        + ", attributes=" + attributes + ", geometry=" + geometry + "]";
  }

}
