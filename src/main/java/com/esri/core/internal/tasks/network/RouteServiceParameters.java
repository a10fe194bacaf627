/*
 * Adds a route solve's inputs to the shared network-analysis parameters. The request map gets the
 * stops, flags, start time and directions settings after the base entries. Reading defaults lets
 * the layer's description override the flags and directions settings on top of the base defaults.
 */
package com.esri.core.internal.tasks.network;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.tasks.na.DirectionsLengthUnit;
import com.esri.core.tasks.na.DirectionsOutputType;
import com.esri.core.tasks.na.NAFeatures;

import java.util.Date;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * The parameters of a route solve: the stops, what to return, how to order
 * the stops, and the language, units and style of the directions.
 */
public class RouteServiceParameters extends NAServiceParameters {
  private static final long serialVersionUID = 1L;

  private NAFeatures stops;
  private boolean returnDirections;
  /**
   * Starts true, as do ignoreInvalidLocations, preserveFirstStop and preserveLastStop, so a fresh
   * object asks for routes and keeps both end stops fixed.
   */
  private boolean returnRoutes = true;
  private boolean returnStops;
  private boolean ignoreInvalidLocations = true;
  private boolean findBestSequence;
  private boolean preserveFirstStop = true;
  private boolean preserveLastStop = true;
  private boolean useTimeWindows;
  /**
   * Sent as milliseconds through put; null leaves the key out.
   */
  private Date startTime;
  private String directionsLanguage;
  /**
   * The field is singular, but both the request and the description use the plural key
   * "directionsLengthUnits".
   */
  private DirectionsLengthUnit directionsLengthUnit;
  /**
   * readDefaults does not set this, so on a fresh object it stays null and unsent.
   */
  private DirectionsOutputType directionsOutputType;
  private String directionsStyleName;
  private String directionsTimeAttributeName;

  public NAFeatures getStops() {
    return stops;
  }

  public void setStops(NAFeatures stops) {
    this.stops = stops;
  }

  public boolean isReturnDirections() {
    return returnDirections;
  }

  public void setReturnDirections(boolean returnDirections) {
    this.returnDirections = returnDirections;
  }

  public boolean isReturnRoutes() {
    return returnRoutes;
  }

  public void setReturnRoutes(boolean returnRoutes) {
    this.returnRoutes = returnRoutes;
  }

  public boolean isReturnStops() {
    return returnStops;
  }

  public void setReturnStops(boolean returnStops) {
    this.returnStops = returnStops;
  }

  public boolean getIgnoreInvalidLocations() {
    return ignoreInvalidLocations;
  }

  public void setIgnoreInvalidLocations(boolean ignoreInvalidLocations) {
    this.ignoreInvalidLocations = ignoreInvalidLocations;
  }

  public boolean getFindBestSequence() {
    return findBestSequence;
  }

  public void setFindBestSequence(boolean findBestSequence) {
    this.findBestSequence = findBestSequence;
  }

  public boolean getPreserveFirstStop() {
    return preserveFirstStop;
  }

  public void setPreserveFirstStop(boolean preserveFirstStop) {
    this.preserveFirstStop = preserveFirstStop;
  }

  public boolean getPreserveLastStop() {
    return preserveLastStop;
  }

  public void setPreserveLastStop(boolean preserveLastStop) {
    this.preserveLastStop = preserveLastStop;
  }

  public boolean getUseTimeWindows() {
    return useTimeWindows;
  }

  public void setUseTimeWindows(boolean useTimeWindows) {
    this.useTimeWindows = useTimeWindows;
  }

  public Date getStartTime() {
    return startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  public String getDirectionsLanguage() {
    return directionsLanguage;
  }

  public void setDirectionsLanguage(String directionsLanguage) {
    this.directionsLanguage = directionsLanguage;
  }

  public DirectionsLengthUnit getDirectionsLengthUnit() {
    return directionsLengthUnit;
  }

  public void setDirectionsLengthUnit(DirectionsLengthUnit directionsLengthUnit) {
    this.directionsLengthUnit = directionsLengthUnit;
  }

  public DirectionsOutputType getDirectionsOutputType() {
    return directionsOutputType;
  }

  public void setDirectionsOutputType(DirectionsOutputType directionsOutputType) {
    this.directionsOutputType = directionsOutputType;
  }

  public String getDirectionsStyleName() {
    return directionsStyleName;
  }

  public void setDirectionsStyleName(String directionsStyleName) {
    this.directionsStyleName = directionsStyleName;
  }

  public String getDirectionsTimeAttributeName() {
    return directionsTimeAttributeName;
  }

  public void setDirectionsTimeAttributeName(String directionsTimeAttributeName) {
    this.directionsTimeAttributeName = directionsTimeAttributeName;
  }

  @Override
  public Map<String, String> generateRequestParams() throws Exception {
    // The base entries go in first, and these follow in this order.
    Map<String, String> params = super.generateRequestParams();
    put(params, "stops", stops);
    // Every boolean here is a primitive, so each flag is always sent, "false" included.
    put(params, "returnDirections", returnDirections);
    put(params, "returnRoutes", returnRoutes);
    put(params, "returnStops", returnStops);
    put(params, "ignoreInvalidLocations", ignoreInvalidLocations);
    put(params, "findBestSequence", findBestSequence);
    put(params, "preserveFirstStop", preserveFirstStop);
    put(params, "preserveLastStop", preserveLastStop);
    put(params, "useTimeWindows", useTimeWindows);
    put(params, "startTime", startTime);
    put(params, "directionsLanguage", directionsLanguage);
    put(params, "directionsLengthUnits", directionsLengthUnit);
    put(params, "directionsOutputType", directionsOutputType);
    put(params, "directionsStyleName", directionsStyleName);
    put(params, "directionsTimeAttributeName", directionsTimeAttributeName);
    return params;
  }

  @Override
  protected void readDefaults(JsonNode layer) {
    super.readDefaults(layer);
    // Each field's current value is the fallback. With "preserveFirstStop" missing, the
    // initializer's true stays instead of becoming false.
    ignoreInvalidLocations = readBoolean(layer, "ignoreInvalidLocations", ignoreInvalidLocations);
    findBestSequence = readBoolean(layer, "findBestSequence", findBestSequence);
    preserveFirstStop = readBoolean(layer, "preserveFirstStop", preserveFirstStop);
    preserveLastStop = readBoolean(layer, "preserveLastStop", preserveLastStop);
    useTimeWindows = readBoolean(layer, "useTimeWindows", useTimeWindows);
    // Strings and the length unit are replaced outright by what the description gives, unlike the
    // flags above.
    directionsLanguage = JsonUtils.readString(layer, "directionsLanguage");
    directionsLengthUnit = readConstant(DirectionsLengthUnit.class, layer, "directionsLengthUnits");
    directionsStyleName = JsonUtils.readString(layer, "directionsStyleName");
    // Read from "directionsTimeAttribute" but sent as "directionsTimeAttributeName".
    directionsTimeAttributeName = JsonUtils.readString(layer, "directionsTimeAttribute");
  }
}
