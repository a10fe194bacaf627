/*
 * Exposes the settings of a closest-facility solve as getters and setters that each read or write
 * the ClosestFacilityParams held in the inherited _params field, so this class keeps no state of
 * its own. Instances come only from this package, and _params must hold a ClosestFacilityParams
 * before any accessor is called.
 */
package com.esri.core.tasks.na;

import com.esri.core.internal.tasks.na.ClosestFacilityParams;

/**
 * The parameters of a closest-facility solve, starting from the defaults of
 * the service's closest-facility layer: the facilities, the incidents, how
 * many facilities to find for each incident, and what to return.
 */
public class ClosestFacilityParameters extends NAParameters {

  ClosestFacilityParameters() {
  }

  ClosestFacilityParams getParams() {
    // The cast throws ClassCastException when _params holds another type; a null _params passes
    // the cast, and each accessor then throws NullPointerException.
    return (ClosestFacilityParams) _params;
  }

  public NAFeatures getFacilities() {
    return getParams().getFacilities();
  }

  public void setFacilities(NAFeatures facilities) {
    getParams().setFacilities(facilities);
  }

  public NAFeatures getIncidents() {
    return getParams().getIncidents();
  }

  public void setIncidents(NAFeatures incidents) {
    getParams().setIncidents(incidents);
  }

  public int getDefaultTargetFacilityCount() {
    return getParams().getDefaultTargetFacilityCount();
  }

  public void setDefaultTargetFacilityCount(int count) {
    getParams().setDefaultTargetFacilityCount(count);
  }

  public boolean isReturnDirections() {
    return getParams().isReturnDirections();
  }

  public void setReturnDirections(boolean returnDirections) {
    getParams().setReturnDirections(returnDirections);
  }

  public boolean isReturnRoutes() {
    return getParams().isReturnRoutes();
  }

  public void setReturnRoutes(boolean returnRoutes) {
    getParams().setReturnRoutes(returnRoutes);
  }

  public boolean isReturnFacilities() {
    return getParams().isReturnFacilities();
  }

  public void setReturnFacilities(boolean returnFacilities) {
    getParams().setReturnFacilities(returnFacilities);
  }

  public boolean isReturnIncidents() {
    return getParams().isReturnIncidents();
  }

  public void setReturnIncidents(boolean returnIncidents) {
    getParams().setReturnIncidents(returnIncidents);
  }
}
