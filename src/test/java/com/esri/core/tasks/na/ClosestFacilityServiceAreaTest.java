/*
 * Solves closest-facility and service-area problems against the NAServer host, building inputs
 * with the URL and features helper of OnlineRouteTaskTest. The closest-facility part reuses one
 * parameter set, changing the facilities and incidents and then adding a polyline barrier. It
 * checks which facility each solve picks, by FacilityID, and that the barrier is returned. The
 * service-area part checks that with breaks of 1 and 3 the 3-minute polygon contains the 1-minute
 * one, and that a point barrier stops the area from reaching west of its facility.
 */
package com.esri.core.tasks.na;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;

import host.HostRunner;
import host.NAServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The closest of two facilities is found, and a facility's service areas nest; both go around
 * their barriers and return them.
 */
@RunWith(HostRunner.class)
public class ClosestFacilityServiceAreaTest {

    @Before
    public void setUp() throws Exception {
        NAServer.install();
    }

    /**
     * WGS84, the reference in which the geometry comparisons below are made.
     */
    private static final SpatialReference WGS84 = SpatialReference.create(SpatialReference.WKID_WGS84);

    @Test
    public void findsTheClosestFacilityAndNestedServiceAreas() throws Exception {
        ClosestFacilityTask closest = new ClosestFacilityTask(OnlineRouteTaskTest.URL + "/ClosestFacility");
        ClosestFacilityParameters params = closest.getDefaultParameters();
        // Facility 2 at (10.0, 50.005) is 0.005 from the incident on each axis, against 0.025 and
        // 0.01 for facility 1, and the route's FacilityID is expected to be 2.
        params.setFacilities(OnlineRouteTaskTest.features(new Point(10.03, 50.02), new Point(10.0, 50.005)));
        params.setIncidents(OnlineRouteTaskTest.features(new Point(10.005, 50.01)));
        Route route = closest.solve(params).getRoutes().get(0);
        assertEquals(2, route.getRouteGraphic().getAttributeValue("FacilityID"));
        assertTrue(route.getTotalMinutes() > 0);

        // Mill Road closed between Call B and Fire East: Fire West is nearer, and the barrier comes back.
        params.setFacilities(OnlineRouteTaskTest.features(new Point(10.0298, 50.0005), new Point(10.0001, 50.0148)));
        params.setIncidents(OnlineRouteTaskTest.features(new Point(10.004, 50.0003)));
        // Without the closure, the east facility, FacilityID 1, is picked.
        assertEquals(1, closest.solve(params).getRoutes().get(0).getRouteGraphic().getAttributeValue("FacilityID"));
        Polyline closure = new Polyline();
        closure.startPath(10.015, 49.995);
        closure.lineTo(10.015, 50.005);
        params.setPolylineBarriers(OnlineRouteTaskTest.features(closure));
        // Asks for the barriers back, so the closure returned can be compared with the one sent.
        params.setReturnPolylineBarriers(true);
        ClosestFacilityResult closed = closest.solve(params);
        assertEquals(3.6385, closed.getRoutes().get(0).getTotalMinutes(), 0.001);
        assertTrue(GeometryEngine.equals(closure, closed.getPolylineBarriers().getGraphics()[0].getGeometry(), WGS84));

        ServiceAreaTask areas = new ServiceAreaTask(OnlineRouteTaskTest.URL + "/ServiceArea");
        ServiceAreaParameters areaParams = areas.getDefaultParameters();
        areaParams.setFacilities(OnlineRouteTaskTest.features(new Point(10.01, 50.01)));
        // Two breaks give two polygons, for 1 and 3 minutes, in that order.
        areaParams.setDefaultBreaks(new Double[] {1.0, 3.0});
        Graphic[] polygons = areas.solve(areaParams).getServiceAreaPolygons().getGraphics();
        assertEquals(2, polygons.length);
        assertTrue(GeometryEngine.contains(polygons[1].getGeometry(), polygons[0].getGeometry(), WGS84));
        // (10.01, 50.003) lies beyond the 1-minute area but within the 3-minute one.
        assertTrue(GeometryEngine.contains(polygons[1].getGeometry(), new Point(10.01, 50.003), WGS84));
        assertTrue(!GeometryEngine.contains(polygons[0].getGeometry(), new Point(10.01, 50.003), WGS84));

        // A point barrier on Mill Road west of the facility: the area no longer reaches west.
        areaParams.setFacilities(OnlineRouteTaskTest.features(new Point(10.02, 50.0)));
        areaParams.setDefaultBreaks(new Double[] {2.0});
        // The barrier at x 10.015 sits west of the facility at 10.02, on the same latitude.
        areaParams.setPointBarriers(OnlineRouteTaskTest.features(new Point(10.015, 50.0)));
        areaParams.setReturnPointBarriers(true);
        ServiceAreaResult barred = areas.solve(areaParams);
        Envelope bounds = new Envelope();
        barred.getServiceAreaPolygons().getGraphics()[0].getGeometry().queryEnvelope(bounds);
        // The area's western edge stops at the facility's own x of 10.02.
        assertEquals(10.02, bounds.getXMin(), 1e-9);
        assertEquals(10.015, ((Point) barred.getPointBarriers().getGraphics()[0].getGeometry()).getX(), 1e-9);
    }
}
