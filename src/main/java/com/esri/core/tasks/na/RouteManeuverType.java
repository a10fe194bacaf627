package com.esri.core.tasks.na;

import com.esri.core.internal.tasks.network.NAServiceParameters;

/**
 * The maneuver of a direction, with the name that services give it.
 */
public enum RouteManeuverType {
  UNKNOWN("esriDMTUnknown"),
  STOP("esriDMTStop"),
  STRAIGHT("esriDMTStraight"),
  BEAR_LEFT("esriDMTBearLeft"),
  BEAR_RIGHT("esriDMTBearRight"),
  TURN_LEFT("esriDMTTurnLeft"),
  TURN_RIGHT("esriDMTTurnRight"),
  SHARP_LEFT("esriDMTSharpLeft"),
  SHARP_RIGHT("esriDMTSharpRight"),
  U_TURN("esriDMTUTurn"),
  FERRY("esriDMTFerry"),
  ROUNDABOUT("esriDMTRoundabout"),
  HIGHWAY_MERGE("esriDMTHighwayMerge"),
  HIGHWAY_EXIT("esriDMTHighwayExit"),
  HIGHWAY_CHANGE("esriDMTHighwayChange"),
  FORK_CENTER("esriDMTForkCenter"),
  FORK_LEFT("esriDMTForkLeft"),
  FORK_RIGHT("esriDMTForkRight"),
  DEPART("esriDMTDepart"),
  END_OF_FERRY("esriDMTEndOfFerry"),
  RAMP_RIGHT("esriDMTRampRight"),
  RAMP_LEFT("esriDMTRampLeft");

  private final String value;

  RouteManeuverType(String value) {
    this.value = value;
  }

  /** The maneuver of the service's name; UNKNOWN for a name not in the list. */
  public static RouteManeuverType fromString(String text) {
    RouteManeuverType type = NAServiceParameters.constant(RouteManeuverType.class, text);
    return type == null ? UNKNOWN : type;
  }

  @Override
  public String toString() {
    return value;
  }
}
