/*
 * Solves routes on the NAServer host and checks costs, direction texts, stop sequences and barrier
 * handling. The private solve helper projects the stops from WGS84 into the requested reference,
 * sends them with that output reference, and returns the first route. features wraps geometries in
 * an NAFeaturesAsFeature marked WGS84, using StopGraphic for points and Graphic for other shapes.
 * texts reads back the direction texts and sequence reads the Sequence attribute of the returned
 * stops. ClosestFacilityServiceAreaTest also uses URL and features.
 */
package com.esri.core.tasks.na;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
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

/**
 * An online route task describes its network, and routes through the stops in their order or in
 * the best one, around its barriers.
 */
@RunWith(HostRunner.class)
public class OnlineRouteTaskTest {

    /**
     * Root of the network analysis services installed by setUp; task paths such as /Route are
     * appended to it.
     */
    static final String URL = "http://localhost" + NAServer.ROOT;
    private static final SpatialReference WGS84 = SpatialReference.create(SpatialReference.WKID_WGS84);
    /**
     * 102100 is Web Mercator.
     */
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
        // The same stops with high visited before oak; this order is expected to be longer.
        Route roundabout = solve(task, WGS84, mill, high, oak);
        assertTrue(route.getTotalKilometers() > 2);
        assertTrue(roundabout.getTotalKilometers() > route.getTotalKilometers());
        assertTrue(route.getTotalMinutes() > 0);
        // Each stop after the first ends a leg with Arrive, and the last ends it with Finish.
        assertEquals(Arrays.asList("Start at Location 1", "Go on Mill Road", "Turn left onto Oak Avenue",
                "Arrive at Location 2", "Go on Oak Avenue", "Turn right onto High Street", "Finish at Location 3"),
                texts(route));

        // Stops in Web Mercator: the same route, answered in Web Mercator.
        Route mercator = solve(task, MERCATOR, mill, oak, high);
        // The route length must not depend on the reference the stops were sent in, to within 1e-6
        // km.
        assertEquals(route.getTotalKilometers(), mercator.getTotalKilometers(), 1e-6);
        // The first vertex is the mill stop, answered in Mercator metres.
        assertEquals(6446275.84, ((Polyline) mercator.getRouteGraphic().getGeometry()).getPoint(0).getY(), 0.01);

        try {
            // A single stop is refused by the service with this message.
            solve(task, WGS84, mill);
            fail();
        } catch (EsriServiceException e) {
            assertEquals("Insufficient number of stops", e.getMessage());
        }
    }

    @Test
    public void findsTheBestSequenceKeepingTheFirstAndLastStopsWhenAsked() throws Exception {
        RouteTask task = RouteTask.createOnlineRouteTask(URL + "/Route", null);
        // Defaults from the service; the setters below change this one object between solves.
        RouteParameters params = task.retrieveDefaultRouteTaskParameters();
        // A depot, a school, a bakery on the way to the school, and a market.
        params.setStops(features(new Point(10.0, 50.0), new Point(10.03, 50.02), new Point(10.01, 50.015),
                new Point(10.03, 50.0)));
        // Stops are returned so that their Sequence attributes can be read.
        params.setReturnStops(true);
        RouteResult given = task.solve(params);
        params.setFindBestSequence(true);
        RouteResult best = task.solve(params);
        // Without best sequence the given order is kept; with it, the bakery, stop 3, moves up to
        // second.
        assertEquals(Arrays.asList(1, 2, 3, 4), sequence(given));
        assertEquals(Arrays.asList(1, 3, 2, 4), sequence(best));
        // The reordered route must save more than a minute.
        assertTrue(best.getRoutes().get(0).getTotalMinutes() < given.getRoutes().get(0).getTotalMinutes() - 1);
        // With the last stop free, the school, stop 2, goes last: 1, 3, 4, 2.
        params.setPreserveLastStop(false);
        assertEquals(Arrays.asList(1, 3, 4, 2), sequence(task.solve(params)));
        // With the first stop free and the last kept, the bakery leads: 3, 1, 2, 4.
        params.setPreserveFirstStop(false);
        params.setPreserveLastStop(true);
        assertEquals(Arrays.asList(3, 1, 2, 4), sequence(task.solve(params)));
    }

    @Test
    public void routesAroundBarriersAndFailsWhenTheyCutTheStopsOff() throws Exception {
        RouteTask task = RouteTask.createOnlineRouteTask(URL + "/Route", null);
        RouteParameters params = task.retrieveDefaultRouteTaskParameters();
        params.setStops(features(new Point(10.0, 50.0025), new Point(10.025, 50.01)));
        params.setReturnDirections(true);
        // The route without barriers takes 4.35 minutes; the detours below are compared with it.
        assertEquals(4.35, task.solve(params).getRoutes().get(0).getTotalMinutes(), 0.01);

        // A point barrier on Church Street: round by Mill Road and Elm Avenue.
        params.setPointBarriers(features(new Point(10.015, 50.01)));
        // Returning the barriers lets the test read back where the barrier was placed.
        params.setReturnPointBarriers(true);
        RouteResult barred = task.solve(params);
        assertEquals(10.015, ((Point) barred.getPointBarriers().getGraphics()[0].getGeometry()).getX(), 1e-9);
        Route detour = barred.getRoutes().get(0);
        // The detour takes 5.04 minutes, 0.69 more than the direct route.
        assertEquals(5.04, detour.getTotalMinutes(), 0.01);
        assertEquals(Arrays.asList("Start at Location 1", "Go on West Lane", "Turn left onto Mill Road",
                "Turn left onto Elm Avenue", "Turn right onto Church Street", "Finish at Location 2"), texts(detour));

        // A polygon barrier (in Web Mercator) over Mill Road too: round by High Street.
        Polygon square = new Polygon();
        // A square ring, 0.006 wide and 0.01 tall around x 10.015, spanning latitude 50.0.
        square.startPath(10.012, 49.995);
        square.lineTo(10.018, 49.995);
        square.lineTo(10.018, 50.005);
        square.lineTo(10.012, 50.005);
        // Projected to Mercator and marked so, replacing the WGS84 mark that features sets.
        NAFeaturesAsFeature polygons = features(GeometryEngine.project(square, WGS84, MERCATOR));
        polygons.setSpatialReference(MERCATOR);
        params.setPolygonBarriers(polygons);
        // The point barrier stays set alongside the polygon, so the route has to go round by High
        // Street.
        assertTrue(texts(task.solve(params).getRoutes().get(0)).contains("Turn right onto High Street"));

        // A polyline barrier across the avenues north of Church Street: no way is left.
        Polyline fence = new Polyline();
        // A line along latitude 50.015 from 9.99 to 10.04, across the avenues north of Church
        // Street.
        fence.startPath(9.99, 50.015);
        fence.lineTo(10.04, 50.015);
        params.setPolylineBarriers(features(fence));
        // With every way blocked, the solve throws this service error.
        try {
            task.solve(params);
            fail();
        } catch (EsriServiceException e) {
            assertEquals("No path was found between the stops", e.getMessage());
        }
    }

    /**
     * Collects the text of each routing direction, in order.
     */
    private static List<String> texts(Route route) {
        List<String> texts = new ArrayList<>();
        for (RouteDirection direction : route.getRoutingDirections()) {
            texts.add(direction.getText());
        }
        return texts;
    }

    /**
     * Reads the Sequence attribute of each returned stop, in the order the service lists them.
     */
    private static List<Object> sequence(RouteResult result) {
        List<Object> sequence = new ArrayList<>();
        for (Graphic stop : result.getStops().getGraphics()) {
            sequence.add(stop.getAttributeValue("Sequence"));
        }
        return sequence;
    }

    /**
     * The projected points replace the entries of the stops array. Callers here list their points
     * as varargs, so that array is new on each call and the caller's points are left as they were.
     */
    private static Route solve(RouteTask task, SpatialReference sr, Point... stops) throws Exception {
        RouteParameters params = task.retrieveDefaultRouteTaskParameters();
        for (int i = 0; i < stops.length; i++) {
            stops[i] = (Point) GeometryEngine.project(stops[i], WGS84, sr);
        }
        NAFeaturesAsFeature features = features(stops);
        // Replaces the WGS84 mark that features sets, so the stops are read in sr.
        features.setSpatialReference(sr);
        params.setStops(features);
        params.setOutSpatialReference(sr);
        params.setReturnDirections(true);
        // Only the first route is returned.
        return task.solve(params).getRoutes().get(0);
    }

    /**
     * Points become StopGraphics and other geometries become Graphics with no attributes, all
     * marked WGS84; callers using another reference set it afterwards.
     */
    static NAFeaturesAsFeature features(Geometry... geometries) {
        List<Graphic> graphics = new ArrayList<>();
        for (Geometry geometry : geometries) {
            graphics.add(geometry instanceof Point ? new StopGraphic((Point) geometry) : new Graphic(geometry, null));
        }
        NAFeaturesAsFeature features = new NAFeaturesAsFeature(graphics);
        features.setSpatialReference(WGS84);
        return features;
    }
}
