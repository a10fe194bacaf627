package com.esri.core.tasks.na;

/**
 * The unit of the lengths in directions.
 */
public enum DirectionsLengthUnit {
  FEET("esriNAUFeet"),
  KILOMETERS("esriNAUKilometers"),
  METERS("esriNAUMeters"),
  MILES("esriNAUMiles"),
  NAUTICAL_MILES("esriNAUNauticalMiles"),
  YARDS("esriNAUYards");

  private final String value;

  DirectionsLengthUnit(String value) {
    this.value = value;
  }

  /** The name that services give it. */
  @Override
  public String toString() {
    return value;
  }
}
