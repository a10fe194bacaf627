/*
 * Holds a closest facility solve outcome: the routes found, the facilities and incidents feature
 * sets, and the barriers and messages kept in inherited fields. fromJson streams through one
 * top-level JSON object. Directions become Route objects keyed by routeId, route features are
 * collected separately, and the other keys become FeatureSets or NAMessage lists. Only after the
 * whole object is read are features joined to routes by ObjectID, because the keys can arrive in
 * any order. Each getter builds a new container on every call.
 */
package com.esri.core.tasks.na;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Models the output from a closest facility operation.
 * 
 */
public class ClosestFacilityResult extends NAResult {

  /**
   * Starts empty and is filled only by fromJson.
   */
  private List<Route> routes = new ArrayList<Route>();
  private FeatureSet facilities = null;
  private FeatureSet incidents = null;

  /**
   * Gets an ArrayList of Route objects representing each optimal route.
   * 
   * @return An ArrayList of Route objects.
   */
  public List<Route> getRoutes() {
    // A new list on every call, so adding or removing entries does not change this result. The
    // Route elements are the same instances, which is why ClosestFacilityTask.solve can update
    // each route in place.
    return new ArrayList<Route>(routes);
  }

  /**
   * Returns a FeatureSet object containing the facility points used in solving
   * the closest facility task.
   * 
   * @return The facilities FeatureSet.
   */
  public FeatureSet getFacilities() {
    // Null when the JSON had no "facilities" key.
    if (null == facilities) {
      return null;
    }
    // The new FeatureSet gets only the graphics and the spatial reference. Any other FeatureSet
    // properties are not carried over.
    FeatureSet result = new FeatureSet();
    result.setGraphics(facilities.getGraphics());
    result.setSpatialReference(facilities.getSpatialReference());
    return result;
  }

  /**
   * Returns a FeatureSet object containing the incident points used in solving
   * the closest facility task.
   * 
   * @return The incidents FeatureSet.
   */
  public FeatureSet getIncidents() {
    if (null == incidents) {
      return null;
    }
    FeatureSet result = new FeatureSet();
    result.setGraphics(incidents.getGraphics());
    result.setSpatialReference(incidents.getSpatialReference());
    return result;
  }

  /**
   * Parses a closest facility result. Route directions are matched to the
   * route features by their ObjectID attribute; without directions each route
   * feature becomes its own Route.
   */
  public static ClosestFacilityResult fromJson(JsonParser jsonParser)
      throws Exception {
    if (!JsonUtils.isObjectStart(jsonParser)) {
      return null;
    }

    ClosestFacilityResult result = new ClosestFacilityResult();
    // Keyed by routeId. If two directions entries share a routeId, the later one replaces the
    // earlier.
    HashMap<Integer, Route> routeMap = new HashMap<Integer, Route>();
    // Features are held back here because "routes" may come before "directions" in the JSON, and
    // the join can only happen once both are read.
    ArrayList<Graphic> routesListFeatures = new ArrayList<Graphic>();
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      // Despite its name, route holds the top-level key being read.
      String route = jsonParser.getCurrentName();
      jsonParser.nextToken();

      if ("directions".equals(route)) {

        JsonToken currentToken = jsonParser.getCurrentToken();
        if (currentToken == JsonToken.START_ARRAY) {
          while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            Route tmpRoute = new Route();
            // Each element of the directions array is read as one object of route fields.
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {

              String routeField = jsonParser.getCurrentName();
              jsonParser.nextToken();
              if ("routeId".equals(routeField))
                tmpRoute.routeID = jsonParser.getIntValue();
              else if ("routeName".equals(routeField))
                tmpRoute.routeName = jsonParser.getText();
              else if ("summary".equals(routeField)) {
                JsonToken currentToken2 = jsonParser.getCurrentToken();
                if (currentToken2 == JsonToken.START_OBJECT) {
                  while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                    String summaryField = jsonParser.getCurrentName();
                    jsonParser.nextToken();
                    if ("totalLength".equals(summaryField))
                      tmpRoute.totalLength = jsonParser.getDoubleValue();
                    else if ("totalTime".equals(summaryField))
                      tmpRoute.totalTime = jsonParser.getDoubleValue();
                    else if ("totalDriveTime".equals(summaryField))
                      tmpRoute.totalDriveTime = jsonParser.getDoubleValue();
                    else if ("envelope".equals(summaryField)) {
                      JsonToken currentToken3 = jsonParser.getCurrentToken();
                      if (currentToken3 == JsonToken.START_OBJECT) {
                        // The summary envelope is parsed as generic geometry JSON and then cast to
                        // Envelope.
                        tmpRoute.envelope = (Envelope) GeometryEngine
                            .jsonToGeometry(jsonParser).getGeometry();
                      }
                    }
                  }
                }
              } else if ("features".equals(routeField)) {
                // The following code gets the route directions.
                JsonToken currentToken2 = jsonParser.getCurrentToken();
                if (currentToken2 == JsonToken.START_ARRAY) {
                  while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    // Each call consumes one direction feature from the array, and the directions
                    // keep the array's order.
                    RouteDirection rd = RouteDirection
                        .fromJson(jsonParser);
                    tmpRoute.routingDirections.add(rd);
                  }
                }
              }
            }
            // Stored only after every field of this entry is read, so the key is the entry's final
            // routeId.
            routeMap.put(tmpRoute.routeID, tmpRoute);
          }
        }
      } else if ("routes".equals(route)) {
        // The parsed graphics are copied into the pending list; the FeatureSet wrapper itself is
        // not kept.
        Graphic[] graphicArray = FeatureSet.fromJson(jsonParser, false, -1).getGraphics();
        for (Graphic g : graphicArray) {
          routesListFeatures.add(g);
        }
      } else if ("facilities".equals(route)) {
        result.facilities = FeatureSet.fromJson(jsonParser, false, -1);
      } else if ("incidents".equals(route)) {
        result.incidents = FeatureSet.fromJson(jsonParser, false, -1);
      } else if ("barriers".equals(route)) {
        // The JSON key "barriers" fills the point barriers.
        result.pointBarriers = FeatureSet.fromJson(jsonParser, false, -1);
      } else if ("polylineBarriers".equals(route)) {
        result.polylineBarriers = FeatureSet.fromJson(jsonParser, false, -1);
      } else if ("polygonBarriers".equals(route)) {
        result.polygonBarriers = FeatureSet.fromJson(jsonParser, false, -1);
      } else if ("messages".equals(route)) {
        JsonToken currentToken2 = jsonParser.getCurrentToken();
        if (currentToken2 == JsonToken.START_ARRAY) {
          // The list is created only when "messages" is an array. Otherwise the inherited default
          // is left unchanged.
          result.messages = new ArrayList<NAMessage>();
          while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            NAMessage m = NAMessage.fromJson(jsonParser);
            result.messages.add(m);
          }
        }
      } else
        jsonParser.skipChildren();
    }
    // Join step. With directions for routeIds 1 and 2 and route features whose ObjectIDs are 1 and
    // 2, each Route gets its matching feature. Every feature's ObjectID must be an Integer that
    // matches some routeId from directions.
    if (!routeMap.isEmpty()) {
      for (Graphic fet : routesListFeatures) {
        Integer key = (Integer) fet.getAttributeValue("ObjectID");
        routeMap.get(key).route = fet;
      }
      // Route order follows HashMap iteration, not the order in the JSON.
      result.routes.addAll(routeMap.values());
    } else {
      // With no directions, each feature becomes its own Route, in the order the features
      // appeared.
      for (Graphic fet : routesListFeatures) {
        Route route = new Route();
        route.route = fet;
        result.routes.add(route);
      }
    }
    return result;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Starts from NAResult's hash, so inherited fields count as well.
    int result = super.hashCode();
    result = prime * result
        + ((facilities == null) ? 0 : facilities.hashCode());
    result = prime * result
        + ((incidents == null) ? 0 : incidents.hashCode());
    result = prime * result + ((routes == null) ? 0 : routes.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    // Inherited fields are compared first, before the class check and this class's own fields.
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    ClosestFacilityResult other = (ClosestFacilityResult) obj;
    if (facilities == null) {
      if (other.facilities != null)
        return false;
    } else if (!facilities.equals(other.facilities))
      return false;
    if (incidents == null) {
      if (other.incidents != null)
        return false;
    } else if (!incidents.equals(other.incidents))
      return false;
    if (routes == null) {
      if (other.routes != null)
        return false;
    } else if (!routes.equals(other.routes))
      return false;
    return true;
  }

  @Override
  public String toString() {
    // Prints only the facilities; routes and incidents are left out.
    return "ClosestFacilityResult [Facilities=" + facilities + "]";
  }

}
