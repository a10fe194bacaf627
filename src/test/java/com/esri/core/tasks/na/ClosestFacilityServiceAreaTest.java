package com.esri.core.tasks.na;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;

import host.HostRunner;
import host.NAServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** T5: the closest of two facilities is found, and a facility's service areas nest. */
@RunWith(HostRunner.class)
public class ClosestFacilityServiceAreaTest {

    @Before
    public void setUp() throws Exception {
        NAServer.install();
    }

    @Test
    public void findsTheClosestFacilityAndNestedServiceAreas() throws Exception {
        ClosestFacilityTask closest = new ClosestFacilityTask(OnlineRouteTaskTest.URL + "/ClosestFacility");
        ClosestFacilityParameters params = closest.getDefaultParameters();
        params.setFacilities(OnlineRouteTaskTest.features(new Point(10.03, 50.02), new Point(10.0, 50.005)));
        params.setIncidents(OnlineRouteTaskTest.features(new Point(10.005, 50.01)));
        Route route = closest.solve(params).getRoutes().get(0);
        assertEquals(2, route.getRouteGraphic().getAttributeValue("FacilityID"));
        assertTrue(route.getTotalMinutes() > 0);

        ServiceAreaTask areas = new ServiceAreaTask(OnlineRouteTaskTest.URL + "/ServiceArea");
        ServiceAreaParameters areaParams = areas.getDefaultParameters();
        areaParams.setFacilities(OnlineRouteTaskTest.features(new Point(10.01, 50.01)));
        areaParams.setDefaultBreaks(new Double[] {1.0, 3.0});
        Graphic[] polygons = areas.solve(areaParams).getServiceAreaPolygons().getGraphics();
        assertEquals(2, polygons.length);
        SpatialReference wgs84 = SpatialReference.create(SpatialReference.WKID_WGS84);
        assertTrue(GeometryEngine.contains(polygons[1].getGeometry(), polygons[0].getGeometry(), wgs84));
        assertTrue(GeometryEngine.contains(polygons[1].getGeometry(), new Point(10.01, 50.003), wgs84));
        assertTrue(!GeometryEngine.contains(polygons[0].getGeometry(), new Point(10.01, 50.003), wgs84));
    }
}
