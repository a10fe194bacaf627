package com.esri.core.geometry;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonParser;

/**
 * A collection of static geometry methods, most of which are backed by native
 * code.
 */
@SuppressWarnings({"hiding", "rawtypes", "unchecked"})
class GeometryEngineCore {
	// The operator factory is fetched once when the class loads and shared by every import and
	// export method.
	private static OperatorFactoryLocal operatorFactory = null;
	private static final String spatialReferenceNullMessage = "Input Spatial Reference can't be null.";
	private static final String geometryNullMessage = "Input geometry can't be null.";
	private static final String lineGeometryMessage = "Input geometry can't be a Line.";

	static {
		operatorFactory = OperatorFactoryLocal.getInstance();
	}
	
	/**
	 * Projects a geometry (for example, Envelope, MultiPoint, Polygon,
	 * Polyline, and Point geometries) between the input and output coordinate
	 * systems without a geographic transformation.
	 * 
	 * @param geometry
	 *            The geometry being projected.
	 * 
	 * @param inputSR
	 *            Input spatial reference.
	 * 
	 * @param outputSR
	 *            Output spatial reference.
	 * 
	 * @return The projected geometry.
	 */
	public static final Geometry project(Geometry geometry,
			SpatialReference inputSR, SpatialReference outputSR) {
		return project(geometry, inputSR, outputSR, null);
	}

	// Projects a coordinate pair given in WGS84 into outputSR. Returns null when the native side
	// does not return exactly two values.
	public static final Point project(double x, double y, SpatialReference outputSR) {
		// With no output spatial reference the coordinates are wrapped in a new Point and returned
		// unprojected.
		if (outputSR == null)
			return new Point(x, y);
		
		// The bare x and y are always read as WGS84 coordinates, whatever system the caller has in
		// mind. Only the output side comes from outputSR, and no geographic transformation is
		// applied.
		double[] result = nativeProjectPoint(x, y, SpatialReference.WKID_WGS84, null, outputSR.getID(), outputSR.getText(), null);
		if (result != null && result.length == 2)
			return new Point(result[0], result[1]);
		else
			return null;
	}

	// Like the overload above, but can apply a geographic transformation. A null or empty
	// transformation means none is applied.
	public static final Geometry project(Geometry geometry, SpatialReference inputSR,
			SpatialReference outputSR,
			CompositeGeographicTransformation transformation) {
		// A missing input or output spatial reference returns the same geometry instance,
		// unprojected, rather than failing. The geometry itself is not null-checked. When both
		// references are present, a null geometry fails on getType.
		if (inputSR == null || outputSR == null) {
			return geometry;
		}
		
		Geometry resultGeometry = null;
		// A transformation with an empty list is treated the same as no transformation, so the
		// native side sees null in both cases.
		String geoTxNames = ((transformation == null) ? null
				: ((transformation.getTransformations().isEmpty()) ? null
						: transformation.toTransformationString()));
		// Points and envelopes go to dedicated native calls as raw coordinates. Every other type
		// is sent as an ESRI Shape buffer and decoded back with its original type as a hint.
		if (geometry.getType().equals(Geometry.Type.POINT)) {
			Point point = (Point) geometry;
			double[] result = nativeProjectPoint(point.getX(), point.getY(),
							inputSR.getID(), inputSR.getText(),
							outputSR.getID(), outputSR.getText(), geoTxNames);
			// Any native answer other than exactly two values leaves the result null. Callers must
			// therefore expect null as well as a projected point.
			if (result != null && result.length == 2) {
				resultGeometry = new Point(result[0], result[1]);
			}
		} else if (geometry.getType().equals(Geometry.Type.ENVELOPE)) {
			Envelope envelope = (Envelope) geometry;
			double[] result = nativeProjectEnvelope(envelope.getXMin(), envelope.getYMin(), 
					envelope.getXMax(), envelope.getYMax(), inputSR.getID(), inputSR.getText(),
					outputSR.getID(), outputSR.getText(), geoTxNames);
			// The envelope result must hold xmin, ymin, xmax and ymax in that order. Any other
			// length yields null.
			if (result != null && result.length == 4) {
				resultGeometry = new Envelope(result[0], result[1], result[2], result[3]);
			}
		} else {
			byte[] result = nativeProject(geometryToEsriShape(geometry),
					inputSR.getID(), inputSR.getText(), outputSR.getID(),
					outputSR.getText(), geoTxNames);
			
			if (result != null) {
				resultGeometry = geometryFromEsriShape(result, geometry.getType());
			}
		}
		
		return resultGeometry;
	}

	/**
	 * Gives a list of possible transformations between the specified input and
	 * output coordinate systems for a specific area of interest.
	 * 
	 * @param inputSR
	 *            Input spatial reference.
	 * 
	 * @param outputSR
	 *            Output spatial reference.
	 * 
	 * @param contextExtent
	 *            The extent of the area of interest.
	 * 
	 * @param maxTransformations
	 *            The maximum number of suitable transformations to return.
	 * 
	 * @return A list of suitable <b>CompositeGeographicTransformation</b>
	 *         objects. The list can be empty. The returned objects can be used
	 *         as the input for <b>project</b>.
	 */
	public static List<CompositeGeographicTransformation> getTransformations(
			SpatialReference inputSR, SpatialReference outputSR,
			Envelope contextExtent, int maxTransformations) {
		if (inputSR == null || outputSR == null) {
			throw new IllegalArgumentException(spatialReferenceNullMessage);
		}

		if (contextExtent == null) {
			throw new IllegalArgumentException("Input extent can't be null.");
		}

		
		// Zero passes this check. Only negative limits are rejected.
		if(maxTransformations < 0)
		{
			throw new IllegalArgumentException("Max entries can't be negative.");
		}
		
		String[] rawJsonTransforms = nativeGetTransformations(
				inputSR.getID(), inputSR.getText(), outputSR.getID(),
				outputSR.getText(), contextExtent.getXMin(),
				contextExtent.getYMin(), contextExtent.getXMax(),
				contextExtent.getYMax(), maxTransformations);

		List<CompositeGeographicTransformation> transformations = new ArrayList<CompositeGeographicTransformation>();
		// A null answer from the native side gives an empty list, never null.
		if (rawJsonTransforms != null) {
			JsonParser jp = null;
			CompositeGeographicTransformation geographicTransformation;
			try {
				for (String rawTransform : rawJsonTransforms) {
					jp = JsonUtils.createParser(rawTransform);
					geographicTransformation = CompositeGeographicTransformation
							.fromJson(jp);
					// Entries that fromJson turns into null are dropped, so the list can be
					// shorter than the native array.
					if (geographicTransformation != null) {
						transformations.add(geographicTransformation);
					}
				}
			} catch (Exception ex) {
				// Any parse failure aborts the whole call, wrapped as an unchecked exception, so a
				// partial list is never returned.
				throw new RuntimeException(ex);
			} finally {
				if (jp != null) {
					try {
						jp.close();
					} catch (IOException ioEx) {
						throw new RuntimeException(ioEx);
					}
				}
			}
		}

		return transformations;
	}

	/**
	 * Converts a MapGeometry from a JSON format to a fully-attributed
	 * <b>MapGeometry</b> object.
	 * 
	 * @param jsonStream
	 *            The parser that contains the JSON used to construct the
	 *            MapGeometry object.
	 * @return Returns a MapGeometry object.
	 */
	public static final MapGeometry jsonToGeometry(JsonParser jsonStream) {
		// No geometry type is imposed, so the JSON decides which geometry is produced.
		OperatorImportFromJson operator = (OperatorImportFromJson) operatorFactory.getOperator(Operator.Type.IMPORT_MAP_GEOMETRY_FROM_JSON);
		return operator.execute(Geometry.Type.UNKNOWN, jsonStream);
	}

	/**
	 * Converts a Geometry to a JSON fragment.
	 * 
	 * @param spatialReference
	 *            The SpatialReference to be used in the conversion.
	 * 
	 * @param geometry
	 *            The Geometry to be converted to a JSON string.
	 * 
	 * @return Returns the JSON string that represents the geometry.
	 */
	public static final String geometryToJson(SpatialReference spatialReference, Geometry geometry) {
		OperatorExportToJson operator = (OperatorExportToJson) operatorFactory.getOperator(Operator.Type.EXPORT_TO_JSON);
		return operator.execute(spatialReference, geometry);
	}

	// Writes the spatial reference of the given ID with the geometry.
	public static final String geometryToJson(int spatialReferenceID, Geometry geometry) {
		return geometryToJson(SpatialReference.create(spatialReferenceID), geometry);
	}

	/**
	 * Creates and imports a geometry from an ESRI Shape format binary buffer.
	 * 
	 * @param esriShapeBuffer
	 *            The ESRI Shape buffer to be read and converted to a Geometry.
	 * 
	 * @param type
	 *            The type of the geometry being imported. Used if the intended
	 *            geometry is known during import. Otherwise, Type.UNKNOWN can
	 *            be used.
	 * 
	 * @return Returns the geometry created from the ESRI Shape.
	 */
	public static final Geometry geometryFromEsriShape(byte[] esriShapeBuffer, Geometry.Type type) {
		OperatorImportFromESRIShape operator = (OperatorImportFromESRIShape) operatorFactory.getOperator(Operator.Type.IMPORT_FROM_ESRI_SHAPE);
		// ESRI Shape buffers are little-endian, so the wrapped array must be read in that byte
		// order. The default big-endian order of ByteBuffer would misread every integer and
		// double.
		return operator.execute(2, type, ByteBuffer.wrap(esriShapeBuffer).order(ByteOrder.LITTLE_ENDIAN));
	}

	/**
	 * Converts a Geometry to an ESRI Shape format byte array.
	 * 
	 * @throws IllegalArgumentException
	 *             Throws when the geometry is null.
	 * @return Returns the binary, in the ESRI Shape format, representing the
	 *         geometry.
	 */
	public static final byte[] geometryToEsriShape(Geometry geometry) {
		// A null geometry is rejected here with no message. Every method below that converts
		// without its own null check surfaces null input as this exception. That includes equals,
		// simplify, geodesicLength and the single-geometry buffer.
		if (geometry == null) {
			throw new IllegalArgumentException();
		}
		
		OperatorExportToESRIShape operator = (OperatorExportToESRIShape) operatorFactory.getOperator(Operator.Type.EXPORT_TO_ESRI_SHAPE);
		ByteBuffer buffer = operator.execute(64, geometry);
		// This is the backing array of the exporter's buffer, handed back without copying it here.
		return buffer.array();
	}

	/**
	 * Performs a union operation on the input array of geometries with a given
	 * spatial reference.
	 * 
	 * @param geometries
	 *            An array of geometries to be unioned.
	 * 
	 * @param spatialReference
	 *            The <b>SpatialReference</b> of the input geometry.
	 * 
	 * @return The resulting Geometry.
	 */
	public static final Geometry union(Geometry[] geometries,
			SpatialReference spatialReference) {
		if (geometries == null) {
			throw new IllegalArgumentException(geometryNullMessage);
		}

		// No spatial reference is encoded as wkid -1 with null text. The other native wrappers in
		// this class pass the same pair.
		int wkid = -1;
		String wktxt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wktxt = spatialReference.getText();
		}

		// Null elements of the array become null shape slots rather than being removed.
		byte[] shape = nativeUnion(geometriesToEsriShapes(geometries), wkid,
				wktxt);
		if (shape == null)
			return null;
		
		return geometryFromEsriShape(shape, Geometry.Type.UNKNOWN);
	}

	/**
	 * Removes the given substractor from the input geometry.
	 * 
	 * @param inputGeometry
	 *            The input geometry.
	 * 
	 * @param substractor
	 *            The substractor geometry.
	 * 
	 * @param spatialReference
	 *            The <b>SpatialReference</b> of the given geometry.
	 * 
	 * @return The resulting Geometry.
	 */
	public static final Geometry difference(Geometry inputGeometry,
			Geometry substractor, SpatialReference spatialReference) {
		if (inputGeometry == null || substractor == null) {
			throw new IllegalArgumentException(geometryNullMessage);
		}
		
		int wkid = -1;
		String wktxt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wktxt = spatialReference.getText();
		}
		
		byte[] shape = nativeDifference(geometryToEsriShape(inputGeometry), geometryToEsriShape(substractor), wkid, wktxt);
		if (shape == null)
			return null;
		
		return geometryFromEsriShape(shape, Geometry.Type.UNKNOWN);
	}

	/**
	 * Checks whether the two geometries are equal.
	 * 
	 * @param geometry1
	 *            The first geometry.
	 * 
	 * @param geometry2
	 *            The second geometry.
	 * 
	 * @param spatialReference
	 *            The <b>SpatialReference</b> of the geometry.
	 * 
	 * @return True if the geometries are the same.
	 */
	public static final boolean equals(Geometry geometry1, Geometry geometry2, SpatialReference spatialReference) {
		// No explicit null check here. A null geometry surfaces as the message-less exception from
		// geometryToEsriShape.
		int wkid = -1;
		String wktxt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wktxt = spatialReference.getText();
		}

		return nativeEquals(geometryToEsriShape(geometry1),
				geometryToEsriShape(geometry2), wkid, wktxt);
	}

	// Cuts each input geometry with the cutter. The result has one slot per piece that the native
	// side returns, or is null when it returns nothing.
	static final Geometry[] cutGeometries(Geometry[] geometries, Geometry cutter,
			SpatialReference spatialReference) {
		if (geometries == null || cutter == null) {
			throw new IllegalArgumentException(geometryNullMessage);
		}

		int wkid = -1;
		String wktxt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wktxt = spatialReference.getText();
		}

		return esriShapesToGeometries(nativeCut(geometriesToEsriShapes(geometries), geometryToEsriShape(cutter), wkid, wktxt), Geometry.Type.UNKNOWN);
	}

	/**
	 * Intersects the input geometries with the given intersector geometry and
	 * returns the result.
	 * 
	 * @param geometries
	 *            An array of input geometries.
	 * 
	 * @param intersector
	 *            The intersector geometry.
	 * 
	 * @param spatialReference
	 *            The <b>SpatialReference</b> of the input geometry.
	 * 
	 * @return An array of geometries containing the resulting Geometry.
	 */
	static final Geometry[] intersectAll(Geometry[] geometries, Geometry intersector,
			SpatialReference spatialReference) {
		if (geometries == null || intersector == null) {
			throw new IllegalArgumentException(geometryNullMessage);
		}

		int wkid = -1;
		String wktxt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wktxt = spatialReference.getText();
		}

		// The result is null when the native call returns null. Otherwise it has one slot per
		// native shape, with null where no shape came back.
		return esriShapesToGeometries(nativeIntersection(geometriesToEsriShapes(geometries), geometryToEsriShape(intersector), wkid, wktxt), Geometry.Type.UNKNOWN);
	}

	/**
	 * Intersects the input geometry with the given intersector geometry and
	 * returns the result.
	 * 
	 * @param inputGeometry
	 *            The input geometry.
	 * 
	 * @param intersector
	 *            The intersector geometry.
	 * 
	 * @param spatialReference
	 *            The <b>SpatialReference</b> of the input geometry.
	 * 
	 * @return Returns a Geometry that contains the resulting geometry.
	 */
	public static final Geometry intersect(Geometry inputGeometry,
			Geometry intersector, SpatialReference spatialReference) {
		if (inputGeometry == null || intersector == null) {
			throw new IllegalArgumentException(geometryNullMessage);
		}

		int wkid = -1;
		String wktxt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wktxt = spatialReference.getText();
		}

		byte[] shape = nativeIntersection(geometryToEsriShape(inputGeometry),
				geometryToEsriShape(intersector), wkid, wktxt);
		
		return shape != null ? geometryFromEsriShape(shape, Geometry.Type.UNKNOWN) : null;
	}

	/**
	 * Tests the within relation between the two geometries.
	 * 
	 * @param geometry1
	 *            The first geometry.
	 * 
	 * @param geometry2
	 *            The second geometry.
	 * 
	 * @param spatialReference
	 *            The <b>SpatialReference</b> of the geometry.
	 * 
	 * @return True if the within relation holds.
	 */
	public static final boolean within(Geometry geometry1, Geometry geometry2, SpatialReference spatialReference) {
		if (geometry1 == null || geometry2 == null) {
			throw new IllegalArgumentException(geometryNullMessage);
		}

		int wkid = -1;
		String wktxt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wktxt = spatialReference.getText();
		}

		return nativeWithin(geometryToEsriShape(geometry1), geometryToEsriShape(geometry2), wkid, wktxt);
	}

	/**
	 * Checks whether the two geometries intersect.
	 * 
	 * @param geometry1
	 *            The first geometry.
	 * 
	 * @param geometry2
	 *            The second geometry.
	 * 
	 * @param spatialReference
	 *            The <b>SpatialReference</b> of the geometry.
	 * 
	 * @return Returns true if the geometries intersect.
	 */
	public static final boolean intersects(Geometry geometry1,
			Geometry geometry2, SpatialReference spatialReference) {
		if (geometry1 == null || geometry2 == null) {
			throw new IllegalArgumentException(geometryNullMessage);
		}

		int wkid = -1;
		String wktxt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wktxt = spatialReference.getText();
		}

		return nativeIntersects(geometryToEsriShape(geometry1),
				geometryToEsriShape(geometry2), wkid, wktxt);
	}

	/**
	 * Checks whether the second geometry is contained by the first geometry.
	 * 
	 * @param geometry1
	 *            The first geometry.
	 * 
	 * @param geometry2
	 *            The second geometry.
	 * 
	 * @param spatialReference
	 *            The <b>SpatialReference</b> of the geometry.
	 * 
	 * @return Returns true if the second geometry is contained by the first
	 *         geometry.
	 */
	public static final boolean contains(Geometry geometry1,
			Geometry geometry2, SpatialReference spatialReference) {
		if (geometry1 == null || geometry2 == null) {
			throw new IllegalArgumentException(geometryNullMessage);
		}

		int wkid = -1;
		String wktxt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wktxt = spatialReference.getText();
		}

		return nativeContains(geometryToEsriShape(geometry1),
				geometryToEsriShape(geometry2), wkid, wktxt);
	}

	/**
	 * Checks whether the second geometry crosses the first geometry.
	 * 
	 * @param geometry1
	 *            The first geometry.
	 * 
	 * @param geometry2
	 *            The second geometry.
	 * 
	 * @param spatialReference
	 *            The <b>SpatialReference</b> of the geometry.
	 * 
	 * @return Returns true if the second geometry crosses the first geometry.
	 */
	public static final boolean crosses(Geometry geometry1, Geometry geometry2, SpatialReference spatialReference) {
		if (geometry1 == null || geometry2 == null) {
			throw new IllegalArgumentException(geometryNullMessage);
		}

		int wkid = -1;
		String wktxt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wktxt = spatialReference.getText();
		}

		return nativeCrosses(geometryToEsriShape(geometry1), geometryToEsriShape(geometry2), wkid, wktxt);
	}

	/**
	 * Checks whether the boundaries of the two geometries touch.
	 * 
	 * @param geometry1
	 *            The first geometry.
	 * 
	 * @param geometry2
	 *            The second geometry.
	 * 
	 * @param spatialReference
	 *            The <b>SpatialReference</b> of the geometry.
	 * 
	 * @return Returns true if the boundaries of the two geometries touch.
	 */
	public static final boolean touches(Geometry geometry1,
			Geometry geometry2, SpatialReference spatialReference) {
		if (geometry1 == null || geometry2 == null) {
			throw new IllegalArgumentException(geometryNullMessage);
		}

		int wkid = -1;
		String wktxt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wktxt = spatialReference.getText();
		}

		return nativeTouches(geometryToEsriShape(geometry1),
				geometryToEsriShape(geometry2), wkid, wktxt);
	}

	/**
	 * Calculates the distance between the two geometries in the same spatial
	 * reference.
	 * 
	 * @param geometry1
	 *            The from geometry for the operation.
	 * 
	 * @param geometry2
	 *            The to geometry for the operation.
	 * 
	 * @param spatialReference
	 *            The <b>SpatialReference</b> of the geometry.
	 * 
	 * @return Returns the distance value between the two geometries based on
	 *         the spatial reference.
	 */
	public static final double distance(Geometry geometry1, Geometry geometry2,
			SpatialReference spatialReference) {
		if (geometry1 == null || geometry2 == null) {
			throw new IllegalArgumentException(geometryNullMessage);
		}

		int wkid = -1;
		String wktxt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wktxt = spatialReference.getText();
		}

		return nativeDistance(geometryToEsriShape(geometry1),
				geometryToEsriShape(geometry2), wkid, wktxt);
	}

	/**
	 * Clips a geometry based on the given envelope.
	 * 
	 * @param geometry
	 *            The geometry to clip.
	 * 
	 * @param envelope
	 *            The envelope to use for the clip.
	 * 
	 * @param spatialReference
	 *            Specifies the spatial reference system for the geometries.
	 *            Pass null if no spatial reference system is needed.
	 * 
	 * @return The geometry clipped by the given envelope.
	 */
	public static final Geometry clip(Geometry geometry, Envelope envelope, SpatialReference spatialReference) {
		// Returns the input unchanged when there is nothing to clip against. This includes a null
		// geometry, which comes back as null instead of raising an exception.
		if (geometry == null || envelope == null || envelope.isEmpty()) {
			return geometry;
		}

		int wkid = -1;
		String wktxt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wktxt = spatialReference.getText();
		}
		
		// The envelope is sent as its four bounds, not as an ESRI Shape buffer.
		byte[] shape = nativeClip(geometryToEsriShape(geometry), envelope.getXMin(), envelope.getYMin(), 
				envelope.getXMax(), envelope.getYMax(), wkid, wktxt);
		
		if (shape == null)
			return null;

		return geometryFromEsriShape(shape, Geometry.Type.UNKNOWN);
	}

	/**
	 * Creates a buffer of a specific distance around the input geometries.
	 * 
	 * @param geometries
	 *            The input geometries.
	 * 
	 * @param spatialReference
	 *            The <b>SpatialReference</b> of the input geometry.
	 * 
	 * @param distances
	 *            A list of distances use for the buffer.
	 * 
	 * @param unit
	 *            The unit for the distances parameter. If it is null, the unit
	 *            is assumed to match the unit of the <b>SpatialReference</b>.
	 * 
	 * @param toUnionResults
	 *            Set to true to union the result.
	 * 
	 * @return An array of polygons representing different buffer offsets for
	 *         each input geometry.
	 */
	public static final Polygon[] buffer(Geometry[] geometries, SpatialReference spatialReference,
			double[] distances, Unit unit, boolean toUnionResults) {
		// The distances are converted from the caller's unit into the unit of the spatial
		// reference before the native call. For example, a distance of 2 in kilometers against a
		// meter-based reference is passed on as 2000. A unit with a different unit type, such as
		// angular against linear, is rejected.
		double[] actualDistances = distances;
		if (spatialReference != null) {
			Unit unitSR = spatialReference.getUnit();
			if (unit != null && unitSR.getID() != unit.getID()) {
				if (unitSR.getUnitType() != unit.getUnitType()) {
					throw new IllegalArgumentException();
				}
				
				// A new array is filled so that the caller's distances array is never overwritten
				// by the conversion.
				actualDistances = new double[distances.length];
				Unit.convertUnits(distances, distances.length, unit, unitSR, actualDistances);
			}
		} else if (unit != null) {
			// A unit without a spatial reference cannot be converted to anything, so it is
			// rejected rather than ignored.
			throw new IllegalArgumentException();
		}

		int wkid = -1;
		String wktxt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wktxt = spatialReference.getText();
		}

		byte[][] shapes = nativeBuffer(geometriesToEsriShapes(geometries), wkid, wktxt, actualDistances, toUnionResults);
		
		List<Polygon> polygons = null;
		if (shapes != null) {
			polygons = new ArrayList<Polygon>();
			// Null shapes are skipped rather than kept as null slots. The returned array can
			// therefore be shorter than the native result, and its indices need not line up with
			// the input geometries.
			for (int i = 0; i < shapes.length; i++) {
				if (shapes[i] != null) {
					polygons.add((Polygon) geometryFromEsriShape(shapes[i], Geometry.Type.POLYGON));
				}
			}
		}

		// Null here means the native call returned nothing. That is distinct from an empty array,
		// which means every returned shape was null.
		return (polygons != null) ? polygons.toArray(new Polygon[0]) : null;
	}

	/**
	 * Creates a buffer of a specific distance around the input geometry.
	 * 
	 * @param geometry
	 *            The input geometry.
	 * 
	 * @param spatialReference
	 *            The <b>SpatialReference</b> of the input geometry.
	 * 
	 * @param distance
	 *            Distance to be buffered.
	 * 
	 * @param unit
	 *            The unit for the distance parameter. If it is null, the unit
	 *            is assumed to match the unit of the <b>SpatialReference</b>.
	 * 
	 * @return A polygon representing the buffer around the input geometry.
	 */
	public static final Polygon buffer(Geometry geometry, SpatialReference spatialReference,
			double distance, Unit unit) {
		double actualDistance = distance;
		if (spatialReference != null) {
			Unit unitSR = spatialReference.getUnit();
			if (unit != null && unitSR.getID() != unit.getID()) {
				if (unitSR.getUnitType() != unit.getUnitType()) {
					// The single-geometry variant reports a unit type mismatch as
					// GeometryException. The array variant throws IllegalArgumentException for the
					// same case.
					throw new GeometryException("The input unit and the spatial reference unit are not of the same unit type. ie Linear vs. Angular");
				}
				
				actualDistance = Unit.convertUnits(distance, unit, unitSR);
			}
		} else if (unit != null) {
			throw new IllegalArgumentException();
		}

		int wkid = -1;
		String wktxt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wktxt = spatialReference.getText();
		}

		byte[] bytes = nativeBuffer(geometryToEsriShape(geometry), wkid, wktxt, actualDistance);
		// The result is decoded with a polygon hint and cast, so the import must yield a Polygon.
		return bytes != null ? (Polygon) geometryFromEsriShape(bytes, Geometry.Type.POLYGON)
				: null;
	}

	/**
	 * Returns a Proximity2DResult that contains information about the
	 * inputPoint and its spatial relationship to the input geometry.
	 * 
	 * @param geometry
	 *            The geometry to query.
	 * 
	 * @param inputPoint
	 *            The point to query.
	 * 
	 * @param bTestPolygonInterior
	 *            If true, the proximity result will indicate if the input point
	 *            is interior to a polygonal geometry.
	 * 
	 * @return The result, which contains the nearest coordinate along with
	 *         additional information.
	 */
	public static final Proximity2DResult getNearestCoordinate(Geometry geometry, Point inputPoint, boolean bTestPolygonInterior) {
		if (geometry == null || inputPoint == null) {
			throw new IllegalArgumentException(geometryNullMessage);
		}
		
		double[] result = nativeGetNearestCoordinate(geometryToEsriShape(geometry), inputPoint.getX(), inputPoint.getY(), bTestPolygonInterior);
		Proximity2DResult proximityResult = null;
		// The native result is laid out as x, y, vertex index, distance. Any other length gives a
		// null result instead of a partly filled one.
		if (result != null && result.length == 4) {
			proximityResult = new Proximity2DResult();
			proximityResult.coordinate.x = result[0];
			proximityResult.coordinate.y = result[1];
			// The vertex index arrives as a double and is truncated by the cast.
			proximityResult.vertexIndex = (int) result[2];
			proximityResult.distance = result[3];
		}
		
		return proximityResult;
	}

	/**
	 * Returns a Proximity2DResult that contains information about the
	 * inputPoint and its spatial relationship to the input geometry.
	 *
	 * @param geometry
	 *            The geometry to query.
	 * 
	 * @param inputPoint
	 *            The point to query.
	 * 
	 * @return The proximity result, which contains the nearest vertex and
	 *         additional information.
	 */
	public static final Proximity2DResult getNearestVertex(Geometry geometry, Point inputPoint) {
		if (geometry == null || inputPoint == null) {
			throw new IllegalArgumentException(geometryNullMessage);
		}
		
		double[] result = nativeGetNearestVertex(geometryToEsriShape(geometry), inputPoint.getX(), inputPoint.getY());
		Proximity2DResult proximityResult = null;
		if (result != null && result.length == 4) {
			proximityResult = new Proximity2DResult();
			proximityResult.coordinate.x = result[0];
			proximityResult.coordinate.y = result[1];
			proximityResult.vertexIndex = (int) result[2];
			proximityResult.distance = result[3];
		}
		
		return proximityResult;
	}

	/**
	 * Returns an array of ProximityResults that are close to the incoming
	 * inputPoint and its spatial relationship to the input geometry.
	 * 
	 * @param geometry
	 *            The geometry to query.
	 * 
	 * @param inputPoint
	 *            The point to query.
	 * 
	 * @param searchRadius
	 *            The radius to search within.
	 * 
	 * @param maxVertexCountToReturn
	 *            The maximum number of results to return.
	 * 
	 * @return The array of Proximity2DResult, which contains the result of the
	 *         call.
	 */
	public static final Proximity2DResult[] getNearestVertices(Geometry geometry, Point inputPoint, double searchRadius, int maxVertexCountToReturn) {
		if (geometry == null || inputPoint == null) {
			throw new IllegalArgumentException(geometryNullMessage);
		}
		
		double[][] result = nativeGetNearestVertices(geometryToEsriShape(geometry), inputPoint.getX(), inputPoint.getY(), searchRadius, maxVertexCountToReturn);
		
		Proximity2DResult[] proximityResult = null;
		if (result != null) {
			// One slot is kept per native entry, and malformed entries stay null. This keeps the
			// array length and order equal to the native result, unlike buffer, which compacts.
			proximityResult = new Proximity2DResult[result.length];
			int i = 0;
			for (double[] resultItem : result) {
				Proximity2DResult item = null;
				if (resultItem != null && resultItem.length == 4) {
					item = new Proximity2DResult();
					item.coordinate.x = resultItem[0];
					item.coordinate.y = resultItem[1];
					item.vertexIndex = (int) resultItem[2];
					item.distance = resultItem[3];
				}
				
				proximityResult[i++] = item;
			}
		}
		
		return proximityResult;
	}

	/**
	 * Simplifies the given geometry to make it topologically consistent.
	 * 
	 * @param geometry
	 *            The input geometry.
	 * 
	 * @param spatialReference
	 *            The <b>SpatialReference</b> of the input geometry.
	 * 
	 * @return The simplified geometry.
	 */
	public static final Geometry simplify(Geometry geometry, SpatialReference spatialReference) {
		// No explicit null check. A null geometry fails in geometryToEsriShape.
		int wkid = -1;
		String wktxt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wktxt = spatialReference.getText();
		}
		
		byte[] shape = nativeSimplify(geometryToEsriShape(geometry), wkid, wktxt);
		if (shape == null)
			return null;
		
		return geometryFromEsriShape(shape, Geometry.Type.UNKNOWN);
	}
	
	// Runs the native simplicity test on a non-null geometry. A null spatial reference is sent as
	// wkid -1.
	static boolean isSimpleAsFeature(Geometry geometry, SpatialReference sr) {
		if (geometry == null) {
			throw new IllegalArgumentException(geometryNullMessage);
		}
		
		int wkid = -1;
		String wktxt = null;
		if (sr != null) {
			wkid = sr.getID();
			wktxt = sr.getText();
		}
		
		return nativeIsSimpleAsFeature(geometryToEsriShape(geometry), wkid, wktxt);
	}

	/**
	 * Normalizes the geometry to the central meridian of the spatial
	 * reference.
	 * 
	 * @param geometry
	 *            The geometry to normalize.
	 * 
	 * @param sr
	 *            The spatial reference system of the geometry.
	 * 
	 * @return Geometry normalized to the central meridian.
	 */
	public static Geometry normalizeCentralMeridian(Geometry geometry, SpatialReference sr) {
		if (geometry == null) {
			throw new IllegalArgumentException("Input geometry can't be null.");
		}

		if (sr == null) {
			throw new IllegalArgumentException("Input Spatial Reference can't be null.");
		}

		// Line geometries are refused before conversion. Other types go to the native normalizer.
		if (geometry instanceof Line) {
			throw new IllegalArgumentException("Input geometry can't be a Line.");
		}

		byte[] shape = nativeNormalizeCentralMeridian(geometryToEsriShape(geometry), sr.getID(), sr.getText());
		if (shape == null)
			return null;

		return geometryFromEsriShape(shape, Geometry.Type.UNKNOWN);
	}

	public static double geodesicArea(Geometry geometry, SpatialReference sr, AreaUnit unit)
	{
		if (geometry == null) {
			throw new IllegalArgumentException("Input geometry can't be null.");
		}

		if (sr == null) {
			throw new IllegalArgumentException("Input Spatial Reference can't be null.");
		}

		// The native side reports square meters. With no unit, that value is returned as is.
		double area = nativeGeodesicArea(geometryToEsriShape(geometry), sr.getID(), sr.getText(), 0);

		if (unit != null)
		{
			// The area is converted from square meters only when a unit is given.
			area = unit.convertFromSquareMeters(area);
		}

		return area;
	}

	public static final double geodesicLength(Geometry geometry, SpatialReference spatialReference, LinearUnit lengthUnit) {
		// No spatial reference is sent as -1 with null text instead of being rejected. A null
		// geometry still fails in geometryToEsriShape.
		int wkid = (spatialReference != null) ? spatialReference.getID() : -1;
		String wktxt = (spatialReference != null) ? spatialReference.getText() : null;
		byte[] inputGeometry = geometryToEsriShape(geometry);
		double length = nativeGeodeticLength(inputGeometry, wkid, wktxt, 0);
		if (lengthUnit != null) {
			// The native length is in meters. It is converted only when a unit is given.
			length = lengthUnit.convertFromMeters(length);
		}

		return length;
	}

	static native double nativeGeodeticLength(byte[] inputGeometry, int wkid, String wktxt, int iSE);

	public static List<Geometry> geodesicOffset(List<Geometry> geometries, SpatialReference sr, double dist,
			GeometryEngine.JoinType joinType, double maxDeviation, double deltaAngleInRadians, ProgressTracker progressTracker) {
		if (geometries == null) {
			throw new IllegalArgumentException("Input geometry can't be null.");
		}

		if (joinType == null) {
			throw new IllegalArgumentException("Join type can't be null.");
		}

		// A zero distance returns the caller's own list instance, not a copy. Changes to the
		// result therefore change the input.
		if (dist == 0) {
			return geometries;
		}

		int wkid = -1;
		String wktxt = null;
		if (sr != null) {
			wkid = sr.getID();
			wktxt = sr.getText();
		}

		byte[][] results = nativeGeodesicOffset(geometriesToEsriShapes(geometries.toArray(new Geometry[geometries.size()])), wkid, wktxt, dist,
				joinType.getValue(), maxDeviation, deltaAngleInRadians, progressTracker);
		// Arrays.asList gives a fixed-size list. Entries are null where the native side produced
		// no shape.
		return Arrays.asList(esriShapesToGeometries(results, Geometry.Type.UNKNOWN));
	}

	public static Geometry geodesicDensifyGeometry(Geometry geometry, SpatialReference sr, double maxSegmentLength,
			LinearUnit lengthUnit) {
		if (geometry == null) {
			throw new IllegalArgumentException("Input geometry can't be null.");
		}

		if (sr == null) {
			throw new IllegalArgumentException("Input Spatial Reference can't be null.");
		}

		// The check runs on the value in the caller's unit and before conversion, so anything
		// below 1 is rejected. For example, 0.5 kilometers is refused even though it would be 500
		// meters.
		if (maxSegmentLength < 1) {
			throw new IllegalArgumentException("Input maximum segment length can't be 0 or negative.");
		}

		// Points and multipoints have no segments to densify and are returned as the same
		// instance.
		if (geometry instanceof Point || geometry instanceof MultiPoint) {
			return geometry;
		}

		// With no unit, maxSegmentLength is taken to be in meters already.
		double maxLengthInMeters = maxSegmentLength;
		if (lengthUnit != null) {
			maxLengthInMeters = lengthUnit.convertToMeters(maxSegmentLength);
		}

		byte[] segmentedGeometry = nativeGeodesicGeometry(geometryToEsriShape(geometry), sr.getID(), sr.getText(), maxLengthInMeters, 0);

		return geometryFromEsriShape(segmentedGeometry, Geometry.Type.UNKNOWN);
	}

	public static double geodesicDistance(Point from, Point to, SpatialReference spatialReference,
			LinearUnit distanceUnit) {
		if (from == null || to == null) {
			throw new IllegalArgumentException("Input geometry can't be null.");
		}

		if (spatialReference == null) {
			throw new IllegalArgumentException("Input Spatial Reference can't be null.");
		}

		int wkid = spatialReference.getID();
		String wktxt = spatialReference.getText();
		double distance = nativeGeodesicDistance(from.getX(), from.getY(), to.getX(), to.getY(), wkid, wktxt, 0);
		if (distanceUnit != null) {
			// The native distance is in meters. It is converted only when a unit is given.
			distance = distanceUnit.convertFromMeters(distance);
		}

		return distance;
	}

	public static Geometry geodesicEllipse(Point center, SpatialReference spatialReference, double semiAxis1, double semiAxis2, double azimuth,
			int maxPointCount, LinearUnit unit, Geometry.Type geometryType) {
		if (center == null) {
			throw new IllegalArgumentException(geometryNullMessage);
		}

		// Both axes must be at least 1 in the caller's unit, checked before conversion to meters.
		// Fractional lengths such as 0.5 are rejected.
		if (semiAxis1 < 1 || semiAxis2 < 1) {
			throw new IllegalArgumentException("Input length of any axis can't be 0 or negative.");
		}

		if (spatialReference == null) {
			throw new IllegalArgumentException(spatialReferenceNullMessage);
		}

		if (maxPointCount < 1) {
			throw new IllegalArgumentException("Input point count can't be 0 or negative.");
		}

		if (geometryType == null) {
			throw new IllegalArgumentException("Input output type can't be null.");
		}
		else if (!(geometryType == Geometry.Type.MULTIPOINT || geometryType == Geometry.Type.POLYLINE || geometryType == Geometry.Type.POLYGON))
		{
			throw new IllegalArgumentException("Invalid output type. It should be one of MULTIPOINT, POLYLINE, or POLYGON.");
		}

		int wkid = spatialReference.getID();
		String wktxt = spatialReference.getText();

        double semiAxis1InMeters = semiAxis1;
        double semiAxis2InMeters = semiAxis2;
		if (unit != null) {
			semiAxis1InMeters = unit.convertToMeters(semiAxis1);
			semiAxis2InMeters = unit.convertToMeters(semiAxis2);
		}

		// The azimuth is taken in degrees and converted to radians for the native call.
		byte[] outputGeometry = nativeGeodesicEllipse(center.getX(), center.getY(), semiAxis1InMeters, semiAxis2InMeters,
				Math.toRadians(azimuth), wkid, wktxt, maxPointCount, geometryType.value());

		// The ellipse is decoded with no type hint, while geodesicSector passes the requested
		// output type.
		return geometryFromEsriShape(outputGeometry, Geometry.Type.UNKNOWN);
	}

	public static List<Point> geodesicMove(List<Point> input, SpatialReference spatialReference, double distance,
			LinearUnit distanceUnit, double azimuth) {
		if (input == null) {
			throw new IllegalArgumentException("Input geometry can't be null.");
		}

		if (spatialReference == null) {
			throw new IllegalArgumentException("Input Spatial Reference can't be null.");
		}

		// The empty case returns a new, modifiable ArrayList. A non-empty input yields the
		// fixed-size list from Arrays.asList.
		if (input.isEmpty()) {
			return new ArrayList<Point>();
		}

		double distanceInMeters = distance;
		if (distanceUnit != null) {
			distanceInMeters = distanceUnit.convertToMeters(distance);
		}

		double[] x = new double[input.size()];
		double[] y = new double[input.size()];

		int index = 0;

		// A null element fails the whole call before anything is sent to the native side.
		for (Point current : input) {
			if (current == null) {
				throw new IllegalArgumentException("Input geometry can't be null.");
			}

			x[index] = current.getX();
			y[index] = current.getY();
			index++;
		}

		byte[][] outputGeometry = nativeGeodesicMove(x, y, spatialReference.getID(), spatialReference.getText(), distanceInMeters, Math.toRadians(azimuth), 0);

		// Entries stay null where the native side returned no shape for a point.
		return Arrays.asList(esriShapesToPoints(outputGeometry));
	}

	public static Geometry geodesicSector(Point center, SpatialReference spatialReference, double semiAxis1, double semiAxis2,
			double semiAxis1Azimuth, double startAzimuth, double sectorAngle, double maxSegmentArcLength, double maxRadialSegmentLength,
			LinearUnit unit, Geometry.Type geometryType) {
		if (center == null) {
			throw new IllegalArgumentException(geometryNullMessage);
		}

		// As with geodesicEllipse, the limits apply in the caller's unit before conversion, so
		// values between 0 and 1 are refused.
		if (semiAxis1 < 1 || semiAxis2 < 1) {
			throw new IllegalArgumentException("Input length of any axis can't be 0 or negative.");
		}

		if (spatialReference == null) {
			throw new IllegalArgumentException(spatialReferenceNullMessage);
		}

		// Both spacing limits must be at least 1 in the caller's unit. The check runs on the raw
		// values before conversion to meters.
		if (maxSegmentArcLength < 1 || maxRadialSegmentLength < 1) {
			throw new IllegalArgumentException("Input arc or radius length can't be 0 or negative.");
		}

		if (geometryType == null) {
			throw new IllegalArgumentException("Input output type can't be null.");
		}
		else if (!(geometryType == Geometry.Type.MULTIPOINT || geometryType == Geometry.Type.POLYLINE || geometryType == Geometry.Type.POLYGON))
		{
			throw new IllegalArgumentException("Invalid output type. It should be one of MULTIPOINT, POLYLINE, or POLYGON.");
		}

		int wkid = spatialReference.getID();
		String wktxt = spatialReference.getText();

		double semiAxis1InMeters = semiAxis1;
		double semiAxis2InMeters = semiAxis2;
		double maxArcSegmentLengthInMeters = maxSegmentArcLength;
		double maxRadialSegmentLengthInMeters = maxRadialSegmentLength;

		if (unit != null) {
			semiAxis1InMeters = unit.convertToMeters(semiAxis1);
			semiAxis2InMeters = unit.convertToMeters(semiAxis2);
			maxArcSegmentLengthInMeters = unit.convertToMeters(maxSegmentArcLength);
			maxRadialSegmentLengthInMeters = unit.convertToMeters(maxRadialSegmentLength);
		}

		// All three angles are given in degrees and sent in radians.
		byte[] outputGeometry = nativeGeodesicSector(center.getX(), center.getY(), wkid, wktxt,
				semiAxis1InMeters, semiAxis2InMeters,
				Math.toRadians(semiAxis1Azimuth), Math.toRadians(startAzimuth), Math.toRadians(sectorAngle),
				maxArcSegmentLengthInMeters, maxRadialSegmentLengthInMeters, geometryType.value()
		);

		return geometryFromEsriShape(outputGeometry, geometryType);
	}

	// The output keeps one slot per input shape, with null where a shape was null. A null input
	// gives null.
	private static Point[] esriShapesToPoints(byte[][] shapes) {
		Point[] points = null;
		if (shapes != null) {
			points = new Point[shapes.length];
			for (int i = 0; i < shapes.length; i++) {
				if (shapes[i] != null) {
					points[i] = (Point) geometryFromEsriShape(shapes[i], Geometry.Type.POINT);
				}
			}
		}

		return points;
	}

	// The result is aligned by index with the shapes, with null slots for null shapes. A null
	// input gives null.
	private static Geometry[] esriShapesToGeometries(byte[][] shapes, Geometry.Type geometryType) {
		Geometry[] resultGeometries = null;
		if (shapes != null) {
			resultGeometries = new Geometry[shapes.length];
			for (int i = 0; i < shapes.length; i++) {
				if (shapes[i] != null) {
					resultGeometries[i] = geometryFromEsriShape(shapes[i], geometryType);
				}
			}
		}
		return resultGeometries;
	}

	// The spatial reference is not null-checked and is dereferenced for its wkid and text. The
	// label point is null unless the native side returns exactly two values.
	public static Point lablePointForPolygon(Polygon polygon, SpatialReference sp)
	{
		Point pt = null;

		byte[] bytes = geometryToEsriShape(polygon);
		if(bytes != null)
		{
			double[] ptArray = nativeLablePointForPolygon(bytes, sp.getID(), sp.getText());
			if(ptArray != null && ptArray.length == 2)
			{
				pt = new Point(ptArray[0], ptArray[1]);
			}
		}

		return pt;
	}

	// Indices match the input, and null geometries leave null entries instead of being skipped.
	private static byte[][] geometriesToEsriShapes(Geometry[] geometries) {
		byte[][] result = new byte[geometries.length][];
		for (int i = 0; i < geometries.length; i++) {
			if (geometries[i] != null) {
				result[i] = geometryToEsriShape(geometries[i]);
			}
		}

		return result;
	}
	
	/**
     * Projects a point from one spatial reference system to another. 
     * 
     * @param px
     *            The x coordinate of the point to project.
     *            
     * @param py
     *            The y coordinate of the point to project.
     *            
     * @param fromSRWKID
     *            From wkid of the source SR.
     *            
     * @param fromSRWKT
     *            From WKT of the source SR.
     *            
     * @param toSRWKID
     *            Wkid of the target SR.
     *            
     * @param toSRWKT
     *            WKT of the target SR.
     *            
     * @param transformationsJSON
	 *            The geographic transformations to apply. Can be null.
     * 
     *  @return A double array containing the projected X and Y values.
	 */
	static native double[] nativeProjectPoint(double px, double py,
			int fromSRWKID, String fromSRWKT, int toSRWKID, String toSRWKT,
			String transformationsJSON);

	// Returns the projected envelope as xmin, ymin, xmax and ymax. The callers accept only a
	// four-element result.
	static native double[] nativeProjectEnvelope(double xmin, double ymin, 
			double xmax, double ymax, 
			int fromSRWKID, String fromSRWKT, 
			int toSRWKID, String toSRWKT, 
			String transformationJSON);

	/**
	 * Projects the geometry stored in the specified ESRI Shape buffer to the
	 * target spatial reference system.
	 * 
	 * @param inputESRIShape
	 *            The ESRI Shape buffer with the geometry to transform.
	 * 
	 * @param fromSRWKID
	 *            From wkid of the source SR.
	 *            
	 * @param fromSRWKT
	 *            From WKT of the source SR.
	 *            
	 * @param toSRWKID
	 *            Wkid of the target SR.
	 *            
	 * @param toSRWKT
	 *            WKT of the target SR.
	 *            
	 * @param transformationsJSON
	 *            The geographic transformations to apply. Can be null.
	 *                      
	 * @return The projected geometry in ESRI Shape format or null.
	 */
	static native byte[] nativeProject(byte[] inputESRIShape, int fromSRWKID,
			String fromSRWKT, int toSRWKID, String toSRWKT,
			String transformationsJSON);

	/**
	 * Gives a list of possible transformations between the specified input and
	 * output coordinate systems for a specific area of interest.
	 * 
	 * @param fromSRWKID
	 *            From wkid of the source SR.
	 *            
	 * @param fromSRWKT
	 *            From WKT of the source SR.
	 *            
	 * @param toSRWKID
	 *            Wkid of the target SR.
	 *            
	 * @param toSRWKT
	 *            WKT of the target SR.
	 * 
	 * @param maxTransformations
	 * 			  The maximum number of suitable transformations to return.
	 * 
	 * @return An array of matching transformations in json format for further decoding
	 */
	static native String[] nativeGetTransformations(int fromSRWKID,
			String fromSRWKT, int toSRWKID, String toSRWKT, double xmin,
			double ymin, double xmax, double ymax, int maxTransformations);

	/**
	 * Decodes a geographic transformation and returns its wkid
	 * 
	 * @param transformation
	 *            json string containing transformation data
	 */
	static native int nativeGetTransformationWkid(String transformation);

	/**
	 * Returns the WKTEXT of a geographic transformation.
	 * 
	 * @param transormationWkid
	 *            wkid of the transformation
	 */
	static native String nativeGetTransformationWktxt(int transormationWkid);

	/**
	 * Retrieves the geographic transformation string for a given input spatial
	 * reference WKID in the "from" list or "to" list.
	 * 
	 * @param inSrWKID
	 *            requested wkid
	 * @param jsonSourceData
	 *            the original geographic transformation
	 * @param inputSrMatchFrom
	 *            true if inSrWKID matches "from" wkid, otherwise it matches
	 *            "to"
	 */
	static native String nativeGetGeoTx(int inSrWKID, String jsonSourceData,
			boolean inputSrMatchFrom);

	/**
	 * Creates and returns a polygon buffer geometry at the specified distance
	 * from the input geometry.
	 */

	static native byte[] nativeBuffer(byte[] inputGeometry, int wkid,
			String wktxt, double distance);

	/**
	 * Creates and returns polygon buffer geometries at the specified distances
	 * from the input geometries.
	 */

	static native byte[][] nativeBuffer(byte[][] inputGeometry, int wkid,
			String wktxt, double[] distances, boolean outUnionResult);

	
	// Clips against the rectangle given by the four bounds, in the spatial reference identified by
	// wkid and wktxt.
	static native byte[] nativeClip(byte[] inputGeometry, double xmin, double ymin, 
			double xmax, double ymax, int wkid, String wktxt);

	/**
	 * Tests if inputGeometryLeft and inputGeometryRight intersect within the
	 * spatial reference given.
	 */
	static native boolean nativeIntersects(byte[] inputGeometryLeft, byte[] inputGeometryRight, int wkid, String wktxt);

	/**
	 * Tests if inputGeometryLeft contains inputGeometryRight within the
	 * spatial reference given.
	 */
	static native boolean nativeContains(byte[] inputGeometryLeft, byte[] inputGeometryRight, int wkid, String wktxt);

	/**
	 * Tests if inputGeometryLeft crosses inputGeometryRight within the spatial
	 * reference given.
	 */
	static native boolean nativeCrosses(byte[] inputGeometryLeft, byte[] inputGeometryRight, int wkid, String wktxt);

	/**
	 * Returns the difference of the left geometry and the right geometry.
	 */
	static native byte[] nativeDifference(byte[] inputGeometryLeft, byte[] inputGeometryRight, int wkid, String wktxt);

	/**
	 * Returns the distance between the left geometry and the right geometry.
	 */
	static native double nativeDistance(byte[] inputGeometryLeft, byte[] inputGeometryRight, int wkid, String wktxt);

	/**
	 * Tests if inputGeometryLeft is equal to inputGeometryRight within the
	 * spatial reference given.
	 */
	static native boolean nativeEquals(byte[] inputGeometryLeft, byte[] inputGeometryRight, int wkid, String wktxt);

	/**
	 * Returns the geodesic area value in square meters.
	 */
	static native double nativeGeodesicArea(byte[] inputGeometry, int wkid, String wktxt, int iSubGeomOption);

	/**
	 * Returns the geodesic distance in meters between two points based on the
	 * spatial reference provided.
	 */
	static native double nativeGeodesicDistance(double startX, double startY, double endX, double endY, int wkid, String wktxt,
			int iSubGeomOption);

	/**
	 * Returns the geodesic offset geometries based on the given distance
	 * parameter.
	 */
	static native byte[][] nativeGeodesicOffset(byte[][] inputGeometry, int wkid, String wktxt, double dist, int joinType, double maxDeviation,
			double deltaAngleInRadians, Object progressTracker);

	/**
	 * Returns a copy of a geometry whose segments are not larger than a given
	 * maximum length in meters.
	 */
	static native byte[] nativeGeodesicGeometry(byte[] inputGeometry, int wkid, String wktxt, double maxSegmentLengthInMeters, int geom);

	/**
	 * Constructs an ellipse geometry of the given output type around the
	 * center point.
	 */
	static native byte[] nativeGeodesicEllipse(double center_x, double center_y, double semiAxis1InMeters, double semiAxis2InMeters,
			double azimuthInRadians, int wkid, String wktxt, int maxPointCount, int outputType);

	/**
	 * Constructs new points based on the provided start points, spatial
	 * reference, distance, and azimuth parameters.
	 */
	static native byte[][] nativeGeodesicMove(double[] x, double[] y, int wkid, String wktxt, double distanceInMeters, double azimuthInRadians,
			int outputType);

	/**
	 * Constructs an elliptic sector geometry of the given output type around
	 * the center point.
	 */
	static native byte[] nativeGeodesicSector(double center_x, double center_y, int wkid, String wktxt, double semiAxis1InMeters,
			double semiAxis2InMeters, double azimuthInRadians1, double startDirectionInRadians, double sectorAngleInRadians,
			double maxPointSpacingInMeters1, double maxPointSpacingInMeters2, int outputType);

	/**
	 * Returns for the geometry provided the closest coordinate (and other
	 * info).
	 */
	static native double[] nativeGetNearestCoordinate(byte[] inputGeometry, double x, double y, boolean bTestPolygonInterior);

	/**
	 * Returns for the geometry provided the closest vertex (and other info).
	 */
	static native double[] nativeGetNearestVertex(byte[] inputGeometry, double x, double y);

	/**
	 * Returns for the geometry provided the vertices closest to the input point
	 * that are within the given search radius (and other info).
	 */
	static native double[][] nativeGetNearestVertices(byte[] inputGeometry, double x, double y, double searchRadius, int maxVertextCountToReturn);

	/**
	 * Returns the intersection geometry between the two geometries.
	 */
	static native byte[] nativeIntersection(byte[] inputGeometryLeft, byte[] inputGeometryRight, int wkid, String wktxt);

	// Intersects every input shape with the single intersector and returns one result slot per
	// input.
	static native byte[][] nativeIntersection(byte[][] inputGeometries, byte[] polygonIntersector, int wkid, String wktxt);

	// Cuts each input geometry with the cutter and returns the pieces.
	static native byte[][] nativeCut(byte[][] inputGeometries, byte[] cutter, int wkid, String wktxt);

	/**
	 * Performs an extended simplicity test on the input geometry.
	 */
	static native boolean nativeIsSimpleAsFeature(byte[] inputGeometry, int wkid, String wktxt);

	/**
	 * Normalizes the given input geometry to the central meridian of a
	 * spatial reference.
	 */
	static native byte[] nativeNormalizeCentralMeridian(byte[] inputGeometry, int wkid, String wktxt);

	/**
	 * Simplifies the given input geometry in a spatial reference.
	 */
	static native byte[] nativeSimplify(byte[] inputGeometry, int wkid, String wktxt);

	/**
	 * Tests if inputGeometryLeft touches inputGeometryRight within the spatial
	 * reference given.
	 */
	static native boolean nativeTouches(byte[] inputGeometryLeft, byte[] inputGeometryRight, int wkid, String wktxt);

	/**
	 * Unions the input geometries in the given spatial reference.
	 */
	static native byte[] nativeUnion(byte[][] inputGeometries, int wkid, String wktxt);

	/**
	 * Tests the within relation of inputGeometryLeft and inputGeometryRight
	 * in the spatial reference given.
	 */
	static native boolean nativeWithin(byte[] inputGeometryLeft, byte[] inputGeometryRight, int wkid, String wktxt);
	
	// Returns the label point as an x and y pair. The caller accepts no other length.
	static native double[] nativeLablePointForPolygon(byte[] polygon, int wkid, String wktxt);
}
