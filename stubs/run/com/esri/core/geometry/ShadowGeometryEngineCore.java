package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.PolygonArea;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateList;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineSegment;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.operation.union.UnaryUnionOp;
import org.locationtech.proj4j.CoordinateTransform;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of GeometryEngineCore in the closed native geometry
 * engine. Shapes are decoded and encoded with the project's own shape
 * operators; projection goes to proj4j (see {@link ProjectionStandIn}),
 * relations, overlays, buffer, simplify, distance, nearest points and label
 * point to JTS, and geodesic measures to GeographicLib on the WGS 84
 * ellipsoid. Natives that no job calls keep Robolectric's empty answer.
 */
@Implements(GeometryEngineCore.class)
public class ShadowGeometryEngineCore {
	private static final GeometryFactory jts = new GeometryFactory();

	// Projection

	@Implementation
	protected static double[] nativeProjectPoint(double px, double py, int fromSRWKID, String fromSRWKT,
			int toSRWKID, String toSRWKT, String transformationsJSON) {
		CoordinateTransform transform = ProjectionStandIn.transform(fromSRWKID, fromSRWKT, toSRWKID, toSRWKT);
		return transform == null ? null : ProjectionStandIn.project(transform, px, py);
	}

	/** The bounds of the envelope's outline, projected at ten points a side. */
	@Implementation
	protected static double[] nativeProjectEnvelope(double xmin, double ymin, double xmax, double ymax,
			int fromSRWKID, String fromSRWKT, int toSRWKID, String toSRWKT, String transformationJSON) {
		CoordinateTransform transform = ProjectionStandIn.transform(fromSRWKID, fromSRWKT, toSRWKID, toSRWKT);
		if (transform == null)
			return null;
		Envelope bounds = new Envelope();
		for (int i = 0; i <= 10; i++) {
			double fx = xmin + (xmax - xmin) * i / 10, fy = ymin + (ymax - ymin) * i / 10;
			for (double[] xy : new double[][] { { fx, ymin }, { fx, ymax }, { xmin, fy }, { xmax, fy } }) {
				double[] p = ProjectionStandIn.project(transform, xy[0], xy[1]);
				if (bounds.isEmpty())
					bounds.setCoords(p[0], p[1], p[0], p[1]);
				else
					bounds.setCoords(Math.min(p[0], bounds.getXMin()), Math.min(p[1], bounds.getYMin()),
							Math.max(p[0], bounds.getXMax()), Math.max(p[1], bounds.getYMax()));
			}
		}
		return new double[] { bounds.getXMin(), bounds.getYMin(), bounds.getXMax(), bounds.getYMax() };
	}

	@Implementation
	protected static byte[] nativeProject(byte[] inputESRIShape, int fromSRWKID, String fromSRWKT, int toSRWKID,
			String toSRWKT, String transformationsJSON) {
		CoordinateTransform transform = ProjectionStandIn.transform(fromSRWKID, fromSRWKT, toSRWKID, toSRWKT);
		return transform == null ? null : shape(ProjectionStandIn.project(transform, geometry(inputESRIShape)));
	}

	// Relations

	@Implementation
	protected static boolean nativeIntersects(byte[] left, byte[] right, int wkid, String wktxt) {
		return jts(left).intersects(jts(right));
	}

	@Implementation
	protected static boolean nativeContains(byte[] left, byte[] right, int wkid, String wktxt) {
		return jts(left).contains(jts(right));
	}

	@Implementation
	protected static boolean nativeCrosses(byte[] left, byte[] right, int wkid, String wktxt) {
		return jts(left).crosses(jts(right));
	}

	@Implementation
	protected static boolean nativeTouches(byte[] left, byte[] right, int wkid, String wktxt) {
		return jts(left).touches(jts(right));
	}

	@Implementation
	protected static boolean nativeWithin(byte[] left, byte[] right, int wkid, String wktxt) {
		return jts(left).within(jts(right));
	}

	@Implementation
	protected static boolean nativeEquals(byte[] left, byte[] right, int wkid, String wktxt) {
		return jts(left).equalsTopo(jts(right));
	}

	@Implementation
	protected static double nativeDistance(byte[] left, byte[] right, int wkid, String wktxt) {
		return jts(left).distance(jts(right));
	}

	// Overlays, buffer and simplify

	@Implementation
	protected static byte[] nativeUnion(byte[][] inputGeometries, int wkid, String wktxt) {
		List<org.locationtech.jts.geom.Geometry> geometries = new ArrayList<org.locationtech.jts.geom.Geometry>();
		for (byte[] shape : inputGeometries)
			if (shape != null)
				geometries.add(jts(shape));
		return shape(UnaryUnionOp.union(geometries, jts));
	}

	@Implementation
	protected static byte[] nativeDifference(byte[] left, byte[] right, int wkid, String wktxt) {
		return shape(jts(left).difference(jts(right)));
	}

	@Implementation
	protected static byte[] nativeIntersection(byte[] left, byte[] right, int wkid, String wktxt) {
		return shape(jts(left).intersection(jts(right)));
	}

	@Implementation
	protected static byte[] nativeClip(byte[] inputGeometry, double xmin, double ymin, double xmax, double ymax,
			int wkid, String wktxt) {
		org.locationtech.jts.geom.Envelope clip = new org.locationtech.jts.geom.Envelope(xmin, xmax, ymin, ymax);
		return shape(jts(inputGeometry).intersection(jts.toGeometry(clip)));
	}

	@Implementation
	protected static byte[] nativeBuffer(byte[] inputGeometry, int wkid, String wktxt, double distance) {
		return shape(jts(inputGeometry).buffer(distance));
	}

	/** Each geometry by its own distance, the last distance for the rest; one polygon when unioned. */
	@Implementation
	protected static byte[][] nativeBuffer(byte[][] inputGeometry, int wkid, String wktxt, double[] distances,
			boolean outUnionResult) {
		List<org.locationtech.jts.geom.Geometry> buffers = new ArrayList<org.locationtech.jts.geom.Geometry>();
		for (int i = 0; i < inputGeometry.length; i++)
			if (inputGeometry[i] != null)
				buffers.add(jts(inputGeometry[i]).buffer(distances[Math.min(i, distances.length - 1)]));
		if (outUnionResult)
			return new byte[][] { shape(UnaryUnionOp.union(buffers, jts)) };
		byte[][] shapes = new byte[buffers.size()][];
		for (int i = 0; i < shapes.length; i++)
			shapes[i] = shape(buffers.get(i));
		return shapes;
	}

	/** Mends self-intersections, ring order and repeated vertices. */
	@Implementation
	protected static byte[] nativeSimplify(byte[] inputGeometry, int wkid, String wktxt) {
		return shape(GeometryFixer.fix(jts(inputGeometry)));
	}

	// Nearest points and label point

	/** x, y, index of the segment's first vertex, distance; the point itself inside a polygon when asked. */
	@Implementation
	protected static double[] nativeGetNearestCoordinate(byte[] inputGeometry, double x, double y,
			boolean bTestPolygonInterior) {
		Geometry geometry = geometry(inputGeometry);
		Coordinate point = new Coordinate(x, y);
		if (bTestPolygonInterior && geometry instanceof Polygon
				&& PreparedGeometryFactory.prepare(jts(geometry)).covers(jts.createPoint(point)))
			return new double[] { x, y, -1, 0 };
		double[] best = nearestVertex(geometry, x, y);
		if (best == null || !(geometry instanceof MultiPath))
			return best;
		MultiPath paths = (MultiPath) geometry;
		for (int path = 0; path < paths.getPathCount(); path++) {
			for (int i = paths.getPathStart(path); i + 1 < paths.getPathEnd(path); i++) {
				LineSegment segment = new LineSegment(paths.getX(i), paths.getY(i), paths.getX(i + 1),
						paths.getY(i + 1));
				Coordinate nearest = segment.closestPoint(point);
				if (nearest.distance(point) < best[3])
					best = new double[] { nearest.x, nearest.y, i, nearest.distance(point) };
			}
		}
		return best;
	}

	@Implementation
	protected static double[] nativeGetNearestVertex(byte[] inputGeometry, double x, double y) {
		return nearestVertex(geometry(inputGeometry), x, y);
	}

	@Implementation
	protected static double[] nativeLablePointForPolygon(byte[] polygon, int wkid, String wktxt) {
		org.locationtech.jts.geom.Point label = jts(polygon).getInteriorPoint();
		return label.isEmpty() ? null : new double[] { label.getX(), label.getY() };
	}

	private static double[] nearestVertex(Geometry geometry, double x, double y) {
		double[] best = null;
		if (geometry instanceof Point && !geometry.isEmpty())
			best = new double[] { ((Point) geometry).getX(), ((Point) geometry).getY(), 0,
					Math.hypot(((Point) geometry).getX() - x, ((Point) geometry).getY() - y) };
		if (geometry instanceof MultiVertexGeometry) {
			MultiVertexGeometry vertices = (MultiVertexGeometry) geometry;
			for (int i = 0; i < vertices.getPointCount(); i++) {
				double distance = Math.hypot(vertices.getX(i) - x, vertices.getY(i) - y);
				if (best == null || distance < best[3])
					best = new double[] { vertices.getX(i), vertices.getY(i), i, distance };
			}
		}
		return best;
	}

	// Geodesic measures, in meters on WGS 84

	@Implementation
	protected static double nativeGeodeticLength(byte[] inputGeometry, int wkid, String wktxt, int iSE) {
		return geodesic(inputGeometry, wkid, wktxt, false);
	}

	@Implementation
	protected static double nativeGeodesicArea(byte[] inputGeometry, int wkid, String wktxt, int iSubGeomOption) {
		return geodesic(inputGeometry, wkid, wktxt, true);
	}

	@Implementation
	protected static double nativeGeodesicDistance(double startX, double startY, double endX, double endY, int wkid,
			String wktxt, int iSubGeomOption) {
		CoordinateTransform toWgs84 = ProjectionStandIn.transform(wkid, wktxt, 4326, null);
		if (toWgs84 == null)
			return Double.NaN;
		double[] from = ProjectionStandIn.project(toWgs84, startX, startY);
		double[] to = ProjectionStandIn.project(toWgs84, endX, endY);
		return Geodesic.WGS84.Inverse(from[1], from[0], to[1], to[0]).s12;
	}

	/**
	 * The length of a polyline's paths or a polygon's rings, or the area of a
	 * polygon (outer rings clockwise add, holes take away); 0 for others, NaN
	 * in an unknown spatial reference.
	 */
	private static double geodesic(byte[] shape, int wkid, String wktxt, boolean area) {
		Geometry geometry = geometry(shape);
		if (!(geometry instanceof MultiPath) || (area && !(geometry instanceof Polygon)))
			return 0;
		CoordinateTransform toWgs84 = ProjectionStandIn.transform(wkid, wktxt, 4326, null);
		if (toWgs84 == null)
			return Double.NaN;
		MultiPath paths = (MultiPath) geometry;
		double total = 0;
		for (int path = 0; path < paths.getPathCount(); path++) {
			PolygonArea measure = new PolygonArea(Geodesic.WGS84, !(geometry instanceof Polygon));
			for (int i = paths.getPathStart(path); i < paths.getPathEnd(path); i++) {
				double[] lonLat = ProjectionStandIn.project(toWgs84, paths.getX(i), paths.getY(i));
				measure.AddPoint(lonLat[1], lonLat[0]);
			}
			// Signed area is positive counterclockwise; the reversed sign counts outer rings up.
			total += area ? measure.Compute(true, true).area : measure.Compute().perimeter;
		}
		return Math.abs(total);
	}

	// Shapes to JTS and back

	private static Geometry geometry(byte[] shape) {
		return new OperatorImportFromESRIShape().execute(0, Geometry.Type.UNKNOWN, ByteBuffer.wrap(shape));
	}

	private static byte[] shape(Geometry geometry) {
		return new OperatorExportToESRIShape().execute(0, geometry).array();
	}

	private static org.locationtech.jts.geom.Geometry jts(byte[] shape) {
		return jts(geometry(shape));
	}

	/** Polygon rings nest by containment: a ring inside an odd number of others is a hole. */
	private static org.locationtech.jts.geom.Geometry jts(Geometry geometry) {
		if (geometry instanceof Point)
			return geometry.isEmpty() ? jts.createPoint()
					: jts.createPoint(new Coordinate(((Point) geometry).getX(), ((Point) geometry).getY()));
		if (geometry instanceof MultiPoint)
			return jts.createMultiPointFromCoords(coordinates((MultiVertexGeometry) geometry, 0,
					((MultiPoint) geometry).getPointCount()));
		MultiPath paths = (MultiPath) geometry;
		List<Coordinate[]> parts = new ArrayList<Coordinate[]>();
		for (int path = 0; path < paths.getPathCount(); path++)
			parts.add(coordinates(paths, paths.getPathStart(path), paths.getPathEnd(path)));
		if (geometry instanceof Polyline) {
			LineString[] lines = new LineString[parts.size()];
			for (int i = 0; i < lines.length; i++)
				lines[i] = jts.createLineString(parts.get(i).length == 1
						? new Coordinate[] { parts.get(i)[0], parts.get(i)[0] } : parts.get(i));
			return lines.length == 1 ? lines[0] : jts.createMultiLineString(lines);
		}
		List<LinearRing> rings = new ArrayList<LinearRing>();
		for (Coordinate[] part : parts) {
			CoordinateList ring = new CoordinateList(part, false);
			ring.closeRing();
			if (ring.size() >= 4)
				rings.add(jts.createLinearRing(ring.toCoordinateArray()));
		}
		rings.sort((a, b) -> Double.compare(area(b), area(a)));
		List<LinearRing> shells = new ArrayList<LinearRing>();
		List<List<LinearRing>> holes = new ArrayList<List<LinearRing>>();
		for (LinearRing ring : rings) {
			int depth = 0, container = -1;
			for (int i = 0; i < shells.size(); i++) {
				if (jts.createPolygon(shells.get(i)).covers(ring)) {
					container = i;
					depth++;
					for (LinearRing hole : holes.get(i))
						depth += jts.createPolygon(hole).covers(ring) ? 1 : 0;
				}
			}
			if (depth % 2 == 1) {
				holes.get(container).add(ring);
			} else {
				shells.add(ring);
				holes.add(new ArrayList<LinearRing>());
			}
		}
		org.locationtech.jts.geom.Polygon[] polygons = new org.locationtech.jts.geom.Polygon[shells.size()];
		for (int i = 0; i < polygons.length; i++)
			polygons[i] = jts.createPolygon(shells.get(i), holes.get(i).toArray(new LinearRing[0]));
		return polygons.length == 1 ? polygons[0] : jts.createMultiPolygon(polygons);
	}

	private static double area(LinearRing ring) {
		return jts.createPolygon(ring).getArea();
	}

	private static Coordinate[] coordinates(MultiVertexGeometry vertices, int start, int end) {
		Coordinate[] coordinates = new Coordinate[end - start];
		for (int i = start; i < end; i++)
			coordinates[i - start] = new Coordinate(vertices.getX(i), vertices.getY(i));
		return coordinates;
	}

	/**
	 * Only the parts of the highest dimension are kept; outer rings are written
	 * clockwise and holes counterclockwise.
	 */
	private static byte[] shape(org.locationtech.jts.geom.Geometry result) {
		int dimension = result.getDimension();
		Geometry geometry = dimension == 0 ? (result instanceof org.locationtech.jts.geom.Point ? new Point() : new MultiPoint())
				: dimension == 1 ? new Polyline() : new Polygon();
		for (int i = 0; i < result.getNumGeometries(); i++) {
			org.locationtech.jts.geom.Geometry part = result.getGeometryN(i);
			if (part.getDimension() != dimension || part.isEmpty())
				continue;
			if (geometry instanceof Point)
				geometry = new Point(part.getCoordinate().x, part.getCoordinate().y);
			else if (geometry instanceof MultiPoint)
				((MultiPoint) geometry).addXY(part.getCoordinate().x, part.getCoordinate().y);
			else if (part instanceof LineString)
				addPath((MultiPath) geometry, part.getCoordinates(), false);
			else {
				org.locationtech.jts.geom.Polygon polygon = (org.locationtech.jts.geom.Polygon) part;
				addPath((MultiPath) geometry, polygon.getExteriorRing().getCoordinates(), true);
				for (int hole = 0; hole < polygon.getNumInteriorRing(); hole++)
					addPath((MultiPath) geometry, polygon.getInteriorRingN(hole).getCoordinates(), false);
			}
		}
		return shape(geometry);
	}

	private static void addPath(MultiPath paths, Coordinate[] coordinates, boolean clockwise) {
		if (paths instanceof Polygon && Orientation.isCCW(coordinates) == clockwise)
			coordinates = reversed(coordinates);
		paths.startPath(coordinates[0].x, coordinates[0].y);
		for (int i = 1; i < coordinates.length; i++)
			paths.lineTo(coordinates[i].x, coordinates[i].y);
	}

	private static Coordinate[] reversed(Coordinate[] coordinates) {
		Coordinate[] reversed = new Coordinate[coordinates.length];
		for (int i = 0; i < coordinates.length; i++)
			reversed[i] = coordinates[coordinates.length - 1 - i];
		return reversed;
	}
}
