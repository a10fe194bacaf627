/*
 * Robolectric shadow that answers GeometryEngineCore's native calls in plain Java. Each call
 * decodes its ESRI shape bytes with the package's shape import operator, converts them to JTS
 * geometry, and runs JTS, proj4j (through ProjectionStandIn) or GeographicLib on the WGS 84
 * ellipsoid. It then encodes the result back to shape bytes. Converting to JTS rebuilds polygon
 * holes from how the rings contain one another. Converting back keeps only the parts of the
 * highest dimension and writes outer rings clockwise. The Geodesy helper gives each geodesic
 * construction its transforms to and from WGS 84 longitude and latitude for the call's spatial
 * reference.
 */
package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicData;
import net.sf.geographiclib.GeodesicLine;
import net.sf.geographiclib.PolygonArea;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateList;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineSegment;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;
import org.locationtech.jts.geom.util.AffineTransformation;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;
import org.locationtech.jts.operation.buffer.OffsetCurve;
import org.locationtech.jts.operation.union.UnaryUnionOp;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of GeometryEngineCore in the closed native geometry
 * engine. Shapes are decoded and encoded with the project's own shape
 * operators; projection goes to proj4j (see {@link ProjectionStandIn}),
 * relations, overlays, buffer, simplify, distance, nearest points, label
 * point and normalizing to the central meridian to JTS, geodesic measures and
 * constructions (densify, ellipse, sector, move) to GeographicLib on the
 * WGS 84 ellipsoid, and the geodesic offset to JTS in a local projection.
 * Natives that no test calls keep Robolectric's empty answer.
 */
@Implements(GeometryEngineCore.class)
public class ShadowGeometryEngineCore {
	private static final GeometryFactory jts = new GeometryFactory();
	private static final CRSFactory crsFactory = new CRSFactory();
	private static final CoordinateTransformFactory transformFactory = new CoordinateTransformFactory();

	// Projection

	@Implementation
	protected static double[] nativeProjectPoint(double px, double py, int fromSRWKID, String fromSRWKT,
			int toSRWKID, String toSRWKT, String transformationsJSON) {
		// The transformations JSON is ignored here, so proj4j's own datum handling decides the
		// result, whereas the real engine applies the datum transformations it is given.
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
		// The relation natives here ignore wkid and wktxt. JTS tests exact planar relations on the
		// raw coordinates, without the spatial reference tolerance that the real engine applies.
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
	protected static double[][] nativeGetNearestVertices(byte[] inputGeometry, double x, double y,
			double searchRadius, int maxVertextCountToReturn) {
		List<double[]> vertices = nearestVertices(geometry(inputGeometry), x, y, searchRadius);
		return vertices.subList(0, Math.min(vertices.size(), Math.max(0, maxVertextCountToReturn)))
				.toArray(new double[0][]);
	}

	@Implementation
	protected static double[] nativeLablePointForPolygon(byte[] polygon, int wkid, String wktxt) {
		org.locationtech.jts.geom.Point label = jts(polygon).getInteriorPoint();
		return label.isEmpty() ? null : new double[] { label.getX(), label.getY() };
	}

	private static double[] nearestVertex(Geometry geometry, double x, double y) {
		List<double[]> vertices = nearestVertices(geometry, x, y, Double.POSITIVE_INFINITY);
		return vertices.isEmpty() ? null : vertices.get(0);
	}

	/**
	 * x, y, index and distance of each vertex within the radius, nearest first;
	 * a polygon's closing vertex, the copy of its ring's first, is left out.
	 */
	private static List<double[]> nearestVertices(Geometry geometry, double x, double y, double radius) {
		List<double[]> found = new ArrayList<double[]>();
		if (geometry instanceof Point && !geometry.isEmpty())
			found.add(new double[] { ((Point) geometry).getX(), ((Point) geometry).getY(), 0,
					Math.hypot(((Point) geometry).getX() - x, ((Point) geometry).getY() - y) });
		if (geometry instanceof MultiVertexGeometry) {
			MultiVertexGeometry vertices = (MultiVertexGeometry) geometry;
			for (int i = 0; i < vertices.getPointCount(); i++) {
				if (geometry instanceof Polygon && isRingEnd((Polygon) geometry, i))
					continue;
				found.add(new double[] { vertices.getX(i), vertices.getY(i), i,
						Math.hypot(vertices.getX(i) - x, vertices.getY(i) - y) });
			}
		}
		found.removeIf(vertex -> vertex[3] > radius);
		found.sort((a, b) -> Double.compare(a[3], b[3]));
		return found;
	}

	private static boolean isRingEnd(Polygon rings, int index) {
		for (int ring = 0; ring < rings.getPathCount(); ring++) {
			int start = rings.getPathStart(ring), end = rings.getPathEnd(ring) - 1;
			if (index == end && end > start && rings.getX(start) == rings.getX(end)
					&& rings.getY(start) == rings.getY(end))
				return true;
		}
		return false;
	}

	// Geodesic measures, in meters on WGS 84

	@Implementation
	protected static double nativeGeodeticLength(byte[] inputGeometry, int wkid, String wktxt, int iSE) {
		// The curve type argument is ignored in these geodesic measures, so every length, area and
		// distance here follows geodesics, while the real engine can also measure along other
		// curve types such as loxodromes.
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

	// Geodesic constructions, on WGS 84; lengths in meters, angles in radians clockwise from north

	/** Each segment follows its geodesic, with vertices no farther apart than the length. */
	@Implementation
	protected static byte[] nativeGeodesicGeometry(byte[] inputGeometry, int wkid, String wktxt,
			double maxSegmentLengthInMeters, int geom) {
		Geodesy geodesy = new Geodesy(wkid, wktxt);
		MultiPath paths = (MultiPath) geometry(inputGeometry);
		MultiPath result = paths instanceof Polygon ? new Polygon() : new Polyline();
		for (int path = 0; path < paths.getPathCount(); path++) {
			int start = paths.getPathStart(path);
			result.startPath(paths.getX(start), paths.getY(start));
			for (int i = start + 1; i < paths.getPathEnd(path); i++) {
				double[] from = geodesy.toLonLat(paths.getX(i - 1), paths.getY(i - 1));
				double[] to = geodesy.toLonLat(paths.getX(i), paths.getY(i));
				GeodesicLine line = Geodesic.WGS84.InverseLine(from[1], from[0], to[1], to[0]);
				int pieces = (int) Math.ceil(line.Distance() / maxSegmentLengthInMeters);
				for (int piece = 1; piece < pieces; piece++) {
					GeodesicData at = line.Position(line.Distance() * piece / pieces);
					double[] xy = geodesy.fromLonLat(new double[] { at.lon2, at.lat2 });
					result.lineTo(xy[0], xy[1]);
				}
				result.lineTo(paths.getX(i), paths.getY(i));
			}
		}
		return shape(result);
	}

	/** The points at the parameter angles 2 pi k / n of the ellipse, clockwise from the first semi-axis. */
	@Implementation
	protected static byte[] nativeGeodesicEllipse(double center_x, double center_y, double semiAxis1InMeters,
			double semiAxis2InMeters, double azimuthInRadians, int wkid, String wktxt, int maxPointCount,
			int outputType) {
		Geodesy geodesy = new Geodesy(wkid, wktxt);
		double[] center = geodesy.toLonLat(center_x, center_y);
		List<double[]> outline = new ArrayList<double[]>();
		for (int k = 0; k < maxPointCount; k++) {
			double t = 2 * Math.PI * k / maxPointCount;
			double along = semiAxis1InMeters * Math.cos(t), across = semiAxis2InMeters * Math.sin(t);
			outline.add(geodesy.move(center, Math.hypot(along, across), azimuthInRadians + Math.atan2(across, along)));
		}
		return outline(geodesy, outline, outputType);
	}

	/**
	 * From the center out along the start direction, along the ellipse by the
	 * sector's angle (a negative angle turns counterclockwise), and back.
	 */
	@Implementation
	protected static byte[] nativeGeodesicSector(double center_x, double center_y, int wkid, String wktxt,
			double semiAxis1InMeters, double semiAxis2InMeters, double azimuthInRadians1,
			double startDirectionInRadians, double sectorAngleInRadians, double maxPointSpacingInMeters1,
			double maxPointSpacingInMeters2, int outputType) {
		if (sectorAngleInRadians < 0) {
			startDirectionInRadians += sectorAngleInRadians;
			sectorAngleInRadians = -sectorAngleInRadians;
		}
		Geodesy geodesy = new Geodesy(wkid, wktxt);
		double[] center = geodesy.toLonLat(center_x, center_y);
		double a = semiAxis1InMeters, b = semiAxis2InMeters;
		// An arc step of the angle over which the ellipse runs at most this spacing: ds <= a * a / b * dangle.
		int arcSteps = (int) Math.ceil(sectorAngleInRadians * Math.max(a, b) * Math.max(a, b) / Math.min(a, b)
				/ maxPointSpacingInMeters1);
		List<double[]> outline = new ArrayList<double[]>();
		outline.add(center);
		for (int step = 0; step <= arcSteps; step++) {
			double direction = startDirectionInRadians + sectorAngleInRadians * step / Math.max(1, arcSteps);
			double angle = direction - azimuthInRadians1;
			double radius = a * b / Math.hypot(b * Math.cos(angle), a * Math.sin(angle));
			int radialSteps = (int) Math.ceil(radius / maxPointSpacingInMeters2);
			// Out along the first direction, back along the last.
			for (int i = 1; step == 0 && i < radialSteps; i++)
				outline.add(geodesy.move(center, radius * i / radialSteps, direction));
			outline.add(geodesy.move(center, radius, direction));
			for (int i = radialSteps - 1; step == arcSteps && i > 0; i--)
				outline.add(geodesy.move(center, radius * i / radialSteps, direction));
		}
		return outline(geodesy, outline, outputType);
	}

	@Implementation
	protected static byte[][] nativeGeodesicMove(double[] x, double[] y, int wkid, String wktxt,
			double distanceInMeters, double azimuthInRadians, int outputType) {
		Geodesy geodesy = new Geodesy(wkid, wktxt);
		byte[][] moved = new byte[x.length][];
		for (int i = 0; i < x.length; i++) {
			double[] xy = geodesy.fromLonLat(geodesy.move(geodesy.toLonLat(x[i], y[i]), distanceInMeters, azimuthInRadians));
			moved[i] = shape(new Point(xy[0], xy[1]));
		}
		return moved;
	}

	/**
	 * JTS's offset curve of each path, or buffer of each polygon, in a
	 * transverse Mercator projection centered on the geometry. As in JTS, a
	 * positive distance offsets to the left of a path and grows a polygon;
	 * points stay as they are.
	 */
	@Implementation
	protected static byte[][] nativeGeodesicOffset(byte[][] inputGeometry, int wkid, String wktxt, double dist,
			int joinType, double maxDeviation, double deltaAngleInRadians, Object progressTracker) {
		// maxDeviation, deltaAngleInRadians and progressTracker are ignored here, so JTS's default
		// quadrant segments set how smooth the curves are, unlike the real engine, which takes
		// these arguments into account.
		Geodesy geodesy = new Geodesy(wkid, wktxt);
		BufferParameters parameters = new BufferParameters();
		parameters.setJoinStyle(joinType == 0 ? BufferParameters.JOIN_ROUND
				: joinType == 1 ? BufferParameters.JOIN_BEVEL : BufferParameters.JOIN_MITRE);
		byte[][] results = new byte[inputGeometry.length][];
		for (int i = 0; i < inputGeometry.length; i++) {
			Geometry geometry = inputGeometry[i] == null ? null : geometry(inputGeometry[i]);
			if (!(geometry instanceof MultiPath)) {
				results[i] = inputGeometry[i];
				continue;
			}
			Envelope bounds = new Envelope();
			geometry.queryEnvelope(bounds);
			double[] middle = geodesy.toLonLat((bounds.getXMin() + bounds.getXMax()) / 2,
					(bounds.getYMin() + bounds.getYMax()) / 2);
			CoordinateReferenceSystem local = crsFactory.createFromParameters("local", "+proj=tmerc +lat_0="
					+ middle[1] + " +lon_0=" + middle[0] + " +k=1 +x_0=0 +y_0=0 +datum=WGS84 +units=m");
			org.locationtech.jts.geom.Geometry shape = jts(ProjectionStandIn.project(geodesy.to(local), geometry));
			org.locationtech.jts.geom.Geometry offset = geometry instanceof Polygon ? BufferOp.bufferOp(shape, dist, parameters)
					: OffsetCurve.getCurve(shape, dist, parameters.getQuadrantSegments(), parameters.getJoinStyle(),
							parameters.getMitreLimit());
			results[i] = shape(ProjectionStandIn.project(geodesy.from(local), geometry(shape(offset))));
		}
		return results;
	}

	/**
	 * The parts beyond the sides of the spatial reference's pannable extent,
	 * shifted by whole extent widths into it, split where they cross a side;
	 * unchanged without a pannable extent.
	 */
	@Implementation
	protected static byte[] nativeNormalizeCentralMeridian(byte[] inputGeometry, int wkid, String wktxt) {
		double[] extent = ShadowSpatialReference.nativeGetPannableExtent(ProjectionStandIn.id(wkid, wktxt));
		Geometry geometry = geometry(inputGeometry);
		Envelope bounds = new Envelope();
		geometry.queryEnvelope(bounds);
		if (extent == null || geometry.isEmpty() || (bounds.getXMin() >= extent[0] && bounds.getXMax() <= extent[2]))
			return inputGeometry;
		double width = extent[2] - extent[0];
		if (geometry instanceof Point) {
			double x = ((Point) geometry).getX();
			return shape(new Point(x - width * Math.floor((x - extent[0]) / width), ((Point) geometry).getY()));
		}
		org.locationtech.jts.geom.Geometry whole = jts(geometry);
		List<org.locationtech.jts.geom.Geometry> parts = new ArrayList<org.locationtech.jts.geom.Geometry>();
		for (double shift = Math.floor((bounds.getXMin() - extent[0]) / width) * width; extent[0] + shift < bounds
				.getXMax(); shift += width) {
			org.locationtech.jts.geom.Envelope band = new org.locationtech.jts.geom.Envelope(extent[0] + shift,
					extent[2] + shift, bounds.getYMin(), bounds.getYMax());
			parts.add(AffineTransformation.translationInstance(-shift, 0)
					.transform(whole.intersection(jts.toGeometry(band))));
		}
		return shape(jts.buildGeometry(parts));
	}

	/** The outline, closed, as a polygon or polyline, or its points as a multipoint. */
	private static byte[] outline(Geodesy geodesy, List<double[]> lonLats, int outputType) {
		MultiVertexGeometry outline = outputType == Geometry.Type.MULTIPOINT.value() ? new MultiPoint()
				: outputType == Geometry.Type.POLYLINE.value() ? new Polyline() : new Polygon();
		if (outline instanceof MultiPath)
			lonLats.add(lonLats.get(0));
		for (double[] lonLat : lonLats) {
			double[] xy = geodesy.fromLonLat(lonLat);
			if (outline instanceof MultiPath)
				((MultiPath) outline).lineTo(xy[0], xy[1]);
			else
				outline.addXY(xy[0], xy[1]);
		}
		return shape(outline);
	}

	/** A known spatial reference's way to and from longitude and latitude on WGS 84. */
	private static final class Geodesy {
		private final CoordinateReferenceSystem crs;
		private final CoordinateTransform toWgs84, fromWgs84;

		Geodesy(int wkid, String wktxt) {
			crs = ProjectionStandIn.crs(wkid, wktxt);
			if (crs == null)
				throw new GeometryException("Unknown spatial reference.");
			toWgs84 = ProjectionStandIn.transform(wkid, wktxt, 4326, null);
			fromWgs84 = ProjectionStandIn.transform(4326, null, wkid, wktxt);
		}

		double[] toLonLat(double x, double y) {
			return ProjectionStandIn.project(toWgs84, x, y);
		}

		double[] fromLonLat(double[] lonLat) {
			return ProjectionStandIn.project(fromWgs84, lonLat[0], lonLat[1]);
		}

		/** Longitude and latitude at this distance along the geodesic that leaves in this direction. */
		double[] move(double[] lonLat, double distance, double azimuthInRadians) {
			GeodesicData to = Geodesic.WGS84.Direct(lonLat[1], lonLat[0], Math.toDegrees(azimuthInRadians), distance);
			return new double[] { to.lon2, to.lat2 };
		}

		CoordinateTransform to(CoordinateReferenceSystem other) {
			return transformFactory.createTransform(crs, other);
		}

		CoordinateTransform from(CoordinateReferenceSystem other) {
			return transformFactory.createTransform(other, crs);
		}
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
