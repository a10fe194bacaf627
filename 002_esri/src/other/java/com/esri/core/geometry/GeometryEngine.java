package com.esri.core.geometry;

import com.esri.core.internal.util.RuntimeInitializer;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;

/**
 * This is a static class that provides access to many of the functions
 * available in the Geometry API.  
 */
public class GeometryEngine {
	
	// projection API
	
	/**
	 * Projects a geometry from one spatial reference to another.
	 * 
	 * @param geometry
	 *            An input geometry.
	 * @param inputSR
	 *            The spatial reference of the input geometry.
	 * @param outputSR
	 *            The spatial reference of the returned, reprojected
	 *            geometry.
	 */
	public static Geometry project(Geometry geometry, SpatialReference inputSR,
			SpatialReference outputSR) {
		
		// With no transformation argument, the core call with just the two spatial references is
		// used. The overloads below pass a composite transformation instead.
		return GeometryEngineCore.project(geometry, inputSR, outputSR);
	}
	
	// Initializes the runtime when the class is loaded.
	static {
		// Static initializers run once, when the class is first initialized, whatever their
		// position in the source. So the runtime is set up before any static method here can run,
		// and every such method forwards to GeometryEngineCore.
		initializeEngine();
	}	
	
	/**
	 * Projects a point.
	 * 
	 * @param x
	 *            the X coord
	 * @param y
	 *            the Y coord
	 * @param sr
	 *            SpatialReference of point
	 */
	public static Point project(double x, double y, SpatialReference sr) {
		// A point given as raw X and Y with a single spatial reference goes to its own core
		// overload. No Point or Geometry is built on this side.
		return GeometryEngineCore.project(x, y, sr);
	}	
	
	/**
	 * Projects a geometry from one spatial reference to another using a given geographic transformation.
	 * 
	 * @param geometry
	 *            An input geometry.
	 * @param inputSR
	 *            The spatial reference of the input geometry.
	 * @param outputSR
	 *            The spatial reference of the returned, reprojected
	 *            geometry.
	 * @param tx
	 *            The geographic transformation to be applied on reprojection.
	 *            If no geographic transformation is needed pass null.
	 */

	public static Geometry project(Geometry geometry, SpatialReference inputSR,
			SpatialReference outputSR, GeographicTransformation tx) {

		// This stays null when no transformation is given. The same core call is then made with a
		// null composite, so both cases share one path.
		CompositeGeographicTransformation compositeTx = null;

		// A single transformation is wrapped in a composite holding just that one element. This
		// lets the core take only the composite form.
		if (tx != null)
			compositeTx = new CompositeGeographicTransformation()
					.add(tx);

		return GeometryEngineCore.project(geometry, inputSR, outputSR,
				compositeTx);
	}

	/**
	 * Projects a geometry from one spatial reference to another using a given composite transformation.
	 * 
	 * @param geometry
	 *            An input geometry.
	 * @param inputSR
	 *            The spatial reference of the input geometry.
	 * @param outputSR
	 *            The spatial reference of the returned, reprojected
	 *            geometry.
	 * @param tx
	 *            An object holding a list of references to geographic
	 *            transformations to be applied on reprojection.
	 */

	public static Geometry project(Geometry geometry, SpatialReference inputSR,
			SpatialReference outputSR, CompositeGeographicTransformation tx) {

		// The composite is passed through unchanged, including null. The single-transformation and
		// ProjectionTransformation overloads all end up here or in the same core call.
		return GeometryEngineCore.project(geometry, inputSR, outputSR, tx);
	}	

	/**
	 * Projects a geometry from one spatial reference to another using a given projection transformation.
	 * 
	 * @param geometry
	 *            An input geometry.
	 * @param tx
	 *            An object with two SpatialReference instances - from and to,
	 *            and a CompositeGeographicTransformation instance.
	 */
	public static Geometry project(Geometry geometry, ProjectionTransformation tx) {
		// tx must not be null, or this throws a NullPointerException before anything is projected.
		// Its geographic transformation may be null. It is passed to the composite overload, which
		// forwards it as is.
		return project(geometry, tx.getInputSR(), tx.getOutputSR(), tx.getGeoTransformation());
	}	
	
	/**
	 * Gets a list of composite geographic transformations applicable to a projection from InSR to OutSR
	 * 
	 * @param inSR
	 *            Input SpatialReference
	 * @param outSR
	 *            Output SpatialReference
	 * @param extent
	 *            Extent the transformation applies to.
	 * @param maxCount
	 *            max number of transformations to return.
	 */	
	public static List<CompositeGeographicTransformation> getTransformations(SpatialReference inSR, SpatialReference outSR, Envelope extent, int maxCount)
	{
		// maxCount and extent go to the core unchanged. This method does not clamp, check or
		// default them.
		return GeometryEngineCore.getTransformations(inSR, outSR, extent, maxCount);
	}
	
	/**
	 * Gets a list of composite geographic transformations applicable to a projection from InSR to OutSR
	 * 
	 * @param inSR
	 *            Input SpatialReference
	 * @param outSR
	 *            Output SpatialReference
	 *           
	 */	
	public static List<CompositeGeographicTransformation> getTransformations(SpatialReference inSR, SpatialReference outSR)
	{
		// This overload does not pass null for the extent. It forwards a newly constructed
		// Envelope and a maxCount of 0, and the core decides what those defaults select.
		return GeometryEngineCore.getTransformations(inSR, outSR, new Envelope(), 0);
	}
		
	// Geometry <==> Json conversion

	/**
	 * Creates a geometry from JSON.
	 * 
	 * @param json
	 *            The parser reading the JSON data.
	 */
	public static MapGeometry jsonToGeometry(JsonParser json) {
		// The parser is handed over as is. The returned MapGeometry comes from the core, and this
		// method does not check it.
		return GeometryEngineCore.jsonToGeometry(json);
	}

	/**
	 * Exports the Geometry to a JSON string
	 * 
	 * @param spatialReference
	 *            The SpatialReference of the geometry.
	 * @param geometry
	 *            geometry to export
	 * @return a text string holding the content of the geometry in JSON
	 *         format.
	 */
	public static String geometryToJson(SpatialReference spatialReference,
			Geometry geometry) {
		return GeometryEngineCore.geometryToJson(spatialReference, geometry);
	}

	// Operations
	/**
	 * Constructs geometry from an ESRI shape buffer.
	 * 
	 * @param input_esri_shape
	 *            The input ESRI shape buffer.
	 * @param type
	 *            The type of geometry stored in the shape buffer.
	 */
	public static Geometry geometryFromEsriShape(byte[] input_esri_shape,
			Geometry.Type type) {
		// The caller's byte array and type go straight to the core. The buffer's contents are
		// expected to match the given type.
		return GeometryEngineCore.geometryFromEsriShape(input_esri_shape, type);
	}

	/**
	 * Exports geometry to an ESRI shape buffer.
	 * 
	 * @param input_geometry
	 *            The input geometry.
	 */
	public static byte[] geometryToEsriShape(Geometry input_geometry) {
		return GeometryEngineCore.geometryToEsriShape(input_geometry);
	}
	
	/**
	 * Performs a union operation on geometries.
	 * 
	 * @param input_geoms
	 *            The list of input geometries.
	 * @param sr
	 *            The spatial reference of the geometries.
	 */
	public static Geometry union(Geometry[] input_geoms, SpatialReference sr) {
		return GeometryEngineCore.union(input_geoms, sr);
	}

	/**
	 * Performs a difference operation on a geometry.
	 * 
	 * @param input_geom_left
	 *            The input geometries for operation.
	 * @param input_geom_right
	 *            The input geometries for operation.
	 * @param sr
	 *            the spatial reference of this geometry
	 */
	public static Geometry difference(Geometry input_geom_left,
			Geometry input_geom_right, SpatialReference sr) {
		return GeometryEngineCore.difference(input_geom_left, input_geom_right,
				sr);
	}	
	
	/**
	 * Checks whether the first geometry is equal to the second one.
	 * 
	 * @param input_geom_left
	 *            The first input geometry.
	 * @param input_geom_right
	 *            The second input geometry.
	 * @param sr
	 *            the spatial reference of this geometry
	 * @return true if first geometry is equal to the second one.
	 */
	public static boolean equals(Geometry input_geom_left,
			Geometry input_geom_right, SpatialReference sr) {
		return GeometryEngineCore.equals(input_geom_left, input_geom_right, sr);
	}

	/**
	 * This package-private helper is not part of the public API. It only forwards to the core with
	 * the same three arguments.
	 */
	static Geometry[] prepareGeometries(Geometry[] in, Geometry e,
			SpatialReference sr) {
		return GeometryEngineCore.prepareGeometries(in, e, sr);
	}
	
	/**
	 * Performs an intersection operation on a geometry which leaves only those
	 * sub-elements that occur within the intersector.
	 * 
	 * @param input_geom
	 *            The input geometry for operation.
	 * @param intersector
	 *            The intersector geometry.
	 * @param sr
	 *            the spatial reference of this geometry
	 * @return intersection of two geometries
	 */	
	public static Geometry intersect(Geometry input_geom, Geometry intersector,
			SpatialReference sr) {
		return GeometryEngineCore.intersect(input_geom, intersector, sr);
	}
	
	/**
	 * Determines if a geometry is completely within the other.
	 * 
	 * @param input_geom
	 *            The input geometry for operation.
	 * @param test_geom
	 *            The test geometry for operation.
	 * @param sr
	 *            the spatial reference of this geometry
	 * @return True if input geometry completely within test one or false.
	 */	
	public static boolean within(Geometry input_geom, Geometry test_geom,
			SpatialReference sr) {
		return GeometryEngineCore.within(input_geom, test_geom, sr);
	}

	/**
	 * Determines if a geometry intersects the other.
	 * 
	 * @param input_geom
	 *            The input geometry for operation.
	 * @param test_geom
	 *            The test geometry for operation.
	 * @param sr
	 *            the spatial reference of this geometry
	 * @return True if input geometry intersects test one or false.
	 */	
	public static boolean intersects(Geometry input_geom, Geometry test_geom,
			SpatialReference sr) {
		return GeometryEngineCore.intersects(input_geom, test_geom, sr);
	}

	
	/**
	 * Determines if a geometry is completely contains the other.
	 * 
	 * @param input_geom
	 *            The input geometry for operation.
	 * @param test_geom
	 *            The test geometry for operation.
	 * @param sr
	 *            the spatial reference of this geometry
	 * @return True if input geometry completely contains test one or false.
	 */	
	public static boolean contains(Geometry input_geom, Geometry test_geom,
			SpatialReference sr) {
		return GeometryEngineCore.contains(input_geom, test_geom, sr);
	}

	/**
	 * Determines if a geometry is crosses the other.
	 * 
	 * @param input_geom
	 *            The input geometry for operation.
	 * @param test_geom
	 *            The test geometry for operation.
	 * @param sr
	 *            the spatial reference of this geometry
	 * @return True if the geometries crosses or false.
	 */
	public static boolean crosses(Geometry input_geom, Geometry test_geom,
			SpatialReference sr) {
		return GeometryEngineCore.crosses(input_geom, test_geom, sr);
	}
	
	/**
	 * Determines if a geometry is touches the other.
	 * 
	 * @param input_geom
	 *            The input geometry for operation.
	 * @param test_geom
	 *            The test geometry for operation.
	 * @param sr
	 *            the spatial reference
	 * @return True if one geometry touches the other.
	 */		
	public static boolean touches(Geometry input_geom, Geometry test_geom,
			SpatialReference sr) {
		return GeometryEngineCore.touches(input_geom, test_geom, sr);
	}		
	
	/**
	 * Computes the distance between two geometry.
	 * 
	 * @param geom1
	 *            The first input geometry.
	 * @param geom2
	 *            The second input geometry.
	 * @param sr
	 *            the spatial reference
	 * @return Returns the minimum distance between two geometries.
	 */		
	public static double distance(Geometry geom1, Geometry geom2,
			SpatialReference sr) {
		return GeometryEngineCore.distance(geom1, geom2, sr);
	}

	/**
	 * Constructs the goemetry intersection with the envelope extent.
	 * 
	 * @param input_geom
	 *            The input geometry for operation.
	 * @param env
	 *            The envelope for clipping.
	 * @param sr
	 *            the spatial reference
	 * @return intersection that clip geometry by the extent.
	 */	
	public static Geometry clip(Geometry input_geom, Envelope env,
			SpatialReference sr) {
		return GeometryEngineCore.clip(input_geom, env, sr);
	}
	
	/**
	 * Calculates a buffer polygon at a specified distance around the input geometries.
	 * 
	 * @param input_geoms
	 *            An array of input geometries to buffer.
	 * @param spatial_reference
	 *            spatial reference of input geometry.
	 * @param distances
	 *            The distance for each input geometry.
	 * @param unit
	 *            Unit to measure distance.
	 * @param calcutate_union_of_results
	 *            If True, union of all buffer polygons are computed.
	 * @return array of buffered polygons
	 */
	public static Polygon[] buffer(Geometry[] input_geoms, SpatialReference spatial_reference, double[] distances, Unit unit, boolean calcutate_union_of_results)
	{
		// The distances array is forwarded with the geometries. When calcutate_union_of_results is
		// true, the buffer polygons are unioned.
		return GeometryEngineCore.buffer(input_geoms, spatial_reference, distances, unit, calcutate_union_of_results);
	}
	
	/**
	 * Calculates a buffer polygon at a specified distance around the input geometry.
	 * 
	 * @param geom
	 *            An input geometry to buffer.
	 * @param spatial_reference
	 *            spatial reference of input geometry.
	 * @param distance
	 *            The buffer distance.
	 * @param unit
	 *            Unit to measure distance.
	 * @return buffered polygon
	 */
	public static Polygon buffer(Geometry geom, SpatialReference spatial_reference, double distance, Unit unit)
	{
		return GeometryEngineCore.buffer(geom, spatial_reference, distance, unit);
	}
	
	/**
	 * Calculates a closest point on the input geometry to a given point.
	 * 
	 * @param geom
	 *            An input geometry.
	 * @param inputPoint
	 *            a given point
	 * @param bTestPolygonInterior
	 *            whether the polygon interior is tested.
	 */
	public static Proximity2DResult getNearestCoordinate(Geometry geom, Point inputPoint,
			boolean bTestPolygonInterior) {
		return GeometryEngineCore.getNearestCoordinate(geom, inputPoint, bTestPolygonInterior);
	}

	
	/**
	 * Calculates a closest vertex in the geometry to a given point.
	 * 
	 * @param geom
	 *            The input geometry.
	 * @param inputPoint
	 *            a given point
	 */
	public static Proximity2DResult getNearestVertex(Geometry geom, Point inputPoint) {
		return GeometryEngineCore.getNearestVertex(geom, inputPoint);
	}

	/**
	 * Calculates a list of closest vertices in the geometry to a given point.
	 * 
	 * @param geom
	 *            The input geometry.
	 * @param inputPoint
	 *            a given point
	 * @param searchRadius
	 *            the search radius.
	 * @param maxVertexCountToReturn
         *            the maximum vertex count to return.
	 */
	public static Proximity2DResult[] getNearestVertices(Geometry geom,
			Point inputPoint, double searchRadius, int maxVertexCountToReturn) {
		return GeometryEngineCore.getNearestVertices(geom, inputPoint,
				searchRadius, maxVertexCountToReturn);
	}

	/**
	 * Checks the topology of the given geometry to make it valid.
	 * 
	 * @param input_geom
	 *            An input geometry.
	 * @param spatial_reference
	 *            spatial reference of geometry
	 */
	public static Geometry simplify(Geometry input_geom,
			SpatialReference spatial_reference) {
		return GeometryEngineCore.simplify(input_geom, spatial_reference);
	}

	/**
	 * This is package-private, unlike simplify. It forwards the geometry and spatial reference
	 * unchanged.
	 */
	static boolean isSimple(Geometry geom, SpatialReference sr) {
		return GeometryEngineCore.isSimple(geom, sr);
	}
	
	/**
	 * Computes the area of the geometry using geodesic method.
	 * 
	 * @param input_geom
	 *            The geometry.
	 * @param spatial_reference
	 *            The spatial reference of the geometry.
	 * @param unit
	 *            Unit to measure area.
	 */
	public static double geodesicArea(Geometry input_geom,
			SpatialReference spatial_reference, AreaUnit unit) {
		return GeometryEngineCore.geodesicArea(input_geom, spatial_reference,
				unit);
	}
	
	/**
	 * Computes the length of the geometry using the geodesic method.
	 * 
	 * @param input_geom
	 *            The geometry.
	 * @param spatial_reference
	 *            The spatial reference of the geometry.
	 * @param unit
	 *            Unit to measure length.
	 */
	public static double geodesicLength(Geometry input_geom,
			SpatialReference spatial_reference, LinearUnit unit) {
		return GeometryEngineCore.geodesicLength(input_geom, spatial_reference,
				unit);
	}

	/**
	 * Join types used when offsetting geometries.
	 */
	public enum JoinType {
		/**
		 * Each constant carries an explicit code, so reordering or inserting constants does not
		 * change the code of an existing one. getCode() is read instead of ordinal(). The codes
		 * now run 0 to 3.
		 */
		ROUND(0), 
		BEVEL(1), 
		MITER(2), 
		SQUARE(3);

		private int code;

		private JoinType(int c) {
			code = c;
		}

		/**
		 * This is package-private, so the numeric code is visible only inside this package and not
		 * to API users.
		 */
		int getCode() {
			return code;
		}
	};	
	
	/**
	 * Offsets the geometries geodesically.
	 * 
	 * @param geom
	 *            geometries to offset
	 * @param geomSR
	 *            The spatial reference of the input geometry.
	 * @param dist
	 *            The offset distance.
	 */
	public static List<Geometry> geodesicOffset(List<Geometry> geom,
			SpatialReference geomSR, double dist, JoinType joinType,
			double bevelRatio, double flattenError) {
		// The last core argument is always null from this facade. Every public offset overload
		// ends here.
		return GeometryEngineCore.geodesicOffset(geom, geomSR, dist, joinType,
				bevelRatio, flattenError, null);
	}

	/**
	 * Offsets the geometries geodesically using the square join type.
	 * 
	 * @param geom
	 *            geometries to offset
	 * @param geomSR
	 *            The spatial reference of the input geometry.
	 * @param distance
	 *            The offset distance.
	 */
	public static List<Geometry> geodesicOffset(List<Geometry> geom,
			SpatialReference geomSR, double distance) {
		// The short form fixes the join type to SQUARE and sets both bevelRatio and flattenError
		// to 0.0.
		return geodesicOffset(geom, geomSR, distance, JoinType.SQUARE, 0.0, 0.0);
	}

	/**
	 * Offsets the geometry geodesically.
	 * 
	 * @param geom
	 *            The geometry to be offset.
	 * @param geomSR
	 *            The spatial reference of the input geometry.
	 * @param distance
	 *            The offset distance.
	 */
	public static Geometry geodesicOffset(Geometry geom,
			SpatialReference geomSR, double distance, JoinType joinType,
			double bevelRatio, double flattenError) {
		List<Geometry> geoms = new ArrayList<Geometry>();
		geoms.add(geom);
		// The lone geometry is wrapped in a one-element list so the list overload does the work.
		// get(0) expects the result to hold at least one entry. An empty result throws
		// IndexOutOfBoundsException here rather than returning null.
		return geodesicOffset(geoms, geomSR, distance, joinType, bevelRatio,
				flattenError).get(0);
	}

	/**
	 * Offsets the geometry geodesically using the square join type.
	 * 
	 * @param input_geom
	 *            The geometry to be offset.
	 * @param geomSR
	 *            The spatial reference of the input geometry.
	 * @param distance
	 *            The offset distance.
	 */
	public static Geometry geodesicOffset(Geometry input_geom,
			SpatialReference geomSR, double distance) {
		List<Geometry> geoms = new ArrayList<Geometry>();
		geoms.add(input_geom);
		// This uses the same one-element wrapping as above, with the square join defaults of the
		// three-argument list overload. An empty result list makes get(0) throw.
		return geodesicOffset(geoms, geomSR, distance).get(0);
	}

	
	/**
	 * Adds vertices to the geometry (maximum segment length of 10000).
	 * 
	 * @param geom
	 *            A polygon geometry.
	 * @param sr
	 *            The spatial reference of the geometry.
	 */
	public static Geometry geodesicDensifyGeometry(Geometry geom,
			SpatialReference sr) {

		// The maximum segment length of 10000.0 comes from this call. The unit is passed as null,
		// so the core's own handling of a null unit sets what that length is measured in.
		return geodesicDensifyGeometry(geom, sr, 10000.0, null);
	}
	/**
	 * Adds vertices to the geometry.
	 * 
	 * @param geom
	 *            line or polygon geometry.
	 * @param sr
	 *            The spatial reference of the geometry.
	 * @param maxLength
	 *            distance of the segment
	 * @param unit
	 *            Unit for distance measurements.
	 */
	public static Geometry geodesicDensifyGeometry(Geometry geom,
			SpatialReference sr, double maxLength, LinearUnit unit) {
		return GeometryEngineCore.geodesicDensifyGeometry(geom, sr, maxLength,
				unit);
	}
	/**
	 * Calculates the distance between two specified points.
	 * 
	 * @param p1
	 *            The first point.
	 * @param p2
	 *            The second point.
	 * @param sr
	 *            The spatial reference of the point.
	 * @param unit
	 *            Unit to measure the distance.
	 */
	public static double geodesicDistance(Point p1, Point p2,
			SpatialReference sr, LinearUnit unit) {
		return GeometryEngineCore.geodesicDistance(p1, p2, sr, unit);
	}

	/**
	 * Calculates an ellipse or ellipse arc.
	 * 
	 * @param center
	 *            The center of the ellipse.
	 * @param sr
	 *            The spatial reference of the input center point.
	 * @param semi_axis1
	 *            One of the two axes defining the ellipse.
	 * @param semi_axis2
	 *            The other axis defining the ellipse.
	 * @param angle
	 *            The direction of the major axis.
	 * @param maxPointCount
	 *            The number of points on the ellipse.
	 * @param lengthUnit
	 *            Unit for distance measurements.
	 * @param type
	 *            Defines the format of the ellipse.
	 */
	public static Geometry geodesicEllipse(Point center, SpatialReference sr,
			double semi_axis1, double semi_axis2, double angle,
			int maxPointCount, LinearUnit lengthUnit, Geometry.Type type) {
		return GeometryEngineCore.geodesicEllipse(center, sr, semi_axis1,
				semi_axis2, angle, maxPointCount, lengthUnit, type);
	}

	/**
	 * Calculates an ellipse polygon.
	 * 
	 * @param center
	 *            the center of the ellipse.
	 * @param sr
	 *            the spatial reference
	 * @param semi_axis1
	 *            one of the two axes defining the ellipse.
	 * @param semi_axis2
	 *            the other axis in ellipse.
	 * @param unit
	 *            the axis are measured with this unit.
	 */
	public static Polygon geodesicEllipse(Point center, SpatialReference sr,
			double semi_axis1, double semi_axis2, LinearUnit unit) {
		// The defaults are a major-axis angle of 0.0, 100 points and POLYGON output. The cast to
		// Polygon relies on the core returning a Polygon when POLYGON is requested. Any other type
		// would throw ClassCastException.
		return (Polygon) geodesicEllipse(center, sr, semi_axis1, semi_axis2,
				0.0, 100, unit, Geometry.Type.POLYGON);
	}

	/**
	 * Moves points geodesically.
	 * 
	 * @param source_points
	 *            The source points.
	 * @param sr
	 *            The spatial reference of the input points.
	 * @param distance
	 *            The distance to move the points.
	 * @param unit
	 *            The unit for measuring the distance.
	 * @param azimuth
	 *            The direction to move in.
	 * @return list of moved points
	 */
	public static List<Point> geodesicMove(List<Point> source_points,
			SpatialReference sr, double distance, LinearUnit unit,
			double azimuth) {
		return GeometryEngineCore.geodesicMove(source_points, sr, distance,
				unit, azimuth);
	}

	/**
	 * Moves a point geodesically.
	 * 
	 * @param source_point
	 *            The source point.
	 * @param sr
	 *            The spatial reference of the input point.
	 * @param distance
	 *            The distance to move the point.
	 * @param unit
	 *            The unit for measuring the distance.
	 * @param azimuth
	 *            The direction to move in.
	 * @return moved point
	 */
	public static Point geodesicMove(Point source_point, SpatialReference sr,
			double distance, LinearUnit unit, double azimuth) {
		List<Point> pts = new ArrayList<Point>();
		pts.add(source_point);
		// The single point goes through the list overload in a one-element list. get(0) throws if
		// no point comes back.
		return geodesicMove(pts, sr, distance, unit, azimuth).get(0);
	}

	/**
	 * Constructs geodesic sector geometry.
	 * 
	 * @param center
	 *            The center of the ellipse.
	 * @param sr
	 *            The spatial reference of the input points.
	 * @param semiAxis1
	 *            One of the two axes defining the ellipse.
	 * @param semiAxis2
	 *            The other axis defining the ellipse.
	 * @param majorAxisDirection
	 *            The direction of the major axis.
	 * @param startDirection
	 *            The start direction.
	 * @param sectorAngle
	 *            The angle of the sector delimited by the two rays.
	 * @param maxArcSegmentLength
	 *            determine maximal segment length along the arc part.
	 * @param maxRadiusSegmentLength
	 *            determine maximal segment length on segments from the center
	 *            to a point on the arc.
	 * @param unit
	 *            unit for distance measurements.
	 * @param type
	 *            The type of the returned geometry.
	 * @return sector geometry
	 */
	public static Geometry geodesicSector(Point center, SpatialReference sr,
			double semiAxis1, double semiAxis2, double majorAxisDirection,
			double startDirection, double sectorAngle,
			double maxArcSegmentLength, double maxRadiusSegmentLength,
			LinearUnit unit, Geometry.Type type) {
		return GeometryEngineCore.geodesicSector(center, sr, semiAxis1,
				semiAxis2, majorAxisDirection, startDirection, sectorAngle,
				maxArcSegmentLength, maxRadiusSegmentLength, unit, type);
	}

	/**
	 * Constructs a geodesic sector polygon.
	 * 
	 * @param center
	 *            The center point.
	 * @param sr
	 *            The spatial reference.
	 * @param semiAxis1
	 *            One of the two axes defining the ellipse.
	 * @param semiAxis2
	 *            The other axis in ellipse.
	 * @param startDirection
	 *            The start direction.
	 * @param sectorAngle
	 *            The angle of the sector delimited by the two rays.
	 * @param unit
	 *            Unit for distance measurements.
	 */
	public static Polygon geodesicSector(Point center, SpatialReference sr,
			double semiAxis1, double semiAxis2, double startDirection,
			double sectorAngle, LinearUnit unit) {
		// The defaults are a major-axis direction of 0 and maximum arc and radius segment lengths
		// of 10.0, both in the given unit. POLYGON is requested, so the result is cast to Polygon.
		// A differently typed result would throw ClassCastException.
		return (Polygon) GeometryEngineCore.geodesicSector(center, sr,
				semiAxis1, semiAxis2, 0, startDirection, sectorAngle, 10.0,
				10.0, unit, Geometry.Type.POLYGON);
	}

	public static Point getLabelPointForPolygon(Polygon polygon, SpatialReference sr){
		// A null polygon, an empty polygon or a null spatial reference returns null without
		// calling the core. Callers must be ready for a null result as well as a point.
		if(polygon == null || polygon.isEmpty() || sr == null)
			return null;
		// The core method name is used exactly as declared there.
		return GeometryEngineCore.lablePointForPolygon(polygon, sr);
	}
	
	/**
	 * This is package-private and final, so only code in this package can call it. The static
	 * block above is the only caller in this class. A further call goes straight to the
	 * initializer's initialize() method again.
	 */
	final static void initializeEngine() {
		RuntimeInitializer.getInstance().initialize();
	}
}
