package com.esri.core.tasks.na;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.Graphic;

import host.HostRunner;
import host.NAServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** T3: an online route task describes its network, and routes through the stops in their order. */
@RunWith(HostRunner.class)
public class OnlineRouteTaskTest {

    static final String URL = "http://localhost" + NAServer.ROOT;
    private static final SpatialReference WGS84 = SpatialReference.create(SpatialReference.WKID_WGS84);
    private static final SpatialReference MERCATOR = SpatialReference.create(102100);

    @Before
    public void setUp() throws Exception {
        NAServer.install();
    }

    @Test
    public void solvesARouteThroughTheStopsInOrder() throws Exception {
        RouteTask task = RouteTask.createOnlineRouteTask(URL + "/Route", null);
        assertEquals("Meters", task.getNetworkDescription().getCostAttributes().get(1).getName());
        Point mill = new Point(10.005, 50.0), oak = new Point(10.01, 50.005), high = new Point(10.015, 50.02);

        Route route = solve(task, WGS84, mill, oak, high);
        Route roundabout = solve(task, WGS84, mill, high, oak);
        assertTrue(route.getTotalKilometers() > 2);
        assertTrue(roundabout.getTotalKilometers() > route.getTotalKilometers());
        assertTrue(route.getTotalMinutes() > 0);
        List<String> texts = new ArrayList<>();
        for (RouteDirection direction : route.getRoutingDirections()) {
            texts.add(direction.getText());
        }
        assertEquals(Arrays.asList("Start at Location 1", "Go on Mill Road", "Turn left onto Oak Avenue",
                "Arrive at Location 2", "Go on Oak Avenue", "Turn right onto High Street", "Finish at Location 3"), texts);

        // Stops in Web Mercator: the same route, answered in Web Mercator.
        Route mercator = solve(task, MERCATOR, mill, oak, high);
        assertEquals(route.getTotalKilometers(), mercator.getTotalKilometers(), 1e-6);
        assertEquals(6446275.84, ((Polyline) mercator.getRouteGraphic().getGeometry()).getPoint(0).getY(), 0.01);

        try {
            solve(task, WGS84, mill);
            fail();
        } catch (EsriServiceException e) {
            assertEquals("Insufficient number of stops", e.getMessage());
        }
    }

    private static Route solve(RouteTask task, SpatialReference sr, Point... stops) throws Exception {
        RouteParameters params = task.retrieveDefaultRouteTaskParameters();
        for (int i = 0; i < stops.length; i++) {
            stops[i] = (Point) GeometryEngine.project(stops[i], WGS84, sr);
        }
        NAFeaturesAsFeature features = features(stops);
        features.setSpatialReference(sr);
        params.setStops(features);
        params.setOutSpatialReference(sr);
        params.setReturnDirections(true);
        return task.solve(params).getRoutes().get(0);
    }

    static NAFeaturesAsFeature features(Point... points) {
        List<Graphic> graphics = new ArrayList<>();
        for (Point point : points) {
            graphics.add(new StopGraphic(point));
        }
        NAFeaturesAsFeature features = new NAFeaturesAsFeature(graphics);
        features.setSpatialReference(WGS84);
        return features;
    }
}
