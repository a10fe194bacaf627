package com.esri.core.geometry;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Stand-in for the coordinate systems of the closed native geometry engine:
 * spatial references by well-known ID, their WKT and projections, handed on to
 * proj4j and its EPSG tables. The Web Mercator IDs 102100 and 102113 are EPSG
 * 3857; other IDs above 100000 are looked up in proj4j's table of those codes. A WKT
 * counts by its outermost EPSG authority.
 */
final class ProjectionStandIn {
	private static final CRSFactory crsFactory = new CRSFactory();
	private static final CoordinateTransformFactory transformFactory = new CoordinateTransformFactory();
	private static final Pattern AUTHORITY = Pattern.compile("AUTHORITY\\[\"EPSG\", ?\"(\\d+)\"\\]");
	private static final Map<Integer, CoordinateReferenceSystem> crsCache = new HashMap<Integer, CoordinateReferenceSystem>();
	private static Properties wkts;

	private ProjectionStandIn() {
	}

	/** The ID of the spatial reference given by ID or, when that is not positive, by WKT. */
	static int id(int wkid, String wkt) {
		if (wkid > 0 || wkt == null)
			return wkid;
		Matcher authority = AUTHORITY.matcher(wkt);
		int id = 0;
		while (authority.find())
			id = Integer.parseInt(authority.group(1));
		return id;
	}

	/** The coordinate system of the ID, or null when proj4j doesn't know it. */
	static synchronized CoordinateReferenceSystem crs(int wkid) {
		if (wkid == 102100 || wkid == 102113)
			wkid = 3857;
		if (wkid <= 0)
			return null;
		if (!crsCache.containsKey(wkid)) {
			CoordinateReferenceSystem crs = null;
			try {
				crs = crsFactory.createFromName((wkid > 100000 ? "ESRI:" : "EPSG:") + wkid);
			} catch (RuntimeException unknown) {
				// stays null
			}
			crsCache.put(wkid, crs);
		}
		return crsCache.get(wkid);
	}

	static CoordinateReferenceSystem crs(int wkid, String wkt) {
		return crs(id(wkid, wkt));
	}

	/** The WKT of an EPSG ID, from proj4j-epsg's table, or null. */
	static synchronized String wkt(int wkid) {
		if (wkts == null) {
			wkts = new Properties();
			try (InputStream in = ProjectionStandIn.class.getResourceAsStream("/proj4/wkt/epsg.properties")) {
				wkts.load(in);
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
		}
		return wkts.getProperty(String.valueOf(wkid == 102100 || wkid == 102113 ? 3857 : wkid));
	}

	/** The transform between two spatial references, or null when either is unknown. */
	static CoordinateTransform transform(int fromWkid, String fromWkt, int toWkid, String toWkt) {
		CoordinateReferenceSystem from = crs(fromWkid, fromWkt), to = crs(toWkid, toWkt);
		return from == null || to == null ? null : transformFactory.createTransform(from, to);
	}

	static double[] project(CoordinateTransform transform, double x, double y) {
		ProjCoordinate result = transform.transform(new ProjCoordinate(x, y), new ProjCoordinate());
		return new double[] { result.x, result.y };
	}

	/** Projects each vertex of the geometry into a new geometry of the same shape. */
	static Geometry project(CoordinateTransform transform, Geometry geometry) {
		if (geometry instanceof Point) {
			Point point = (Point) geometry;
			if (point.isEmpty())
				return new Point();
			double[] xy = project(transform, point.getX(), point.getY());
			return new Point(xy[0], xy[1]);
		}
		MultiVertexGeometry vertices = (MultiVertexGeometry) geometry;
		MultiVertexGeometry result = geometry instanceof Polygon ? new Polygon()
				: geometry instanceof Polyline ? new Polyline() : new MultiPoint();
		for (int i = 0; i < vertices.getPointCount(); i++) {
			double[] xy = project(transform, vertices.getX(i), vertices.getY(i));
			if (result instanceof MultiPath && isPathStart((MultiPath) vertices, i))
				((MultiPath) result).startPath(xy[0], xy[1]);
			else
				result.addXY(xy[0], xy[1]);
		}
		return result;
	}

	static boolean isPathStart(MultiPath paths, int index) {
		for (int path = 0; path < paths.getPathCount(); path++)
			if (paths.getPathStart(path) == index)
				return true;
		return false;
	}

	/** Longitude and latitude in WGS 84 of a point given in the spatial reference, or null. */
	static double[] toWgs84(int wkid, String wkt, double x, double y) {
		CoordinateTransform toWgs84 = transform(wkid, wkt, 4326, null);
		return toWgs84 == null ? null : project(toWgs84, x, y);
	}
}
