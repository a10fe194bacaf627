package com.esri.core.geometry;

import com.esri.core.internal.util.ArcGISRuntimeInfo;

import java.util.List;

import org.codehaus.jackson.JsonParser;

/**
 * Provides static methods for creating and working with geometries.
 *
 * @see Geometry
 */
public class GeometryEngine {
	
	static {
		// This runs on first use of the class, so the core library is initialised before any of
		// the static methods below delegate to it.
		initializeEngine();
	}

	/**
	 * Projects a geometry from one spatial reference to another.
	 * <p/>
	 * For unknown geographic transformations, consider using
	 * {@link #getTransformations} to get a list of possible suitable
	 * transformations.
	 *
	 * @param geom
	 *            The geometry to project.
	 *
	 * @param inputSR
	 *            The geometry's input spatial reference.
	 *
	 * @param outputSR
	 *            The output spatial reference
	 *
	 * @return Projected geometry.
	 */
	public static Geometry project(Geometry geom, SpatialReference inputSR,
			SpatialReference outputSR) {

		return GeometryEngineCore.project(geom, inputSR, outputSR);
	}

	/**
	 * Projects a point to the given spatial reference.
	 *
	 * @param x
	 *            The x-coordinate of the input point.
	 *
	 * @param y
	 *            The y-coordinate of the input point.
	 *
	 * @param outputSR
	 *            The output spatial reference
	 *
	 * @return Projected point.
	 */
	public static Point project(double x, double y, SpatialReference outputSR) {
		return GeometryEngineCore.project(x, y, outputSR);
	}

	/**
	 * Projects a geometry from one spatial reference to another using the given
	 * geographic (geodetic) transformation.
	 * <p/>
	 * For unknown geographic transformations, consider using
	 * {@link #getTransformations} to get a list of possible suitable
	 * transformations.
	 *
	 *
	 * @param geom
	 *            The geometry to project.
	 *
	 * @param inputSR
	 *            The geometry's input spatial reference.
	 *
	 * @param outputSR
	 *            The output spatial reference
	 *
	 * @param tx
	 *            The geographic transformation to use, for example one created
	 *            with {@link GeographicTransformation#create(int)} or
	 *            {@link GeographicTransformation#create(String)}. May be null.
	 *
	 * @return Projected geometry.
	 */
	public static Geometry project(Geometry geom, SpatialReference inputSR,
			SpatialReference outputSR, GeographicTransformation tx) {

		// A single transformation is wrapped as a one-element composite. A null tx passes a null
		// composite through unchanged.
		CompositeGeographicTransformation ctx = null;
		if (tx != null) {
			ctx = new CompositeGeographicTransformation().add(tx);
		}

		return GeometryEngineCore.project(geom, inputSR, outputSR, ctx);
	}

	/**
	 * Projects a geometry from one spatial reference to another using the given
	 * composite geographic (geodetic) transformation.
	 * <p/>
	 * For unknown geographic transformations, consider using
	 * {@link #getTransformations} to get a list of possible suitable
	 * transformations.
	 *
	 * @param geom
	 *            The geometry to project.
	 *
	 * @param inputSR
	 *            The geometry's input spatial reference.
	 *
	 * @param outputSR
	 *            The output spatial reference
	 *
	 * @param tx
	 *            The composite geographic transformation definition for
	 *            projection.
	 * @return Projected geometry.
	 */
	public static Geometry project(Geometry geom, SpatialReference inputSR,
			SpatialReference outputSR, CompositeGeographicTransformation tx) {
		return GeometryEngineCore.project(geom, inputSR, outputSR, tx);
	}

	/**
	 * Projects a geometry from one spatial reference to another using the
	 * {@code ProjectionTransformation} definition.
	 * <p/>
	 * For unknown geographic transformations, consider using
	 * {@link #getTransformations} to get a list of possible suitable
	 * transformations.
	 *
	 *
	 * @param geom
	 *            The geometry to project.
	 * @param tx
	 *            The ProjectionTransformation definition that holds the input
	 *            and output spatial references and the geographic
	 *            transformation to use.
	 *
	 * @return Projected geometry.
	 */
	public static Geometry project(Geometry geom, ProjectionTransformation tx) {
		// tx itself must not be null: the getters are called on it directly and would throw a
		// NullPointerException.
		return project(geom, tx.getInputSR(), tx.getOutputSR(),
				tx.getGeoTransformation());
	}

	/**
	 * Returns a list of transformations that are appropriate to project a
	 * geometry from one spatial reference to another.
	 *
	 * @param fromSR
	 *            Spatial Reference of input geometry.
	 * @param toSR
	 *            Spatial Reference of output geometry.
	 * @param extent
	 *            The project extent that helps to select appropriate
	 *            transformations.
	 * @param maxTransformationCount
	 *            The maximum number of candidates to return.
	 *
	 * @return The list containing possible transformations.
	 */
	public static List<CompositeGeographicTransformation> getTransformations(
			SpatialReference fromSR, SpatialReference toSR, Envelope extent,
			int maxTransformationCount) {
		return GeometryEngineCore.getTransformations(fromSR, toSR, extent,
				maxTransformationCount);
	}

	/**
	 * Returns a list of transformations that are appropriate to project a
	 * geometry from one spatial reference to another, using an empty extent
	 * and no limit on the count.
	 *
	 * @param fromSR
	 *            Spatial Reference of input geometry.
	 * @param toSR
	 *            Spatial Reference of output geometry.
	 *
	 * @return The list containing possible transformations.
	 */
	public static List<CompositeGeographicTransformation> getTransformations(
			SpatialReference fromSR, SpatialReference toSR) {
		// An empty Envelope and a count of 0 are the defaults this overload documents as "empty
		// extent and no limit".
		return GeometryEngineCore.getTransformations(fromSR, toSR,
				new Envelope(), 0);
	}

	/**
	 * Converts a geometry in JSON format to a geometry object.
	 *
	 * @param JSONobject
	 *            JSON object
	 *
	 * @return geometry object or null If conversion fails.
	 */
	public static MapGeometry jsonToGeometry(JsonParser JSONobject) {
		// The parser is handed over as is, so the caller keeps responsibility for its position and
		// for closing it.
		return GeometryEngineCore.jsonToGeometry(JSONobject);
	}

	/**
	 * Writes a geometry into JSON string.
	 *
	 * @param spatialReferenceID
	 *            The well-known ID of the spatial reference.
	 * @param geom
	 *            The geometry object to convert.
	 *
	 * @return String containing the geometry object in JSON format representing
	 *         the Esri JSON format.
	 */
	@Deprecated
	public static String geometryToJson(int spatialReferenceID, Geometry geom) {

		// Deprecated in favour of the SpatialReference overload below, which also accepts a null
		// spatial reference.
		return GeometryEngineCore.geometryToJson(spatialReferenceID, geom);
	}

	/**
	 * Writes a geometry into JSON string.
	 *
	 * @param spatialReference
	 *            The spatial reference for the geometry. May be null.
	 * @param geom
	 *            The geometry object to convert.
	 * @return String containing the geometry object in JSON format representing
	 *         the Esri JSON format.
	 */
	public static String geometryToJson(SpatialReference spatialReference,
			Geometry geom) {
		return GeometryEngineCore.geometryToJson(spatialReference, geom);
	}

	/**
	 * Creates geometry from Esri shape buffer.
	 *
	 * @param buf
	 *            The buffer containing esri shape.
	 * @param type
	 *            Type of geometry.
	 * @return geometry object or NULL if operation fails.
	 */
	public static Geometry geometryFromEsriShape(byte[] buf, Geometry.Type type) {

		return GeometryEngineCore.geometryFromEsriShape(buf, type);
	}

	/**
	 * Converts geometry to buffer that contains esri shape.
	 *
	 * @param geom
	 *            The geometry object to convert.
	 *
	 * @return Buffer containing the esri shape or NULL if operation fails.
	 */
	public static byte[] geometryToEsriShape(Geometry geom) {
		return GeometryEngineCore.geometryToEsriShape(geom);
	}

	/**
	 * Constructs the union of the geometries.
	 *
	 * @param geoms
	 *            The geometry objects for the operation.
	 * @param sr
	 *            An optional spatial reference for the geometry union outcome.
	 *
	 * @return Geometry object equal to union of geometry objects passed in
	 *         parameter in case of success, null - otherwise.
	 */
	public static Geometry union(Geometry[] geoms, SpatialReference sr) {
		// Per its contract, this returns null on failure rather than throwing, so callers must
		// check the result.
		return GeometryEngineCore.union(geoms,sr);
	}

	/**
	 * Returns the geometry that is the set-theoretic difference between two
	 * geometries.
	 *
	 * @param geomL
	 *            The geometry object subject to difference operation
	 * @param geomR
	 *            The geometry object subtracted by difference.
	 *
	 * @param sr
	 *            An optional spatial reference for the operation outcome.
	 *
	 * @return Resulting geometry object.
	 */
	public static Geometry difference(Geometry geomL, Geometry geomR,
			SpatialReference sr) {
		return GeometryEngineCore.difference(geomL, geomR, sr);
	}

	/**
	 * Performs equality comparison on two geometries.
	 *
	 * @param geom1
	 *            The first geometry object for equality check.
	 * @param geom2
	 *            The second geometry object for equality check.
	 *
	 * @param sr
	 *            An optional spatial reference for the operation.
	 *
	 * @return <code>Boolean</code> true if two geometries are equal.
	 */
	public static boolean equals(Geometry geom1, Geometry geom2,
			SpatialReference sr) {
		return GeometryEngineCore.equals(geom1, geom2, sr);
	}

	/**
	 * Cuts the given geometries with the cutter geometry.
	 */
	static Geometry[] cutGeometries(Geometry[] As, Geometry cutter,
			SpatialReference sr) {
		// Package-private; it is reached only from within com.esri.core.geometry and has no public
		// counterpart here.
		return GeometryEngineCore.cutGeometries(As, cutter, sr);

	}

	/**
	 * Returns the geometry that is the set-theoretic intersection of two
	 * geometries.
	 *
	 * @param geom1
	 *            First geometry for intersection.
	 * @param geom2
	 *            Second geometry for intersection.
	 *
	 * @param sr
	 *            An optional spatial reference for the operation.
	 *
	 * @return The intersection geometry.
	 */
	public static Geometry intersect(Geometry geom1, Geometry geom2,
			SpatialReference sr) {
		return GeometryEngineCore.intersect(geom1, geom2, sr);
	}

	/**
	 * Indicates that the first geometry is inside the second geometry.
	 *
	 * @param geom1
	 *            The first geometry to test for containment.
	 *
	 * @param geom2
	 *            The second geometry.
	 *
	 * @param sr
	 *            The spatial reference of geometries.
	 *
	 * @return {@code true} if geom1 is inside (wholly contained by) geom2.
	 *         {@code false} otherwise.
	 *
	 */
	public static boolean within(Geometry geom1, Geometry geom2,
			SpatialReference sr) {
		return GeometryEngineCore.within(geom1, geom2, sr);
	}

	/**
	 * Tests if both geometry objects intersect. Returns true if the two
	 * geometries intersect. Otherwise, false.
	 *
	 * @param geom1
	 *            Geometry object for intersect testing.
	 * @param geom2
	 *            Another geometry object for intersect testing.
	 *
	 * @param sr
	 *            An optional spatial reference for the operation.
	 *
	 * @return True if geometries intersect.
	 */
	public static boolean intersects(Geometry geom1, Geometry geom2,
			SpatialReference sr) {
		return GeometryEngineCore.intersects(geom1, geom2, sr);
	}

	/**
	 * Tests if geometry g1 contains geometry g2.
	 *
	 * @param g1
	 *            Geometry object.
	 * @param g2
	 *            Another geometry object.
	 *
	 * @param sr
	 *            An optional spatial reference for the operation.
	 *
	 * @return True if g1 contains g2.
	 */
	public static boolean contains(Geometry g1, Geometry g2, SpatialReference sr) {
		return GeometryEngineCore.contains(g1, g2, sr);
	}

	/**
	 * Tests whether two geometries cross.
	 *
	 * @param geom1
	 *            the first geometry to test for crossing.
	 *
	 * @param geom2
	 *            the second geometry to test for crossing.
	 *
	 * @param sr
	 *            the spatial reference of the geometries.
	 *
	 * @return {@code true} if two geometries cross.
	 *
	 *
	 */
	public static boolean crosses(Geometry geom1, Geometry geom2,
			SpatialReference sr) {
		return GeometryEngineCore.crosses(geom1, geom2, sr);
	}

	/**
	 * Tests if two geometries touch each other. Returns true if the boundaries
	 * of the geometries intersect, but not their interiors. Returns false
	 * otherwise.
	 *
	 * @param geom1
	 *            Geometry object for touch testing.
	 * @param geom2
	 *            Another geometry object for touch testing.
	 *
	 * @param sr
	 *            An optional spatial reference for the operation.
	 *
	 * @return True if geometries touch.
	 */
	public static boolean touches(Geometry geom1, Geometry geom2,
			SpatialReference sr) {
		return GeometryEngineCore.touches(geom1, geom2, sr);
	}

	/**
	 * Returns the distance between two geometries.
	 *
	 * @param geom1
	 *            The first geometry.
	 * @param geom2
	 *            The second geometry.
	 *
	 * @param sr
	 *            An optional spatial reference for the operation.
	 *
	 * @return The distance between the geometries.
	 */
	public static double distance(Geometry geom1, Geometry geom2,
			SpatialReference sr) {
		return GeometryEngineCore.distance(geom1, geom2, sr);
	}

	/**
	 * This clips geom1 to the envelope env, with sr as the operation's spatial reference. All work
	 * is done by GeometryEngineCore.
	 */
	public static Geometry clip(Geometry geom1, Envelope env,
			SpatialReference sr) {
		return GeometryEngineCore.clip(geom1, env, sr);
	}

	/**
	 * Forms buffers around input geometries using the specified distances. The
	 * buffer result is a polygon.
	 *
	 * @param geoms
	 *            The geometry objects to be buffered.
	 * @param sr
	 *            An optional spatial reference for the operation.
	 * @param distances
	 *            The array of distances to be used for buffer regions around
	 *            the input geometries in given units.
	 * @param unit
	 *            A unit of measure for buffer distance.
	 * @param unionResult
	 *            A flag indicating whether to dissolve (union) buffer results
	 *            of the individual input geometries.
	 *
	 * @return Geometry array containing list of polygons in case of success, or
	 *         null if operation failed.
	 */
	public static Polygon[] buffer(Geometry[] geoms, SpatialReference sr,
			double[] distances, Unit unit, boolean unionResult) {

		// When unionResult is true the buffers are dissolved. The returned array can then be
		// shorter than geoms; it is null on failure.
		return GeometryEngineCore.buffer(geoms, sr, distances, unit, unionResult);
	}

	/**
	 * Forms a buffer around the input geometry. The buffer result is a
	 * polygon.
	 *
	 * @param geom
	 *            The geometry object to be buffered.
	 * @param sr
	 *            An optional spatial reference.
	 * @param distance
	 *            The distance to be used for all buffer regions around the
	 *            input geometry in given units.
	 * @param unit
	 *            A unit of measure for buffer distance.
	 *
	 * @return Geometry of polygon type in case of success, or null if operation
	 *         failed.
	 *
	 */
	public static Polygon buffer(Geometry geom, SpatialReference sr,
			double distance, Unit unit) {

		// Per its contract, this returns null on failure, like the array form above.
		return GeometryEngineCore.buffer(geom, sr, distance, unit);
	}

	/**
	 * Finds the coordinate of the specified geometry that is nearest to the
	 * specified point.
	 *
	 * @param inputGeometry
	 *            The geometry object to be used.
	 * @param inputPoint
	 *            The input point.
	 * @param bTestPolygonInterior
	 *            If true, polygon interior is possible target point.
	 *
	 * @return Proximity2DResult object.
	 */
	public static Proximity2DResult getNearestCoordinate(Geometry inputGeometry,
			Point inputPoint, boolean bTestPolygonInterior) {

		return GeometryEngineCore.getNearestCoordinate(inputGeometry, inputPoint, bTestPolygonInterior);

	}

	/**
	 * Finds the vertex in the input geometry that is the closest to the input
	 * point.
	 *
	 * @param inputGeometry
	 *            The geometry to be used.
	 *
	 * @param inputPoint
	 *            The input point.
	 *
	 * @return Proximity2DResult object.
	 */
	public static Proximity2DResult getNearestVertex(Geometry inputGeometry,
			Point inputPoint) {

		return GeometryEngineCore.getNearestVertex(inputGeometry, inputPoint);
	}

	/**
	 * Finds vertices in the specified geometry that are within a search radius
	 * of the specified point.
	 *
	 * @param inputGeometry
	 *            The geometry to be used.
	 * @param inputPoint
	 *            The input point.
	 * @param searchRadius
	 *            The search radius.
	 * @param maxVertexCountToReturn
	 *            The max number of the returned vertices.
	 *
	 * @return The Proximity2DResult array of vertices.
	 */
	public static Proximity2DResult[] getNearestVertices(Geometry inputGeometry,
			Point inputPoint, double searchRadius, int maxVertexCountToReturn) {
			return GeometryEngineCore.getNearestVertices(inputGeometry,
					inputPoint, searchRadius, maxVertexCountToReturn);
	}

	/**
	 * Returns a simplified instance of the input geometry that is passed in.
	 *
	 * @param geom
	 *            The geometry object.
	 *
	 * @param sr
	 *            An optional spatial reference for the operation.
	 *
	 * @return Simplified geometry.
	 */
	public static Geometry simplify(Geometry geom, SpatialReference sr) {

		return GeometryEngineCore.simplify(geom, sr);
	}

	/**
	 * Returns true if a geometry is topologically correct for its geometry
	 * type.
	 *
	 * @param geom
	 *            The input geometry.
	 *
	 * @param sr
	 *            An optional spatial reference for the operation.
	 *
	 * @return True if geometry is simple.
	 */
	static boolean isSimple(Geometry geom, SpatialReference sr) {
		// Package-private, unlike simplify(), which callers outside the package use to obtain a
		// simple geometry.
		return GeometryEngineCore.isSimpleAsFeature(geom, sr);
	}

	/**
	 * Returns the geodesic area measured on the surface of the spheroid
	 * defined by the spatial reference of the geometry.
	 *
	 * @param geom
	 *            The geometry.
	 * @param sr
	 *            An optional spatial reference for the operation.
	 * @param unit
	 *            The output geodesic area unit.
	 *
	 * @return Geodesic area.
	 */
	public static double geodesicArea(Geometry geom, SpatialReference sr,
			AreaUnit unit) {
		return GeometryEngineCore.geodesicArea(geom, sr, unit);
	}

	/**
	 * Returns the geodesic length measured on the surface of the spheroid
	 * defined by the spatial reference of the geometry.
	 *
	 * @param geom
	 *            The geometry.
	 * @param sr
	 *            An optional spatial reference for the operation.
	 * @param unit
	 *            The output geodesic length unit.
	 *
	 * @return Geodesic length.
	 */
	public static double geodesicLength(Geometry geom, SpatialReference sr,
			LinearUnit unit) {
		return GeometryEngineCore.geodesicLength(geom, sr, unit);
	}

	/**
	 * Each constant carries an explicit code, so reordering the declarations does not change what
	 * getValue() returns. Changing a number does.
	 */
	public static enum JoinType {
		ROUND(0), BEVEL(1), MITER(2), SQUARE(3);
		private int m_value;

		private JoinType(int value) {
			m_value = value;
		}

		int getValue() {
			return m_value;
		}

	}

	/**
	 * Performs geodesic offset of path segments (lines and curves).
	 * 
	 * @param geomListIn
	 *            list of input geometries
	 * @param spatialReference
	 *            the spatial reference of the input geometries
	 * @param distance
	 *            the signed distance to offset
	 * @param joinType
	 *            a joint type to use in case of multiple segments path
	 * @param bevelRatio
	 *            maximum parameter to switch from miter to bevel in case of
	 *            multiple segments path
	 * @param maxDeviation
	 *            tessellation flattening error in case of multiple segments
	 *            path
	 * @return output geometries
	 */
	public static List<Geometry> geodesicOffset(List<Geometry> geomListIn,
			SpatialReference spatialReference, double distance,
			JoinType joinType, double bevelRatio, double maxDeviation) {

		// The trailing argument is always null from this public API.
		return GeometryEngineCore.geodesicOffset(geomListIn, spatialReference,
				distance, joinType, bevelRatio, maxDeviation, null);
	}

	/**
	 * Performs geodesic offset of path segments (lines and curves) using
	 * square joins.
	 * 
	 * @param geomListIn
	 *            list of input geometries
	 * @param spatialReference
	 *            the spatial reference of the input geometries
	 * @param distance
	 *            the signed distance to offset
	 * @return output geometries
	 */
	public static List<Geometry> geodesicOffset(List<Geometry> geomListIn,
			SpatialReference spatialReference, double distance) {

		// With square joins, bevelRatio and maxDeviation are passed as 0. The documentation
		// applies them only to multiple-segment paths.
		return geodesicOffset(geomListIn, spatialReference, distance,
				JoinType.SQUARE, 0, 0);
	}

	/**
	 * Performs geodesic offset of path segments (lines and curves) of a single
	 * geometry.
	 * 
	 * @param geom
	 *            input geometry
	 * @param spatialReference
	 *            the spatial reference of the input geometry
	 * @param distance
	 *            the signed distance to offset
	 * @param joinType
	 *            a joint type to use in case of multiple segments path
	 * @param bevelRatio
	 *            maximum parameter to switch from miter to bevel in case of
	 *            multiple segments path
	 * @param maxDeviation
	 *            tessellation flattening error in case of multiple segments
	 *            path
	 * @return output geometry
	 */
	public static Geometry geodesicOffset(Geometry geom,
			SpatialReference spatialReference, double distance,
			JoinType joinType, double bevelRatio, double maxDeviation) {

		// The single-geometry form reuses the list form with a one-element list. An empty result
		// list would throw IndexOutOfBoundsException at get(0).
		java.util.List<Geometry> l = new java.util.ArrayList<Geometry>();
		l.add(geom);
		l = geodesicOffset(l, spatialReference, distance, joinType, bevelRatio,
				maxDeviation);
		return l.get(0);
	}

	/**
	 * Performs geodesic offset of path segments (lines and curves) of a single
	 * geometry using square joins.
	 * 
	 * @param geom
	 *            input geometry
	 * @param spatialReference
	 *            the spatial reference of the input geometry
	 * @param distance
	 *            the signed distance to offset
	 * @return output geometry
	 */
	public static Geometry geodesicOffset(Geometry geom,
			SpatialReference spatialReference, double distance) {

		// This is the same one-element wrapping as above, with the square-join defaults applied by
		// the list overload.
		java.util.List<Geometry> l = new java.util.ArrayList<Geometry>();
		l.add(geom);
		l = geodesicOffset(l, spatialReference, distance);
		return l.get(0);

	}

	/**
	 * Densifies given geodesic lines using a maximum segment length of 10000.0
	 * and the default unit.
	 * 
	 * @param geomIn
	 *            input geometry in any spatial reference
	 * @param spatialReference
	 *            spatial reference of the input geometry
	 * @return densified geometry
	 */
	public static Geometry geodesicDensifyGeometry(Geometry geomIn,
			SpatialReference spatialReference) {
		// The maximum segment length is 10000.0, and a null unit selects the default unit named in
		// the documentation.
		return geodesicDensifyGeometry(geomIn, spatialReference, 10000.0, null);
	}

	/**
	 * Densifies given geodesic lines using specified segment length.
	 * 
	 * @param geomIn
	 *            input geometry in any spatial reference
	 * @param spatialReference
	 *            spatial reference of the input geometry
	 * @param maxDeviation
	 *            maximum segment length
	 * @param unit
	 *            unit of the maximum segment length
	 * @return densified geometry
	 */
	public static Geometry geodesicDensifyGeometry(Geometry geomIn,
			SpatialReference spatialReference, double maxDeviation,
			LinearUnit unit) {
		// maxDeviation is the maximum segment length, in units of unit; a null unit means the
		// default unit.
		return GeometryEngineCore.geodesicDensifyGeometry(geomIn,
				spatialReference, maxDeviation, unit);
	}

	/**
	 * Returns computed distance between vertices using geodesic segments. The
	 * result is in specified units.
	 * 
	 * @param firstPointWGS84
	 *            a vertex
	 * @param secondPointWGS84
	 *            a second vertex
	 * @param spatialReference
	 *            spatialReference of input points
	 * @param distanceUnit
	 *            distanceUnit of result
	 * @return geodesic distance between the two points
	 */
	public static double geodesicDistance(Point firstPointWGS84,
			Point secondPointWGS84, SpatialReference spatialReference,
			LinearUnit distanceUnit) {

		// The parameter names mention WGS84, but spatialReference is what is passed on as the
		// points' coordinate system.
		return GeometryEngineCore.geodesicDistance(firstPointWGS84,
				secondPointWGS84, spatialReference, distanceUnit);

	}

	/**
	 * Creates geometry representing ellipse using geodesic shortest lines.
	 * 
	 * @param center
	 *            a center of ellipse
	 * @param spatialReference
	 *            spatialReference of input point
	 * @param semiAxis1
	 *            a first semi axis of ellipse
	 * @param semiAxis2
	 *            a second semi axis of ellipse
	 * @param angle
	 *            an orientation of first semi axis
	 * @param segments
	 *            number of points to approximate the ellipse
	 * @param distanceUnit
	 *            unit for semi axes
	 * @param type
	 *            type of the resulting geometry
	 * @return ellipse geometry
	 */
	public static Geometry geodesicEllipse(Point center,
			SpatialReference spatialReference, double semiAxis1,
			double semiAxis2, double angle, int segments,
			LinearUnit distanceUnit, Geometry.Type type) {
		return GeometryEngineCore.geodesicEllipse(center, spatialReference,
				semiAxis1, semiAxis2, angle, segments, distanceUnit, type);
	}

	/**
	 * Creates polygon geometry representing ellipse using geodesic shortest
	 * lines, with 100 points and no rotation.
	 * 
	 * @param center
	 *            a center of ellipse
	 * @param spatialReference
	 *            spatialReference of input point
	 * @param semiAxis1
	 *            a first semi axis of ellipse
	 * @param semiAxis2
	 *            a second semi axis of ellipse
	 * @param distanceUnit
	 *            unit for semi axes
	 * @return ellipse polygon
	 */
	public static Polygon geodesicEllipse(Point center,
			SpatialReference spatialReference, double semiAxis1,
			double semiAxis2, LinearUnit distanceUnit) {
		// The cast holds only because POLYGON is requested. Any other returned type would throw
		// ClassCastException. The call uses 100 points and a rotation angle of 0.0.
		return (Polygon) geodesicEllipse(center, spatialReference, semiAxis1,
				semiAxis2, 0.0, 100, distanceUnit, Geometry.Type.POLYGON);
	}

	/**
	 * Moves points using given distance and azimuth using geodesic segments and
	 * returns resulting points.
	 * 
	 * @param points
	 *            input points
	 * @param spatialReference
	 *            spatialReference of input point
	 * @param distance
	 *            the distance to use
	 * @param distanceUnit
	 *            unit for the distance parameter
	 * @param azimuth
	 *            the azimuth to use
	 * @return output points moved in given direction for given distance
	 */
	public static List<Point> geodesicMove(List<Point> points,
			SpatialReference spatialReference, double distance,
			LinearUnit distanceUnit, double azimuth) {

		return GeometryEngineCore.geodesicMove(points, spatialReference,
				distance, distanceUnit, azimuth);

	}

	/**
	 * Moves point using given distance and azimuth using geodesic segments and
	 * returns resulting point.
	 * 
	 * @param point
	 *            input point
	 * @param spatialReference
	 *            spatialReference of input point
	 * @param distance
	 *            the distance to use
	 * @param distanceUnit
	 *            unit for the distance parameter
	 * @param azimuth
	 *            the azimuth to use
	 * @return output point moved in given direction for given distance
	 */
	public static Point geodesicMove(Point point,
			SpatialReference spatialReference, double distance,
			LinearUnit distanceUnit, double azimuth) {

		java.util.List<Point> l = new java.util.ArrayList<Point>();
		l.add(point);
		l = geodesicMove(l, spatialReference, distance, distanceUnit, azimuth);
		// A single point is moved through the list form. An empty result would make get(0) throw
		// IndexOutOfBoundsException.
		return l.get(0);
	}

	/**
	 * Creates a sector around given center point using ellipsoidal model.
	 * 
	 * @param center
	 *            Center point coordinates.
	 * @param spatialReference
	 *            coordinate system of the center.
	 * @param semiAxis1
	 *            Length of first semiaxis.
	 * @param semiAxis2
	 *            Length of second semiaxis.
	 * @param azimuth
	 *            Direction of the major axis.
	 * @param startAngle
	 *            Direction of the starting border.
	 * @param sectorAngle
	 *            Angle of the sector.
	 * @param maxArcSegmentLength
	 *            Maximum length of border arc segments.
	 * @param maxRadiusSegmentLength
	 *            Maximum length of radial segments.
	 * @param distanceUnit
	 *            LinearUnit of the lengths.
	 * @param type
	 *            Type of the resulting geometry.
	 * 
	 * @return Sector geometry.
	 */
	public static Geometry geodesicSector(Point center,
			SpatialReference spatialReference, double semiAxis1,
			double semiAxis2, double azimuth, double startAngle,
			double sectorAngle, double maxArcSegmentLength,
			double maxRadiusSegmentLength, LinearUnit distanceUnit,
			Geometry.Type type) {

		return GeometryEngineCore.geodesicSector(center, spatialReference,
				semiAxis1, semiAxis2, azimuth, startAngle, sectorAngle,
				maxArcSegmentLength, maxRadiusSegmentLength, distanceUnit, type);

	}

	/**
	 * Creates a sector polygon around given center point using ellipsoidal
	 * model, with no major axis rotation and maximum segment lengths of 10.0.
	 * 
	 * @param center
	 *            Center point coordinates.
	 * @param spatialReference
	 *            coordinate system of the center.
	 * @param semiAxis1
	 *            Length of first semiaxis.
	 * @param semiAxis2
	 *            Length of second semiaxis.
	 * @param startAngle
	 *            Direction of the starting border.
	 * @param sectorAngle
	 *            Angle of the sector.
	 * @param distanceUnit
	 *            LinearUnit of the lengths.
	 *            
	 * @return Sector polygon.
	 */
	public static Polygon geodesicSector(Point center,
			SpatialReference spatialReference, double semiAxis1,
			double semiAxis2, double startAngle, double sectorAngle,
			LinearUnit distanceUnit) {
		// The call uses azimuth 0 and arc and radial segment lengths of 10.0, in distanceUnit. The
		// cast to Polygon relies on POLYGON being requested.
		return (Polygon) GeometryEngineCore.geodesicSector(center,
				spatialReference, semiAxis1, semiAxis2, 0, startAngle,
				sectorAngle, 10.0, 10.0, distanceUnit, Geometry.Type.POLYGON);
	}

	/**
	 * This returns null for a null or empty polygon, or a null spatial reference, without calling
	 * the core.
	 */
	public static Point getLabelPointForPolygon(Polygon p, SpatialReference sp) {
		// The null test must come first; p.isEmpty() on a null p would throw a
		// NullPointerException.
		if (p == null || p.isEmpty())
			return null;

		if (sp == null)
			return null;

		return GeometryEngineCore.lablePointForPolygon(p, sp);
	}

	/**
	 * Called from the static initializer. It is static final and package-private, so it cannot be
	 * overridden and is not part of the public API.
	 */
	static final void initializeEngine() {
		// Initializes the core library before any engine call
	    ArcGISRuntimeInfo.getLoader().initialize();
	}
}
