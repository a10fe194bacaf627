/*
 * Adds the closest-facility settings to the request parameters that NAServiceParameters builds,
 * and lets a service layer's defaults replace the target facility count. Unless changed, one
 * facility is sought per incident and routes are returned, while directions, facilities and
 * incidents are not.
 */
package com.esri.core.internal.tasks.na;

import com.esri.core.internal.tasks.network.NAServiceParameters;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.tasks.na.NAFeatures;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * The parameters of a closest-facility solve: the facilities, the incidents,
 * how many facilities to find for each incident, and what to return.
 */
public class ClosestFacilityParams extends NAServiceParameters {
  private static final long serialVersionUID = 1L;

  private NAFeatures facilities;
  private NAFeatures incidents;
  /**
   * The number of facilities to find for each incident; it is 1 unless set here or replaced by
   * readDefaults.
   */
  private int defaultTargetFacilityCount = 1;
  private boolean returnDirections;
  private boolean returnRoutes = true;
  private boolean returnFacilities;
  private boolean returnIncidents;

  public NAFeatures getFacilities() {
    return facilities;
  }

  public void setFacilities(NAFeatures facilities) {
    this.facilities = facilities;
  }

  public NAFeatures getIncidents() {
    return incidents;
  }

  public void setIncidents(NAFeatures incidents) {
    this.incidents = incidents;
  }

  public int getDefaultTargetFacilityCount() {
    return defaultTargetFacilityCount;
  }

  public void setDefaultTargetFacilityCount(int defaultTargetFacilityCount) {
    this.defaultTargetFacilityCount = defaultTargetFacilityCount;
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

  public boolean isReturnFacilities() {
    return returnFacilities;
  }

  public void setReturnFacilities(boolean returnFacilities) {
    this.returnFacilities = returnFacilities;
  }

  public boolean isReturnIncidents() {
    return returnIncidents;
  }

  public void setReturnIncidents(boolean returnIncidents) {
    this.returnIncidents = returnIncidents;
  }

  @Override
  public Map<String, String> generateRequestParams() throws Exception {
    // The base parameters are built first, and the keys below are added to that same map.
    Map<String, String> params = super.generateRequestParams();
    put(params, "facilities", facilities);
    put(params, "incidents", incidents);
    put(params, "defaultTargetFacilityCount", defaultTargetFacilityCount);
    put(params, "returnDirections", returnDirections);
    // The returnRoutes field is sent under the service's returnCFRoutes name.
    put(params, "returnCFRoutes", returnRoutes);
    put(params, "returnFacilities", returnFacilities);
    put(params, "returnIncidents", returnIncidents);
    return params;
  }

  @Override
  protected void readDefaults(JsonNode layer) {
    // The base defaults are read first. Then the count is read from the layer's JSON through
    // JsonUtils.readInt, with the current count passed as its third argument.
    super.readDefaults(layer);
    defaultTargetFacilityCount = JsonUtils.readInt(layer, "defaultTargetFacilityCount",
        defaultTargetFacilityCount);
  }
}
