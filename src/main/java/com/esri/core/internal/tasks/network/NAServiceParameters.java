/*
 * Builds the query map that every network-analysis solve shares, and reads a layer's defaults back
 * into the same fields. generateRequestParams turns each set field into one string entry through
 * put. Subclasses call it first and append their own entries. readDefaults(JsonParser) reads the
 * whole description into a tree and hands it to readDefaults(JsonNode), which subclasses extend by
 * calling super first. The static readers and constant turn description values back into the types
 * that put writes out.
 */
package com.esri.core.internal.tasks.network;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.TaskParams;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.tasks.na.AttributeParameterValue;
import com.esri.core.tasks.na.NAFeatures;
import com.esri.core.tasks.na.NAOutputLine;
import com.esri.core.tasks.na.UTurnRestriction;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * The parameters that every network-analysis solve takes: barriers, cost and
 * restriction attributes, U-turns, hierarchy and the shape of the output. A
 * request sends those that are set, under the service's names; the service
 * applies its own defaults to the rest.
 */
public class NAServiceParameters extends TaskParams {
  private static final long serialVersionUID = 1L;

  /**
   * Sent under "barriers", not "pointBarriers"; its return flag likewise goes out as
   * "returnBarriers".
   */
  private NAFeatures pointBarriers;
  private NAFeatures polylineBarriers;
  private NAFeatures polygonBarriers;
  private AttributeParameterValue[] attributeParameterValues;
  private boolean returnPointBarriers;
  private boolean returnPolylineBarriers;
  private boolean returnPolygonBarriers;
  private SpatialReference outSpatialReference;
  private String[] accumulateAttributeNames;
  private NAOutputLine outputLines;
  private String impedanceAttributeName;
  private String[] restrictionAttributeNames;
  private UTurnRestriction restrictUTurns;
  /**
   * A Boolean, unlike the return flags: null leaves the key out, so the service's own setting
   * applies. After readDefaults it is never null.
   */
  private Boolean useHierarchy;
  /**
   * Null leaves the precision out; its units work the same way.
   */
  private Double outputGeometryPrecision;
  private Unit.EsriUnit outputGeometryPrecisionUnits;
  private boolean returnZ;

  public NAFeatures getPointBarriers() {
    return pointBarriers;
  }

  public void setPointBarriers(NAFeatures pointBarriers) {
    this.pointBarriers = pointBarriers;
  }

  public NAFeatures getPolylineBarriers() {
    return polylineBarriers;
  }

  public void setPolylineBarriers(NAFeatures polylineBarriers) {
    this.polylineBarriers = polylineBarriers;
  }

  public NAFeatures getPolygonBarriers() {
    return polygonBarriers;
  }

  public void setPolygonBarriers(NAFeatures polygonBarriers) {
    this.polygonBarriers = polygonBarriers;
  }

  public AttributeParameterValue[] getAttributeParameterValues() {
    return attributeParameterValues;
  }

  public void setAttributeParameterValues(AttributeParameterValue[] attributeParameterValues) {
    this.attributeParameterValues = attributeParameterValues;
  }

  public boolean isReturnPointBarriers() {
    return returnPointBarriers;
  }

  public void setReturnPointBarriers(boolean returnPointBarriers) {
    this.returnPointBarriers = returnPointBarriers;
  }

  public boolean isReturnPolylineBarriers() {
    return returnPolylineBarriers;
  }

  public void setReturnPolylineBarriers(boolean returnPolylineBarriers) {
    this.returnPolylineBarriers = returnPolylineBarriers;
  }

  public boolean isReturnPolygonBarriers() {
    return returnPolygonBarriers;
  }

  public void setReturnPolygonBarriers(boolean returnPolygonBarriers) {
    this.returnPolygonBarriers = returnPolygonBarriers;
  }

  public SpatialReference getOutSpatialReference() {
    return outSpatialReference;
  }

  public void setOutSpatialReference(SpatialReference outSpatialReference) {
    this.outSpatialReference = outSpatialReference;
  }

  public String[] getAccumulateAttributeNames() {
    return accumulateAttributeNames;
  }

  public void setAccumulateAttributeNames(String[] accumulateAttributeNames) {
    this.accumulateAttributeNames = accumulateAttributeNames;
  }

  public NAOutputLine getOutputLines() {
    return outputLines;
  }

  public void setOutputLines(NAOutputLine outputLines) {
    this.outputLines = outputLines;
  }

  public String getImpedanceAttributeName() {
    return impedanceAttributeName;
  }

  public void setImpedanceAttributeName(String impedanceAttributeName) {
    this.impedanceAttributeName = impedanceAttributeName;
  }

  public String[] getRestrictionAttributeNames() {
    return restrictionAttributeNames;
  }

  public void setRestrictionAttributeNames(String[] restrictionAttributeNames) {
    this.restrictionAttributeNames = restrictionAttributeNames;
  }

  public UTurnRestriction getRestrictUTurns() {
    return restrictUTurns;
  }

  public void setRestrictUTurns(UTurnRestriction restrictUTurns) {
    this.restrictUTurns = restrictUTurns;
  }

  public Boolean getUseHierarchy() {
    return useHierarchy;
  }

  public void setUseHierarchy(Boolean useHierarchy) {
    this.useHierarchy = useHierarchy;
  }

  public Double getOutputGeometryPrecision() {
    return outputGeometryPrecision;
  }

  public void setOutputGeometryPrecision(Double outputGeometryPrecision) {
    this.outputGeometryPrecision = outputGeometryPrecision;
  }

  public Unit.EsriUnit getOutputGeometryPrecisionUnits() {
    return outputGeometryPrecisionUnits;
  }

  public void setOutputGeometryPrecisionUnits(Unit.EsriUnit outputGeometryPrecisionUnits) {
    this.outputGeometryPrecisionUnits = outputGeometryPrecisionUnits;
  }

  public boolean isReturnZ() {
    return returnZ;
  }

  public void setReturnZ(boolean returnZ) {
    this.returnZ = returnZ;
  }

  @Override
  public Map<String, String> generateRequestParams() throws Exception {
    // A LinkedHashMap keeps entries in insertion order, so the base keys come first and a
    // subclass's keys follow.
    Map<String, String> params = new LinkedHashMap<String, String>();
    put(params, "barriers", pointBarriers);
    put(params, "polylineBarriers", polylineBarriers);
    put(params, "polygonBarriers", polygonBarriers);
    // Each value becomes a map with exactly three keys in a fixed order, and the whole list goes
    // out as one entry through JsonUtils.toJson. An empty array still adds the key.
    if (attributeParameterValues != null) {
      List<Map<String, String>> values = new ArrayList<Map<String, String>>();
      for (AttributeParameterValue value : attributeParameterValues) {
        Map<String, String> json = new LinkedHashMap<String, String>();
        json.put("attributeName", value.getAttributeName());
        json.put("parameterName", value.getParameterName());
        json.put("value", value.getValue());
        values.add(json);
      }
      params.put("attributeParameterValues", JsonUtils.toJson(values));
    }
    // The primitive flags autobox to non-null values, so these keys are always sent, "false"
    // included.
    put(params, "returnBarriers", returnPointBarriers);
    put(params, "returnPolylineBarriers", returnPolylineBarriers);
    put(params, "returnPolygonBarriers", returnPolygonBarriers);
    // toJson is called only on a set reference; a null goes to put, which drops it.
    put(params, "outSR", outSpatialReference == null ? null : outSpatialReference.toJson());
    put(params, "accumulateAttributeNames", accumulateAttributeNames);
    put(params, "outputLines", outputLines);
    put(params, "impedanceAttributeName", impedanceAttributeName);
    put(params, "restrictionAttributeNames", restrictionAttributeNames);
    put(params, "restrictUTurns", restrictUTurns);
    put(params, "useHierarchy", useHierarchy);
    put(params, "outputGeometryPrecision", outputGeometryPrecision);
    put(params, "outputGeometryPrecisionUnits", outputGeometryPrecisionUnits);
    put(params, "returnZ", returnZ);
    return params;
  }

  /** Takes the defaults from the description of the service's layer, with the parser on it. */
  public void readDefaults(JsonParser layer) throws Exception {
    // The parser is closed in finally even when building the tree fails, so a caller hands it over
    // and must not read from it afterwards.
    try {
      readDefaults(JsonUtils.readTree(layer));
    } finally {
      layer.close();
    }
  }

  /** Takes the defaults that the layer's description gives; a subclass adds its own. */
  protected void readDefaults(JsonNode layer) {
    // Every field here is overwritten, not merged, so any value set earlier on this object is
    // lost.
    impedanceAttributeName = JsonUtils.readString(layer, "impedance");
    accumulateAttributeNames = readStrings(layer, "accumulateAttributeNames");
    restrictionAttributeNames = readStrings(layer, "restrictionAttributeNames");
    // Text that matches no constant's toString gives null, and the key is then not sent.
    outputLines = readConstant(NAOutputLine.class, layer, "outputLineType");
    restrictUTurns = readConstant(UTurnRestriction.class, layer, "restrictUTurns");
    // A missing or JSON-null key gives false, so after this call useHierarchy is always sent.
    useHierarchy = readBoolean(layer, "useHierarchy", false);
  }

  /**
   * Puts the value under the name as the service takes it: features as JSON, arrays comma
   * separated, dates in milliseconds, anything else as its text. A null value is left out.
   */
  protected static void put(Map<String, String> params, String name, Object value) throws Exception {
    // NAFeatures is checked before arrays and dates, and whatever is left is sent as its toString.
    // An enum therefore goes out as the same text that constant matches when reading it back.
    if (value instanceof NAFeatures)
      value = ((NAFeatures) value).toJson();
    else if (value instanceof Object[])
      value = JsonUtils.join((Object[]) value, ",");
    else if (value instanceof Date)
      value = ((Date) value).getTime();
    // The null check runs after conversion, so a null of any type adds no key.
    if (value != null)
      params.put(name, value.toString());
  }

  protected static boolean readBoolean(JsonNode node, String name, boolean defaultValue) {
    JsonNode value = node.get(name);
    // A missing key and an explicit JSON null both fall back to the default; anything else goes
    // through the node's asBoolean.
    return value == null || value.isNull() ? defaultValue : value.asBoolean();
  }

  protected static String[] readStrings(JsonNode node, String name) {
    // path never returns null. A missing key gives an empty node of size 0, so the result is an
    // empty array, which put still sends.
    JsonNode values = node.path(name);
    String[] strings = new String[values.size()];
    for (int i = 0; i < strings.length; i++)
      strings[i] = values.get(i).asText();
    return strings;
  }

  /** The constant whose service name the field holds, or null. */
  protected static <E extends Enum<E>> E readConstant(Class<E> type, JsonNode node, String name) {
    return constant(type, JsonUtils.readString(node, name));
  }

  /** The constant whose service name, its text, is the given one, or null. */
  public static <E extends Enum<E>> E constant(Class<E> type, String text) {
    // Matching uses toString, not name(), and returns the first match in declaration order. Null
    // text equals no constant, so the result is null.
    for (E constant : type.getEnumConstants()) {
      if (constant.toString().equals(text))
        return constant;
    }
    return null;
  }
}
