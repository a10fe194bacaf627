/*
 * Exercises the geometry engine through fixed cases with known answers. These cover projection
 * between WGS 84 and Web Mercator and normalizing to the central meridian, relations and overlays
 * of squares, JSON and shape round trips of each geometry type, geodesic measures and
 * constructions, and military grid conversion. The last cases refuse bad JSON and an unknown
 * spatial reference and compare references given only as text. The square helper builds an
 * axis-aligned square polygon from its lower-left corner, and assertBounds compares a geometry's
 * envelope to expected bounds. Geodesic results are checked through geodesicDistance, not raw
 * coordinates, so the checks do not depend on the exact vertices produced.
 */
package com.esri.core.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.codehaus.jackson.JsonFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeometryEngineTest {
	private static final SpatialReference WGS84 = SpatialReference.create(4326);
	private static final SpatialReference WEB_MERCATOR = SpatialReference.create(3857);

	// Project a point and an envelope from WGS 84 to Web Mercator and back.
	@Test
	public void projectsBetweenWgs84AndWebMercator() {
		// Longitude 10 gives x = 6378137 × 10 × π/180 ≈ 1113194.908 m; latitude 50 gives y =
		// 6378137 × ln(tan(45° + 25°)) ≈ 6446275.841 m.
		Point point = (Point) GeometryEngine.project(new Point(10, 50), WGS84, WEB_MERCATOR);
		assertEquals(1113194.908, point.getX(), 1e-3);
		assertEquals(6446275.841, point.getY(), 1e-3);

		Envelope envelope = (Envelope) GeometryEngine.project(new Envelope(-180, 0, 10, 50), WGS84,
				SpatialReference.create(102100));
		// Longitude -180 maps to -20037508.343, the west edge of the Web Mercator world; latitude
		// 0 stays 0.
		assertEquals(-20037508.343, envelope.getXMin(), 1e-3);
		assertEquals(0, envelope.getYMin(), 1e-3);
		assertEquals(1113194.908, envelope.getXMax(), 1e-3);
		assertEquals(6446275.841, envelope.getYMax(), 1e-3);

		// The round trip returns within 1e-9 degrees of the starting point.
		Point back = (Point) GeometryEngine.project(point, WEB_MERCATOR, WGS84);
		assertEquals(10, back.getX(), 1e-9);
		assertEquals(50, back.getY(), 1e-9);

		// Normalized to the central meridian: split where it crosses the antimeridian, or shifted a world's width.
		Polyline across = new Polyline();
		across.startPath(170, 10);
		across.lineTo(190, 10);
		// The line from 170 to 190 crosses 180, so it is split into 170 to 180 and -180 to -170,
		// whose bounds run from -180 to 180.
		Polyline split = (Polyline) GeometryEngineCore.normalizeCentralMeridian(across, WGS84);
		assertEquals(2, split.getPathCount());
		assertBounds(split, -180, 10, 180, 10);
		// 200 lies 20 past 180, so it is shifted one world width of 360 to -160.
		assertEquals(-160, ((Point) GeometryEngineCore.normalizeCentralMeridian(new Point(200, 5), WGS84)).getX(), 1e-9);
		// A square starting 1000 m east of the world's east edge is shifted one world width west,
		// ending 1000 m past the west edge.
		assertBounds(GeometryEngineCore.normalizeCentralMeridian(square(20037508.342789244 + 1000, 0, 1000), WEB_MERCATOR),
				-20037508.342789244 + 1000, 0, -20037508.342789244 + 2000, 1000);
	}

	@Test
	public void relatesAndOverlaysGeometries() {
		// a spans 0 to 10, b spans 5 to 15, and beside spans 10 to 20, sharing only the edge x =
		// 10 with a.
		Polygon a = square(0, 0, 10), b = square(5, 5, 10), beside = square(10, 0, 10);
		assertTrue(GeometryEngine.intersects(a, b, WEB_MERCATOR));
		assertFalse(GeometryEngine.contains(a, b, WEB_MERCATOR));
		assertTrue(GeometryEngine.contains(a, square(2, 2, 1), WEB_MERCATOR));
		assertTrue(GeometryEngine.touches(a, beside, WEB_MERCATOR));
		assertTrue(GeometryEngine.within(new Point(1, 1), a, WEB_MERCATOR));
		// The point (15, 5) lies 5 east of a's right edge at x = 10.
		assertEquals(5, GeometryEngine.distance(a, new Point(15, 5), WEB_MERCATOR), 1e-9);
		// The corners within 8 of (3, 1), nearest first; the nearest coordinate on the edge.
		Proximity2DResult[] corners = GeometryEngine.getNearestVertices(a, new Point(3, 1), 8, 5);
		// (0,0) is √10 ≈ 3.16 away, and (10,0), vertex 3 in the order square adds corners, is √50
		// ≈ 7.07 away. (0,10) at √90 and (10,10) at √130 lie beyond 8, so there are two results.
		assertEquals(2, corners.length);
		assertEquals(Math.sqrt(10), corners[0].getDistance(), 1e-9);
		assertEquals(3, corners[1].getVertexIndex());
		// A maximum count of 1 keeps only the nearest corner.
		assertEquals(1, GeometryEngine.getNearestVertices(a, new Point(3, 1), 8, 1).length);
		// The nearest point on the boundary is straight down from (3,1) onto the bottom edge, at a
		// distance of 1.
		Proximity2DResult edge = GeometryEngine.getNearestCoordinate(a, new Point(3, 1), false);
		assertEquals(3, edge.getCoordinate().getX(), 1e-9);
		assertEquals(0, edge.getCoordinate().getY(), 1e-9);
		assertEquals(1, edge.getDistance(), 1e-9);

		// The overlap of 0 to 10 and 5 to 15 is 5 to 10 on both axes.
		assertBounds(GeometryEngine.intersect(a, b, WEB_MERCATOR), 5, 5, 10, 10);
		assertBounds(GeometryEngine.union(new Geometry[] { a, b }, WEB_MERCATOR), 0, 0, 15, 15);
		// a minus b keeps (1,1), which lies outside b, and drops (7,7), which lies inside both.
		Geometry difference = GeometryEngine.difference(a, b, WEB_MERCATOR);
		assertTrue(GeometryEngine.contains(difference, new Point(1, 1), WEB_MERCATOR));
		assertFalse(GeometryEngine.contains(difference, new Point(7, 7), WEB_MERCATOR));
		// b reaches 15, but the envelope cuts it at 10.
		assertBounds(GeometryEngine.clip(b, new Envelope(0, 0, 10, 10), WEB_MERCATOR), 5, 5, 10, 10);

		// 2 km around the point, given in kilometers against a spatial reference in meters.
		assertBounds(GeometryEngine.buffer(new Point(0, 0), WEB_MERCATOR, 2, Unit.create(9036)), -2000, -2000, 2000,
				2000);

		// A bow tie crosses itself: simplified, it is one polygon of two triangles.
		Polygon bowTie = new Polygon();
		bowTie.startPath(0, 0);
		bowTie.lineTo(10, 10);
		bowTie.lineTo(10, 0);
		bowTie.lineTo(0, 10);
		bowTie.closeAllPaths();
		// The path crosses itself at (5,5). Simplifying the result a second time must leave it
		// equal, so simplify is idempotent here.
		Geometry simple = GeometryEngine.simplify(bowTie, WEB_MERCATOR);
		assertTrue(simple instanceof Polygon);
		assertEquals(8, ((Polygon) simple).getPointCount());
		assertTrue(GeometryEngine.equals(GeometryEngine.simplify(simple, WEB_MERCATOR), simple, WEB_MERCATOR));
	}

	@Test
	public void roundTripsEachTypeThroughJsonAndShape() throws Exception {
		// One JSON per type: point, multipoint, polyline of two paths, polygon with an inner ring,
		// envelope, and an empty point with null x and y. Each is read, written back to exactly
		// the same text, and passed through shape bytes back to an equal geometry.
		String[] jsons = { "{\"x\":1.5,\"y\":-2.0,\"spatialReference\":{\"wkid\":4326}}",
				"{\"points\":[[1.0,2.0],[3.0,4.0]],\"spatialReference\":{\"wkid\":4326}}",
				"{\"paths\":[[[0.0,0.0],[1.0,1.0]],[[2.0,2.0],[3.0,3.0],[4.0,2.0]]],\"spatialReference\":{\"wkid\":4326}}",
				"{\"rings\":[[[0.0,0.0],[0.0,10.0],[10.0,10.0],[10.0,0.0],[0.0,0.0]],"
						+ "[[2.0,2.0],[8.0,2.0],[8.0,8.0],[2.0,8.0],[2.0,2.0]]],\"spatialReference\":{\"wkid\":4326}}",
				"{\"xmin\":1.0,\"ymin\":2.0,\"xmax\":3.0,\"ymax\":4.0,\"spatialReference\":{\"wkid\":4326}}",
				"{\"x\":null,\"y\":null,\"spatialReference\":{\"wkid\":4326}}" };
		for (String json : jsons) {
			MapGeometry read = GeometryEngine.jsonToGeometry(new JsonFactory().createJsonParser(json));
			assertEquals(WGS84, read.getSpatialReference());
			assertEquals(json, GeometryEngine.geometryToJson(read.getSpatialReference(), read.getGeometry()));

			Geometry geometry = read.getGeometry();
			byte[] shape = GeometryEngine.geometryToEsriShape(geometry);
			// The JSON is the assertion message, so a failure names its case.
			assertEquals(json, geometry, GeometryEngine.geometryFromEsriShape(shape, geometry.getType()));
		}
	}

	@Test
	public void measuresAndConstructsGeodesically() {
		Polyline degree = new Polyline();
		degree.startPath(0, 0);
		degree.lineTo(1, 0);
		// One degree along the equator is 111319.491 m on the WGS 84 ellipsoid, that is 6378137 ×
		// π/180.
		assertEquals(111319.491, GeometryEngine.geodesicLength(degree, WGS84, null), 1e-3);
		// The same line in Web Mercator, in kilometers.
		Geometry projected = GeometryEngine.project(degree, WGS84, WEB_MERCATOR);
		assertEquals(111.319491, GeometryEngine.geodesicLength(projected, WEB_MERCATOR, (LinearUnit) Unit.create(9036)),
				1e-6);

		// Densified at 100 km: eight pieces of the 715 km geodesic, each vertex on it (north of the parallel).
		Point west = new Point(0, 50), east = new Point(10, 50);
		Polyline parallel = new Polyline();
		parallel.startPath(west);
		parallel.lineTo(east);
		Polyline dense = (Polyline) GeometryEngine.geodesicDensifyGeometry(parallel, WGS84, 100, (LinearUnit) Unit.create(9036));
		assertEquals(9, dense.getPointCount());
		double whole = GeometryEngine.geodesicDistance(west, east, WGS84, null);
		// Vertices 1 to 7 are the inner ones. Each lies north of latitude 50, and its distances to
		// the two ends add up to the whole within 1 mm, which places it on the geodesic.
		for (int i = 1; i < 8; i++) {
			Point vertex = dense.getPoint(i);
			assertTrue(vertex.getY() > 50);
			assertEquals(whole, GeometryEngine.geodesicDistance(west, vertex, WGS84, null)
					+ GeometryEngine.geodesicDistance(vertex, east, WGS84, null), 1e-3);
		}

		// An ellipse of 2 km east-west and 1 km north-south, at four points: east, south, west, north.
		Point center = new Point(10, 50);
		// Only the first two of the four points are checked, the east one and the south one.
		Polygon ellipse = (Polygon) GeometryEngine.geodesicEllipse(center, WGS84, 2, 1, 90, 4, (LinearUnit) Unit.create(9036),
				Geometry.Type.POLYGON);
		assertEquals(5, ellipse.getPointCount());
		assertEquals(2000, GeometryEngine.geodesicDistance(center, ellipse.getPoint(0), WGS84, null), 1e-6);
		assertEquals(50, ellipse.getPoint(0).getY(), 1e-3);
		assertEquals(1000, GeometryEngine.geodesicDistance(center, ellipse.getPoint(1), WGS84, null), 1e-6);
		assertEquals(10, ellipse.getPoint(1).getX(), 1e-9);
		assertTrue(ellipse.getPoint(1).getY() < 50);
		// A quarter of a 1 km circle from north to east: out north, along the arc, back from the east.
		Polygon sector = GeometryEngine.geodesicSector(center, WGS84, 1000, 1000, 0, 90, null);
		assertEquals(center, sector.getPoint(0));
		assertEquals(10, sector.getPoint(100).getX(), 1e-9);
		assertEquals(1000, GeometryEngine.geodesicDistance(center, sector.getPoint(100), WGS84, null), 1e-6);
		Point arcEnd = sector.getPoint(sector.getPointCount() - 101);
		assertEquals(1000, GeometryEngine.geodesicDistance(center, arcEnd, WGS84, null), 1e-6);
		assertEquals(50, arcEnd.getY(), 1e-3);

		// Moved 10 km at 90 degrees, in Web Mercator: 10 km east.
		Point start = (Point) GeometryEngine.project(center, WGS84, WEB_MERCATOR);
		// start is the center projected to Web Mercator, so the 10 km are measured geodesically
		// even though the coordinates are in meters of the projection.
		Point moved = GeometryEngine.geodesicMove(start, WEB_MERCATOR, 10, (LinearUnit) Unit.create(9036), 90);
		assertEquals(10000, GeometryEngine.geodesicDistance(start, moved, WEB_MERCATOR, null), 1e-6);
		assertTrue(moved.getX() > start.getX());
		// Leaving due east, the geodesic bends toward the equator: 15 m south of the start's parallel.
		assertEquals(start.getY() - 15, moved.getY(), 1);
		// Offset 1 km: the line along the equator, moved to its left (north).
		Polyline equator = new Polyline();
		equator.startPath(0, 0);
		equator.lineTo(0.1, 0);
		// Only the two ends are checked: each keeps the longitude of its equator point, so the
		// move is purely across the line, and lies 1 km away within 0.5 m.
		Polyline offset = (Polyline) GeometryEngine.geodesicOffset(equator, WGS84, 1000, GeometryEngine.JoinType.ROUND, 0, 0);
		for (int i = 0; i < 2; i++) {
			assertEquals(1000, GeometryEngine.geodesicDistance(equator.getPoint(i), offset.getPoint(i), WGS84, null), 0.5);
			assertEquals(equator.getPoint(i).getX(), offset.getPoint(i).getX(), 1e-6);
		}
	}

	@Test
	public void convertsToAndFromMgrs() {
		// Coordinates are longitude first, then latitude.
		Point whiteHouse = new Point(-77.0365, 38.8977);
		Point inWebMercator = (Point) GeometryEngine.project(whiteHouse, WGS84, WEB_MERCATOR);
		// Precision 5 gives a five-digit easting and northing. Setting the last flag to true adds
		// the spaces, and the Web Mercator input must land on the same grid reference as the WGS
		// 84 one.
		assertEquals(Arrays.asList("18SUJ2339407395", "18S UJ 23394 07395"),
				Arrays.asList(WGS84.toMilitaryGrid(MgrsConversionMode.mgrsAutomatic, 5, false, false,
						new Point[] { whiteHouse })[0],
						WEB_MERCATOR.toMilitaryGrid(MgrsConversionMode.mgrsAutomatic, 5, false, true,
								new Point[] { inWebMercator })[0]));
		// Rounded rather than cut: northing 07395.6 becomes 07396.
		assertEquals("18SUJ2339407396", WGS84.toMilitaryGrid(MgrsConversionMode.mgrsAutomatic, 5, true, false,
				new Point[] { whiteHouse })[0]);

		// Each string is converted on its own: the readable one comes back within 1e-4 degrees of
		// the start, and the unreadable one as an empty point instead of an exception.
		Point[] back = WGS84.fromMilitaryGrid(new String[] { "18S UJ 23394 07395", "not a grid reference" },
				MgrsConversionMode.mgrsAutomatic);
		assertEquals(-77.0365, back[0].getX(), 1e-4);
		assertEquals(38.8977, back[0].getY(), 1e-4);
		assertTrue(back[1].isEmpty());
	}

	@Test
	public void refusesWhatIsNotAGeometryOrAKnownSpatialReference() throws Exception {
		// An object with no geometry keys, an array, and a point whose x is text must each throw
		// GeometryException; fail(json) names any case that did not.
		for (String json : new String[] { "{\"name\":\"not a geometry\"}", "[1,2]", "{\"x\":\"east\",\"y\":1}" }) {
			try {
				GeometryEngine.jsonToGeometry(new JsonFactory().createJsonParser(json));
				fail(json);
			} catch (GeometryException expected) {
				// not a geometry
			}
		}
		// Projecting to an id the engine does not know returns null rather than throwing, and the
		// reference has no text.
		SpatialReference unknown = SpatialReference.create(999999);
		assertNull(GeometryEngine.project(new Point(10, 50), WGS84, unknown));
		assertNull(unknown.getText());
	}

	@Test
	public void tellsApartCoordinateSystemsGivenOnlyAsText() {
		// The two texts differ only in Central_Meridian, filled in through %s. Equality must see
		// that difference, while identical text gives equal references.
		String site = "PROJCS[\"Site grid\",GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],"
				+ "PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],"
				+ "PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"Central_Meridian\",%s],UNIT[\"Meter\",1.0]]";
		SpatialReference east = SpatialReference.create(String.format(site, "9.0"));
		SpatialReference west = SpatialReference.create(String.format(site, "-3.0"));
		assertFalse(east.equals(west));
		assertTrue(east.equals(SpatialReference.create(String.format(site, "9.0"))));
	}

	/**
	 * The corners run from (x, y) up, then right, then down, and the path is closed; square(0, 0,
	 * 10) spans 0 to 10 on both axes.
	 */
	private static Polygon square(double x, double y, double size) {
		Polygon square = new Polygon();
		square.startPath(x, y);
		square.lineTo(x, y + size);
		square.lineTo(x + size, y + size);
		square.lineTo(x + size, y);
		square.closeAllPaths();
		return square;
	}

	/**
	 * Compares the geometry's envelope, not its vertices, within 1e-6 on each side.
	 */
	private static void assertBounds(Geometry geometry, double xmin, double ymin, double xmax, double ymax) {
		Envelope bounds = new Envelope();
		geometry.queryEnvelope(bounds);
		assertEquals(xmin, bounds.getXMin(), 1e-6);
		assertEquals(ymin, bounds.getYMin(), 1e-6);
		assertEquals(xmax, bounds.getXMax(), 1e-6);
		assertEquals(ymax, bounds.getYMax(), 1e-6);
	}
}
