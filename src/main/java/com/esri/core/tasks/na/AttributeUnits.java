package com.esri.core.tasks.na;

/**
 * An enumeration of the different units that can be used by the cost attributes
 * of a network dataset. Four of these units represent elapsed time: DAYS,
 * HOURS, MINUTES, SECONDS.
 */
public enum AttributeUnits {
  /**
   * Unknown units.
   */
  UNKNOWN("esriUnknownUnits"),
  /**
   * Feet.
   */
  FEET("esriNAUFeet"),
  /**
   * Miles.
   */
  MILES("esriNAUMiles"),
  /**
   * Meters.
   */
  METERS("esriNAUMeters"),
  /**
   * Kilometers.
   */
  KILOMETERS("esriNAUKilometers"),
  /**
   * Nautical miles.
   */
  NAUTICAL_MILES("esriNAUNauticalMiles"),
  /**
   * Degrees.
   */
  DECIMAL_DEGREES("esriNAUDecimalDegrees"),

  /**
   * Minutes.
   */
  MINUTES("esriNAUMinutes"),
  /**
   * Hours.
   */
  HOURS("esriNAUHours"),
  /**
   * Seconds.
   */
  SECONDS("esriNAUSeconds"),
  /**
   * Days.
   */
  DAYS("esriNAUDays"),

  /**
   * Inches.
   */
  INCHES("esriNAUInches"),
  /**
   * Millimeters.
   */
  MILLIMETERS("esriNAUMillimeters"),
  /**
   * Centimeters.
   */
  CENTIMETERS("esriNAUCentimeters"),
  /**
   * Decimeters.
   */
  DECIMETERS("esriNAUDecimeters"),
  /**
   * Yards.
   */
  YARDS("esriNAUYards");

  private String mType;

  /**
   * mType is the service string matched by fromString, for example "esriNAUMiles" for MILES.
   */
  AttributeUnits(String type) {
    mType = type;
  }

  /**
   * Converts a string into an AttributeUnits constant.
   * 
   * @param text
   *          String to be converted.
   * @return Returns the converted string as an AttributeUnits constant.
   */
  public static AttributeUnits fromString(String text) {
    // The search is linear over all constants. Unmatched or null text yields UNKNOWN and never
    // null, because equals(null) is false.
    for (AttributeUnits units : AttributeUnits.values()) {
      if (units.mType.equals(text)) {
        return units;
      }
    }
    return UNKNOWN;
  }

  /**
   * The index follows declaration order, so 0 maps to UNKNOWN and 2 to MILES; reordering the
   * constants changes this mapping. Values outside 0 to 15 return null.
   */
  static AttributeUnits fromInteger(int value) {
    AttributeUnits[] as = AttributeUnits.values();
    if (!(value >= 0 && value < as.length)) {
      return null;
    }

    return as[value];
  }

  static boolean isLengthUnit(AttributeUnits units) {
    // Everything except UNKNOWN and the four time units counts as a length unit, DECIMAL_DEGREES
    // included.
    return !(units == AttributeUnits.UNKNOWN || isTimeUnit(units));
  }

  static boolean isTimeUnit(AttributeUnits units) {
    return (units == HOURS) || (units == MINUTES) || (units == SECONDS)
        || (units == DAYS);
  }
}
