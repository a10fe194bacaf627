package com.esri.core.geometry;

import java.text.ParseException;

import mil.nga.mgrs.MGRS;
import mil.nga.mgrs.utm.UTM;

import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of SpatialReference in the closed native geometry
 * engine: IDs, WKT, unit, type, GCS, tolerance, pannable extent and
 * convergence angle through proj4j (see {@link ProjectionStandIn}), and MGRS
 * through mil.nga's mgrs (new-style lettering, whatever the conversion mode).
 * An unknown ID has no WKT, unit 0, and type LOCAL.
 */
@Implements(SpatialReference.class)
public class ShadowSpatialReference {
	private static final int LOCAL = 0, GEOGRAPHIC = 1, PROJECTED = 2;
	// The engine's tolerance: a millimeter, in the units of the spatial reference.
	private static final double TOLERANCE_METERS = 0.001;
	private static final double METERS_PER_DEGREE = Math.PI / 180 * 6378137;

	@Implementation
	protected static int nativeGetWKID(String wkt) {
		return ProjectionStandIn.id(0, wkt);
	}

	@Implementation
	protected static String nativeGetWKT(int wkid) {
		return ProjectionStandIn.wkt(wkid);
	}

	@Implementation
	protected static int nativeGetUnit(int wkid) {
		CoordinateReferenceSystem crs = ProjectionStandIn.crs(wkid);
		if (crs == null)
			return 0;
		if (crs.isGeographic())
			return 9102;
		double meters = crs.getProjection().getUnits().value;
		return Math.abs(meters - 0.3048) < 1e-9 ? 9002 : Math.abs(meters - 1200.0 / 3937.0) < 1e-9 ? 9003 : 9001;
	}

	@Implementation
	protected static int nativeGetCoordinateSystemType(int wkid) {
		CoordinateReferenceSystem crs = ProjectionStandIn.crs(wkid);
		return crs == null ? LOCAL : crs.isGeographic() ? GEOGRAPHIC : PROJECTED;
	}

	@Implementation
	protected static int nativeGetCoordinateSystemTypeFromWKT(String wkt) {
		return nativeGetCoordinateSystemType(ProjectionStandIn.id(0, wkt));
	}

	@Implementation
	protected static int nativeGetLatestID(int wkid) {
		return wkid == 102100 || wkid == 102113 ? 3857 : wkid;
	}

	@Implementation
	protected static int nativeGetLatestIDFromWKT(String wkt) {
		return nativeGetLatestID(ProjectionStandIn.id(0, wkt));
	}

	@Implementation
	protected static int nativeGetOldID(int wkid) {
		return wkid == 3857 ? 102100 : wkid;
	}

	@Implementation
	protected static int nativeGetOldIDFromWKT(String wkt) {
		return nativeGetOldID(ProjectionStandIn.id(0, wkt));
	}

	@Implementation
	protected static double nativeGetTolerance(int wkid, int dim) {
		CoordinateReferenceSystem crs = ProjectionStandIn.crs(wkid);
		if (crs == null)
			return TOLERANCE_METERS;
		if (crs.isGeographic())
			return TOLERANCE_METERS / METERS_PER_DEGREE;
		return TOLERANCE_METERS / crs.getProjection().getUnits().value;
	}

	/** The ID of the geographic system: the last EPSG authority inside the WKT's GEOGCS. */
	@Implementation
	protected static int nativeGetGCS(int wkid) {
		String wkt = ProjectionStandIn.wkt(wkid);
		int start = wkt == null ? -1 : wkt.indexOf("GEOGCS[");
		if (start < 0)
			return -1;
		int end = start + "GEOGCS[".length();
		for (int depth = 1; depth > 0; end++)
			depth += wkt.charAt(end) == '[' ? 1 : wkt.charAt(end) == ']' ? -1 : 0;
		return ProjectionStandIn.id(0, wkt.substring(start, end));
	}

	/** The whole world for geographic systems and Web Mercator; nothing for others. */
	@Implementation
	protected static double[] nativeGetPannableExtent(int wkid) {
		CoordinateReferenceSystem crs = ProjectionStandIn.crs(wkid);
		if (crs == null)
			return null;
		if (crs.isGeographic())
			return new double[] { -180, -90, 180, 90 };
		if (nativeGetLatestID(wkid) != 3857)
			return null;
		double half = ProjectionStandIn.project(ProjectionStandIn.transform(4326, null, wkid, null), 180, 0)[0];
		return new double[] { -half, -half, half, half };
	}

	/** Degrees from true north to grid north, positive where grid north lies east of it. */
	@Implementation
	protected static double nativeGetConvergenceAngle(double x, double y, int wkid) {
		double[] lonLat = ProjectionStandIn.toWgs84(wkid, null, x, y);
		if (lonLat == null)
			return 0;
		double[] north = ProjectionStandIn.project(ProjectionStandIn.transform(4326, null, wkid, null), lonLat[0],
				lonLat[1] + 1e-4);
		return Math.toDegrees(Math.atan2(x - north[0], north[1] - y));
	}

	@Implementation
	protected static String[] nativeToMilitaryGrid(int mgrsConversionMode, int numOfDigits, boolean rounding,
			boolean addSpaces, double[][] inputPoints, int inputSpatialReferenceID) {
		String[] result = new String[inputPoints.length];
		for (int i = 0; i < inputPoints.length; i++) {
			double[] lonLat = ProjectionStandIn.toWgs84(inputSpatialReferenceID, null, inputPoints[i][0],
					inputPoints[i][1]);
			if (lonLat == null)
				continue;
			UTM utm = UTM.from(mil.nga.grid.features.Point.degrees(lonLat[0], lonLat[1]));
			// Rounding moves the point half a cell of the precision before the grid truncates it.
			double half = rounding ? Math.pow(10, 5 - numOfDigits) / 2 : 0;
			String mgrs = UTM.create(utm.getZone(), utm.getHemisphere(), utm.getEasting() + half,
					utm.getNorthing() + half).toMGRS().coordinate(numOfDigits);
			if (addSpaces) {
				int digitsAt = mgrs.length() - 2 * numOfDigits;
				mgrs = mgrs.substring(0, digitsAt - 2) + " " + mgrs.substring(digitsAt - 2, digitsAt) + " "
						+ mgrs.substring(digitsAt, digitsAt + numOfDigits) + " " + mgrs.substring(digitsAt + numOfDigits);
			}
			result[i] = mgrs.trim();
		}
		return result;
	}

	/** A string that is not MGRS gives an empty point. */
	@Implementation
	protected static double[][] nativeFromMilitaryGrid(String[] inputMGRS, int conversionMode,
			int inputSpatialReferenceID) {
		CoordinateTransform fromWgs84 = ProjectionStandIn.transform(4326, null, inputSpatialReferenceID, null);
		double[][] result = new double[inputMGRS.length][];
		for (int i = 0; i < inputMGRS.length; i++) {
			result[i] = new double[] { Double.NaN, Double.NaN };
			try {
				mil.nga.grid.features.Point point = MGRS.parse(inputMGRS[i].replace(" ", "")).toPoint();
				if (fromWgs84 != null)
					result[i] = ProjectionStandIn.project(fromWgs84, point.getLongitude(), point.getLatitude());
			} catch (ParseException notMgrs) {
				// stays empty
			}
		}
		return result;
	}
}
