package com.esri.core.tasks.na;

import com.esri.core.internal.tasks.na.ServiceAreaRequestParams;

/**
 * The parameters of a service-area solve, starting from the defaults of the
 * service's service-area layer: the facilities and the breaks, in the units of
 * the impedance, that bound the areas around them.
 */
public class ServiceAreaParameters extends NAParameters {

  ServiceAreaParameters() {
  }

  ServiceAreaRequestParams getParams() {
    return (ServiceAreaRequestParams) _params;
  }

  public NAFeatures getFacilities() {
    return getParams().getFacilities();
  }

  public void setFacilities(NAFeatures facilities) {
    getParams().setFacilities(facilities);
  }

  public Double[] getDefaultBreaks() {
    return getParams().getDefaultBreaks();
  }

  public void setDefaultBreaks(Double[] defaultBreaks) {
    getParams().setDefaultBreaks(defaultBreaks);
  }

  public boolean isReturnFacilities() {
    return getParams().isReturnFacilities();
  }

  public void setReturnFacilities(boolean returnFacilities) {
    getParams().setReturnFacilities(returnFacilities);
  }
}
