package com.esri.core.geometry;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads a geometry in the JSON format of the map services: a point ({"x","y","z"}), a
 * multipoint ({"points"}), a polyline ({"paths"}), a polygon ({"rings"}) or an
 * envelope ({"xmin","ymin","xmax","ymax"}), each with an optional
 * "spatialReference". A coordinate is an array whose first two numbers are x
 * and y; a null or "NaN" bound or coordinate makes the geometry empty.
 */
public class OperatorImportFromJson extends Operator {
	private static final List<String> POINT_FIELDS = Arrays.asList("x", "y", "z");
	private static final List<String> ENVELOPE_FIELDS = Arrays.asList("xmin", "ymin", "xmax", "ymax");

	/**
	 * Reads the geometry at the parser, which stands before the object, at it,
	 * or at its field name.
	 *
	 * @param type
	 *            the expected type, or UNKNOWN to take what the JSON holds.
	 * @return the geometry with its spatial reference, or null for a JSON null.
	 * @throws GeometryException
	 *             when the JSON is not a geometry, or not of the expected type.
	 */
	public MapGeometry execute(Geometry.Type type, JsonParser parser) {
		try {
			if (!JsonUtils.isObjectStart(parser)) {
				if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
					return null;
				throw new GeometryException("A geometry must be a JSON object.");
			}
			Geometry geometry = null;
			SpatialReference spatialReference = null;
			// x, y, z of a point, or xmin, ymin, xmax, ymax of an envelope.
			double[] values = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String name = parser.getCurrentName();
				parser.nextToken();
				if (POINT_FIELDS.contains(name)) {
					values[POINT_FIELDS.indexOf(name)] = readDouble(parser);
					geometry = new Point();
				} else if (ENVELOPE_FIELDS.contains(name)) {
					values[ENVELOPE_FIELDS.indexOf(name)] = readDouble(parser);
					geometry = new Envelope();
				} else if ("points".equals(name)) {
					geometry = readPoints(parser, new MultiPoint());
				} else if ("paths".equals(name)) {
					geometry = readPaths(parser, new Polyline());
				} else if ("rings".equals(name)) {
					geometry = readPaths(parser, new Polygon());
				} else if ("spatialReference".equals(name)) {
					spatialReference = SpatialReference.fromJson(parser);
				} else {
					parser.skipChildren();
				}
			}
			if (geometry == null)
				throw new GeometryException("The JSON object is not a geometry.");
			if (geometry instanceof Point)
				geometry = new Point(values[0], values[1], values[2]);
			else if (geometry instanceof Envelope)
				((Envelope) geometry).setCoords(values[0], values[1], values[2], values[3]);
			if (type != Geometry.Type.UNKNOWN && type != geometry.getType())
				throw new GeometryException("The JSON geometry is not a " + type + ".");
			return new MapGeometry(geometry, spatialReference);
		} catch (GeometryException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new GeometryException("Can't read the JSON geometry: " + ex.getMessage());
		}
	}

	private static double readDouble(JsonParser parser) throws IOException {
		if (parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT
				|| parser.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT)
			return parser.getDoubleValue();
		if (parser.getCurrentToken() == JsonToken.VALUE_STRING && "NaN".equals(parser.getText()))
			return Double.NaN;
		if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
			return Double.NaN;
		throw new GeometryException("A coordinate must be a number.");
	}

	// Reads [[x, y, ...], ...] into the multipoint.
	private static MultiPoint readPoints(JsonParser parser, MultiPoint points) throws IOException {
		expect(parser, JsonToken.START_ARRAY);
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			double[] xy = readCoordinate(parser);
			points.addXY(xy[0], xy[1]);
		}
		return points;
	}

	// Reads [[[x, y, ...], ...], ...], one path or ring per inner array.
	private static MultiPath readPaths(JsonParser parser, MultiPath paths) throws IOException {
		expect(parser, JsonToken.START_ARRAY);
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			expect(parser, JsonToken.START_ARRAY);
			boolean first = true;
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				double[] xy = readCoordinate(parser);
				if (first)
					paths.startPath(xy[0], xy[1]);
				else
					paths.lineTo(xy[0], xy[1]);
				first = false;
			}
		}
		return paths;
	}

	private static double[] readCoordinate(JsonParser parser) throws IOException {
		expect(parser, JsonToken.START_ARRAY);
		double[] xy = new double[2];
		int i = 0;
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			double value = readDouble(parser);
			if (i < 2)
				xy[i] = value;
			i++;
		}
		if (i < 2)
			throw new GeometryException("A coordinate needs x and y.");
		return xy;
	}

	private static void expect(JsonParser parser, JsonToken token) {
		if (parser.getCurrentToken() != token)
			throw new GeometryException("Expected " + token + " in the JSON geometry.");
	}
}
