/*
 * Turns a closest-facility solve response read from a Jackson parser into routes, facility and
 * incident feature sets, barriers and messages, and hands them out through getters that return new
 * containers. fromJson reads the top-level object once, gathering per-route direction data into a
 * map keyed by route id and route geometries into a list, and joins the two only after the whole
 * object is read, so the order of the "directions" and "routes" keys does not matter. Barriers and
 * messages go into fields inherited from NAResult, whose hashCode and equals are folded into this
 * class's own.
 */
package com.esri.core.tasks.ags.na;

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
 * Result of a Closest Facility task: the routes, facilities, incidents, barriers and messages.
 */
@Deprecated
public class ClosestFacilityResult extends NAResult {
    /**
     * Starts empty rather than null, so getRoutes and fromJson can add to it without a null check.
     */
    private List<Route> routes = new ArrayList<Route>();
    private FeatureSet facilities = null;
    private FeatureSet incidents = null;

    /**
     * @return a copy of the list of routes
     */
    public List<Route> getRoutes() {
        // The list is copied, so callers cannot add or remove routes here, but the Route objects
        // in it are shared.
        return new ArrayList<Route>(routes);
    }

    /**
     * @return a copy of the facilities, or null if none were returned
     */
    public FeatureSet getFacilities() {
        if(facilities == null)
            return null;
        
        // Only the graphics and the spatial reference are set on the new set; nothing else from
        // the stored set is carried over.
        FeatureSet res = new FeatureSet();
        res.setGraphics(facilities.getGraphics());
        res.setSpatialReference(facilities.getSpatialReference());
        return res;
    }

    /**
     * @return a copy of the incidents, or null if none were returned
     */
    public FeatureSet getIncidents() {
        if(incidents == null)
            return null;
        
        FeatureSet res = new FeatureSet();
        res.setGraphics(incidents.getGraphics());
        res.setSpatialReference(incidents.getSpatialReference());
        return res;
    }

    /**
     * Returns null unless the parser is on the start of an object, and leaves the parser on that
     * object's closing token.
     */
    public static ClosestFacilityResult fromJson(JsonParser jp) throws Exception {

        if (!JsonUtils.isObjectStart(jp))
            return null;

        ClosestFacilityResult res = new ClosestFacilityResult();
        // Keyed by routeId, so two direction entries with the same id leave only the later one.
        HashMap<Integer, Route> rtMap = new HashMap<Integer, Route>();
        // Geometries are held until parsing ends, because the "directions" key may come after
        // "routes".
        ArrayList<Graphic> rtGr = new ArrayList<Graphic>();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String key = jp.getCurrentName();
            jp.nextToken(); //Get to value
            if ("directions".equals(key)) {
                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        Route r = new Route();
                        // Each element of the directions array is read as an object whose keys are
                        // handled one by one below.
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            String key2 = jp.getCurrentName();
                            jp.nextToken(); //Get to value
                            if ("routeId".equals(key2))
                                r.routeID = jp.getIntValue();
                            else if ("routeName".equals(key2))
                                r.routeName = jp.getText();
                            else if ("summary".equals(key2)) {
                                // The summary is read only when it is an object; an "envelope"
                                // inside it is parsed as a geometry and cast to Envelope.
                                if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        String key3 = jp.getCurrentName();
                                        jp.nextToken(); //Get to value
                                        if ("totalLength".equals(key3))
                                            r.totalLength = jp.getDoubleValue();
                                        else if ("totalTime".equals(key3))
                                            r.totalTime = jp.getDoubleValue();
                                        else if ("totalDriveTime".equals(key3))
                                            r.totalDriveTime = jp.getDoubleValue();
                                        else if ("envelope".equals(key3))
                                            if (jp.getCurrentToken() == JsonToken.START_OBJECT)
                                                r.envelope = (Envelope) GeometryEngine.jsonToGeometry(jp).getGeometry();
                                    }
                                }
                            } else if ("features".equals(key2))
                                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                    // Each feature becomes one RoutingDirection, added in the
                                    // order the array lists them.
                                    while (jp.nextToken() != JsonToken.END_ARRAY)
                                        r.routingDirections.add(RoutingDirection.fromJson(jp));
                                }
                        }
                        // Stored only after the whole direction object is read, because routeId
                        // may appear after other keys.
                        rtMap.put(r.routeID, r);
                    }

                }
            } else if ("routes".equals(key)) {
                // Only the graphics are kept; the spatial reference of this feature set is not
                // stored anywhere.
                FeatureSet roFs = FeatureSet.fromJson(jp, false, -1);
                for (Graphic gr : roFs.getGraphics())
                    rtGr.add(gr);
            } else if ("facilities".equals(key))
                res.facilities = FeatureSet.fromJson(jp, false, -1);
            else if ("incidents".equals(key))
                res.incidents = FeatureSet.fromJson(jp, false, -1);
            else if ("barriers".equals(key))
                res.pointBarriers = FeatureSet.fromJson(jp, false, -1);
            else if ("polylineBarriers".equals(key))
                res.polylineBarriers = FeatureSet.fromJson(jp, false, -1);
            else if ("polygonBarriers".equals(key))
                res.polygonBarriers = FeatureSet.fromJson(jp, false, -1);

            else if ("messages".equals(key)) {
                // The list is created only for an array value, so messages stays as it was when
                // the key is missing or not an array.
                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    res.messages = new ArrayList<NAMessage>();
                    while (jp.nextToken() != JsonToken.END_ARRAY)
                        res.messages.add(NAMessage.fromJson(jp));
                }
            }

            else
                jp.skipChildren();
        }

        // join route geometries with their directions data if available
        if (!rtMap.isEmpty()) {
            // Each route graphic is matched by its ObjectID attribute; for example, a graphic with
            // ObjectID 2 becomes the route geometry of the Route whose routeId was 2.
            for (Graphic gr : rtGr) {
                Integer rtId = (Integer) gr.getAttributeValue("ObjectID");
                rtMap.get(rtId.intValue()).route = gr;
            }
            // Routes come out in HashMap iteration order, not in the order the response listed
            // them.
            res.routes.addAll(rtMap.values());
        } else { // or create just routes with geometry if no data
            // Without direction data, each graphic becomes a Route that holds only its geometry,
            // in the order the graphics were read.
            for (Graphic gr : rtGr) {
                Route r = new Route();
                r.route = gr;
                res.routes.add(r);
            }
        }

        return res;

    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the NAResult hash so the inherited barriers and messages count as well.
        int result = super.hashCode();
        result = prime * result + ((facilities == null) ? 0 : facilities.hashCode());
        result = prime * result + ((incidents == null) ? 0 : incidents.hashCode());
        result = prime * result + ((routes == null) ? 0 : routes.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The superclass check runs first, so any difference in inherited state ends the
        // comparison early.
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
        // Only the facilities are printed; routes and incidents are left out.
        return "ClosestFacilityResult [Facilities=" + facilities + "]";
    }

}
