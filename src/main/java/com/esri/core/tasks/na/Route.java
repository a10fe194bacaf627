package com.esri.core.tasks.na;

import com.esri.core.geometry.Envelope;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.List;

/**
 * A route result holding the route graphic, its totals and its directions.
 * 
 */

public class Route {

  /**
   * Prefixes joined to an attribute name to form the graphic's attribute keys; for a name "Length"
   * the keys are "Total_Length", "TotalViolation_Length" and "TotalWait_Length".
   */
  private static final String totalPrefix = "Total_";
  private static final String violationPrefix = "TotalViolation_";
  private static final String waitPrefix = "TotalWait_";

  Graphic route;
  String routeName;
  double totalMiles;
  double totalKilometers;
  double totalTime;
  double totalViolationTime;
  double totalDriveTime;
  double totalWaitTime;
  int routeID;
  Envelope envelope;
  List<RouteDirection> routingDirections;

  /**
   * Package-private, so routes are built only inside this package. The directions list starts
   * empty rather than null, which getRoutingDirections and updateConvenience rely on; the zero
   * assignments match the field defaults.
   */
  Route() {
    this.totalLength = 0.0;
    this.totalMiles = 0.0;
    this.totalKilometers = 0.0;
    this.totalTime = 0.0;
    this.totalDriveTime = 0.0;
    this.totalWaitTime = 0.0;
    this.totalViolationTime = 0.0;
    this.totalStopTime = 0.0;
    this.routingDirections = new ArrayList<RouteDirection>();

  }
  double totalLength;
  double totalStopTime;

  /**
   * Gets the graphic representing the route.
   * 
   * @return The route as a Graphic.
   */
  public Graphic getRouteGraphic() {
    return route;
  }

  /**
   * Gets the route name.
   * 
   * @return The route name.
   */
  public String getRouteName() {
    return routeName;
  }

  /**
   * Gets the total miles.
   * 
   * @return The total miles.
   */
  public double getTotalMiles() {
    return totalMiles;
  }

  /**
   * Gets the total kilometers.
   * 
   * @return The total kilometers.
   */
  public double getTotalKilometers() {
    return totalKilometers;
  }

  /**
   * Gets the total minutes.
   * 
   * @return The total minutes.
   */
  public double getTotalMinutes() {
    return totalTime;
  }

  /**
   * Gets the total violation minutes.
   * 
   * @return The total violation minutes.
   */
  public double getTotalViolationMinutes() {
    return totalViolationTime;
  }

  /**
   * Gets the total wait minutes.
   * 
   * @return The total wait minutes.
   */
  public double getTotalWaitMinutes() {
    return totalWaitTime;
  }

  /**
   * Returns the envelope of the route.
   * 
   * @return The envelope which is bounding box of the route.
   */
  public Envelope getEnvelope() {
    return envelope;
  }

  /**
   * Returns the total of the specified attribute, read from the route
   * graphic's "Total_" attribute of that name.
   * 
   * @param totalName
   *          Name of the attribute.
   * @return The total of the specified attribute, or 0 if no such total is
   *         available or totalName is invalid.
   */
  public double getTotalCost(String totalName) {
    // A null totalName is concatenated as the text "Total_null" and looked up like any other name.
    // The result is 0 whenever that attribute is missing or is not a Double.
    return this.getDoubleAttributeValue(totalPrefix + totalName);
  }

  public List<RouteDirection> getRoutingDirections() {
    // Returns a copy, so adding or removing entries leaves this route unchanged, but the
    // RouteDirection objects are shared.
    return new ArrayList<RouteDirection>(routingDirections);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Must cover the same fields as equals; the miles, kilometers, wait, violation and stop totals
    // are left out of both.
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((envelope == null) ? 0 : envelope.hashCode());
    result = prime * result + ((route == null) ? 0 : route.hashCode());
    result = prime * result + routeID;
    result = prime * result
        + ((routeName == null) ? 0 : routeName.hashCode());
    result = prime
        * result
        + ((routingDirections == null) ? 0 : routingDirections.hashCode());
    long temp;
    temp = Double.doubleToLongBits(totalDriveTime);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(totalLength);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(totalTime);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Route other = (Route) obj;
    if (envelope == null) {
      if (other.envelope != null)
        return false;
    } else if (!envelope.equals(other.envelope))
      return false;
    if (route == null) {
      if (other.route != null)
        return false;
    } else if (!route.equals(other.route))
      return false;
    if (routeID != other.routeID)
      return false;
    if (routeName == null) {
      if (other.routeName != null)
        return false;
    } else if (!routeName.equals(other.routeName))
      return false;
    if (routingDirections == null) {
      if (other.routingDirections != null)
        return false;
    } else if (!routingDirections.equals(other.routingDirections))
      return false;
    // doubleToLongBits makes NaN equal to NaN and tells 0.0 apart from -0.0, unlike ==.
    if (Double.doubleToLongBits(totalDriveTime) != Double
        .doubleToLongBits(other.totalDriveTime))
      return false;
    if (Double.doubleToLongBits(totalLength) != Double
        .doubleToLongBits(other.totalLength))
      return false;
    if (Double.doubleToLongBits(totalTime) != Double
        .doubleToLongBits(other.totalTime))
      return false;
    return true;
  }

  @Override
  public String toString() {
    // %f prints six decimals, using the default locale's decimal separator.
    return String
        .format("Route [Name=%s, Miles=%f, Kilometers=%f, Minutes=%f]",
            routeName, totalMiles, totalKilometers, totalTime);
  }
  
  private double getDoubleAttributeValue(String name){
    // Any missing piece yields 0 rather than an exception. A value stored as another numeric type,
    // such as Integer, also reads as 0.
    if (name == null || name.isEmpty() || this.route == null){
      return 0.0;
    }
    Object val = this.route.getAttributeValue(name);
    return val instanceof Double? (Double)val : 0.0;
  }

  /**
   * Recomputes the convenience totals from the graphic's attributes. A null or empty attribute
   * name leaves that whole group of totals as it was.
   */
  void updateConvenience(String timeAttributeName,
      String distanceAttributeName, double timeMultiplier, 
      double distMultiplier, double distUnitConvFactor) {
    if (timeAttributeName != null && timeAttributeName.isEmpty() == false) {
      totalTime = getTotalCost(timeAttributeName) * timeMultiplier;
      totalViolationTime = getDoubleAttributeValue(violationPrefix
          + timeAttributeName) * timeMultiplier;
      totalWaitTime = getDoubleAttributeValue(waitPrefix
          + timeAttributeName)* timeMultiplier;
      // Scaled in place, unlike the totals above, which are reread each time. Each call multiplies
      // the drive time and every direction's minutes again: two calls with multiplier 60 turn 2
      // into 7200.
      totalDriveTime *= timeMultiplier;
      for (RouteDirection direction : routingDirections) {
        direction.setTime(direction.getMinutes() * timeMultiplier);
      }
    }
    if (distanceAttributeName != null && distanceAttributeName.isEmpty() == false) {
      // Both distances come from the same raw total. A total of 10 with distMultiplier 1 and
      // distUnitConvFactor 1.609344 gives totalMiles 10 and totalKilometers 16.09344.
      totalMiles = getTotalCost(distanceAttributeName) * distMultiplier;
      totalKilometers = getTotalCost(distanceAttributeName)
          * distUnitConvFactor;
    }
  }

}
