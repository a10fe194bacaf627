/*
 * Adds the service-area inputs to the shared network-analysis parameters. The request map gets
 * facilities, breaks and the return flag after the base entries. Reading defaults adds the layer's
 * break values to those the base class reads.
 */
package com.esri.core.internal.tasks.na;

import com.esri.core.internal.tasks.network.NAServiceParameters;
import com.esri.core.tasks.na.NAFeatures;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * The parameters of a service-area solve: the facilities, the breaks (in the
 * units of the impedance) that bound each area, and whether to return the
 * facilities.
 */
public class ServiceAreaRequestParams extends NAServiceParameters {
  private static final long serialVersionUID = 1L;

  private NAFeatures facilities;
  private Double[] defaultBreaks;
  private boolean returnFacilities;

  public NAFeatures getFacilities() {
    return facilities;
  }

  public void setFacilities(NAFeatures facilities) {
    this.facilities = facilities;
  }

  public Double[] getDefaultBreaks() {
    return defaultBreaks;
  }

  public void setDefaultBreaks(Double[] defaultBreaks) {
    this.defaultBreaks = defaultBreaks;
  }

  public boolean isReturnFacilities() {
    return returnFacilities;
  }

  public void setReturnFacilities(boolean returnFacilities) {
    this.returnFacilities = returnFacilities;
  }

  @Override
  public Map<String, String> generateRequestParams() throws Exception {
    Map<String, String> params = super.generateRequestParams();
    put(params, "facilities", facilities);
    put(params, "defaultBreaks", defaultBreaks);
    // A primitive, so the key is always sent, as "false" when never set.
    put(params, "returnFacilities", returnFacilities);
    return params;
  }

  @Override
  protected void readDefaults(JsonNode layer) {
    super.readDefaults(layer);
    String[] breaks = readStrings(layer, "defaultBreaks");
    // The breaks are read as text and parsed one at a time, so numbers or numeric strings both
    // work: ["5","10"] gives {5.0, 10.0}. A missing key gives an empty array. Text that is not a
    // number throws NumberFormatException.
    defaultBreaks = new Double[breaks.length];
    for (int i = 0; i < breaks.length; i++)
      defaultBreaks[i] = Double.valueOf(breaks[i]);
  }
}
