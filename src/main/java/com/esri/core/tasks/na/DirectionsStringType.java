package com.esri.core.tasks.na;

import com.esri.core.internal.tasks.network.NAServiceParameters;

/**
 * The type of a piece of a direction's text, with the name that services
 * give it.
 */
public enum DirectionsStringType {
  GENERAL("esriDSTGeneral"),
  DEPART("esriDSTDepart"),
  ARRIVE("esriDSTArrive"),
  LENGTH("esriDSTLength"),
  TIME("esriDSTTime"),
  SUMMARY("esriDSTSummary"),
  ALT_NAME("esriDSTAltName"),
  STREET_NAME("esriDSTStreetName"),
  CROSS_STREET("esriDSTCrossStreet"),
  BRANCH("esriDSTBranch"),
  TOWARD("esriDSTToward"),
  ESTIMATED_ARRIVAL_TIME("esriDSTEstimatedArrivalTime"),
  CUMULATIVE_LENGTH("esriDSTCumulativeLength"),
  UNKNOWN("esriDSTUnknown");

  private final String value;

  DirectionsStringType(String value) {
    this.value = value;
  }

  /** The type of the service's name; UNKNOWN for a name not in the list. */
  public static DirectionsStringType fromString(String text) {
    DirectionsStringType type = NAServiceParameters.constant(DirectionsStringType.class, text);
    return type == null ? UNKNOWN : type;
  }

  @Override
  public String toString() {
    return value;
  }
}
