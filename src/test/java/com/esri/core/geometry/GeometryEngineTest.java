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

	// Job F7: project a point and an envelope from WGS 84 to Web Mercator and back.
	@Test
	public void projectsBetweenWgs84AndWebMercator() {
		Point point = (Point) GeometryEngine.project(new Point(10, 50), WGS84, WEB_MERCATOR);
		assertEquals(1113194.908, point.getX(), 1e-3);
		assertEquals(6446275.841, point.getY(), 1e-3);

		Envelope envelope = (Envelope) GeometryEngine.project(new Envelope(-180, 0, 10, 50), WGS84,
				SpatialReference.create(102100));
		assertEquals(-20037508.343, envelope.getXMin(), 1e-3);
		assertEquals(0, envelope.getYMin(), 1e-3);
		assertEquals(1113194.908, envelope.getXMax(), 1e-3);
		assertEquals(6446275.841, envelope.getYMax(), 1e-3);

		Point back = (Point) GeometryEngine.project(point, WEB_MERCATOR, WGS84);
		assertEquals(10, back.getX(), 1e-9);
		assertEquals(50, back.getY(), 1e-9);
	}

	@Test
	public void relatesAndOverlaysGeometries() {
		Polygon a = square(0, 0, 10), b = square(5, 5, 10), beside = square(10, 0, 10);
		assertTrue(GeometryEngine.intersects(a, b, WEB_MERCATOR));
		assertFalse(GeometryEngine.contains(a, b, WEB_MERCATOR));
		assertTrue(GeometryEngine.contains(a, square(2, 2, 1), WEB_MERCATOR));
		assertTrue(GeometryEngine.touches(a, beside, WEB_MERCATOR));
		assertTrue(GeometryEngine.within(new Point(1, 1), a, WEB_MERCATOR));
		assertEquals(5, GeometryEngine.distance(a, new Point(15, 5), WEB_MERCATOR), 1e-9);

		assertBounds(GeometryEngine.intersect(a, b, WEB_MERCATOR), 5, 5, 10, 10);
		assertBounds(GeometryEngine.union(new Geometry[] { a, b }, WEB_MERCATOR), 0, 0, 15, 15);
		Geometry difference = GeometryEngine.difference(a, b, WEB_MERCATOR);
		assertTrue(GeometryEngine.contains(difference, new Point(1, 1), WEB_MERCATOR));
		assertFalse(GeometryEngine.contains(difference, new Point(7, 7), WEB_MERCATOR));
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
		Geometry simple = GeometryEngine.simplify(bowTie, WEB_MERCATOR);
		assertTrue(simple instanceof Polygon);
		assertEquals(8, ((Polygon) simple).getPointCount());
		assertTrue(GeometryEngine.equals(GeometryEngine.simplify(simple, WEB_MERCATOR), simple, WEB_MERCATOR));
	}

	@Test
	public void roundTripsEachTypeThroughJsonAndShape() throws Exception {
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
			assertEquals(json, geometry, GeometryEngine.geometryFromEsriShape(shape, geometry.getType()));
		}
	}

	@Test
	public void measuresGeodesicLength() {
		Polyline degree = new Polyline();
		degree.startPath(0, 0);
		degree.lineTo(1, 0);
		assertEquals(111319.491, GeometryEngine.geodesicLength(degree, WGS84, null), 1e-3);
		// The same line in Web Mercator, in kilometers.
		Geometry projected = GeometryEngine.project(degree, WGS84, WEB_MERCATOR);
		assertEquals(111.319491, GeometryEngine.geodesicLength(projected, WEB_MERCATOR, (LinearUnit) Unit.create(9036)),
				1e-6);
	}

	@Test
	public void convertsToAndFromMgrs() {
		Point whiteHouse = new Point(-77.0365, 38.8977);
		Point inWebMercator = (Point) GeometryEngine.project(whiteHouse, WGS84, WEB_MERCATOR);
		assertEquals(Arrays.asList("18SUJ2339407395", "18S UJ 23394 07395"),
				Arrays.asList(WGS84.toMilitaryGrid(MgrsConversionMode.mgrsAutomatic, 5, false, false,
						new Point[] { whiteHouse })[0],
						WEB_MERCATOR.toMilitaryGrid(MgrsConversionMode.mgrsAutomatic, 5, false, true,
								new Point[] { inWebMercator })[0]));
		// Rounded rather than cut: northing 07395.6 becomes 07396.
		assertEquals("18SUJ2339407396", WGS84.toMilitaryGrid(MgrsConversionMode.mgrsAutomatic, 5, true, false,
				new Point[] { whiteHouse })[0]);

		Point[] back = WGS84.fromMilitaryGrid(new String[] { "18S UJ 23394 07395", "not a grid reference" },
				MgrsConversionMode.mgrsAutomatic);
		assertEquals(-77.0365, back[0].getX(), 1e-4);
		assertEquals(38.8977, back[0].getY(), 1e-4);
		assertTrue(back[1].isEmpty());
	}

	@Test
	public void refusesWhatIsNotAGeometryOrAKnownSpatialReference() throws Exception {
		for (String json : new String[] { "{\"name\":\"not a geometry\"}", "[1,2]", "{\"x\":\"east\",\"y\":1}" }) {
			try {
				GeometryEngine.jsonToGeometry(new JsonFactory().createJsonParser(json));
				fail(json);
			} catch (GeometryException expected) {
				// not a geometry
			}
		}
		SpatialReference unknown = SpatialReference.create(999999);
		assertNull(GeometryEngine.project(new Point(10, 50), WGS84, unknown));
		assertNull(unknown.getText());
	}

	private static Polygon square(double x, double y, double size) {
		Polygon square = new Polygon();
		square.startPath(x, y);
		square.lineTo(x, y + size);
		square.lineTo(x + size, y + size);
		square.lineTo(x + size, y);
		square.closeAllPaths();
		return square;
	}

	private static void assertBounds(Geometry geometry, double xmin, double ymin, double xmax, double ymax) {
		Envelope bounds = new Envelope();
		geometry.queryEnvelope(bounds);
		assertEquals(xmin, bounds.getXMin(), 1e-6);
		assertEquals(ymin, bounds.getYMin(), 1e-6);
		assertEquals(xmax, bounds.getXMax(), 1e-6);
		assertEquals(ymax, bounds.getYMax(), 1e-6);
	}
}
