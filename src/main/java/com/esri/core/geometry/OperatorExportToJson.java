/*
 * Builds one JSON object into a string with a Jackson generator. A point gives x, y and an
 * optional z, an envelope its bounds, a multipoint a points array, and a multipath its paths or
 * closed rings, followed by an optional raw spatialReference. Each call creates its own generator
 * from the shared factory, and generator IOExceptions are rethrown as GeometryException.
 */
package com.esri.core.geometry;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * Writes a geometry in the JSON format that {@link OperatorImportFromJson}
 * reads. Empty coordinates are written as null.
 */
public class OperatorExportToJson extends Operator {
	private static final JsonFactory factory = new JsonFactory();

	/**
	 * @param spatialReference
	 *            written as "spatialReference" unless null.
	 * @throws GeometryException
	 *             for a Line, which has no JSON form.
	 */
	public String execute(SpatialReference spatialReference, Geometry geometry) {
		StringWriter json = new StringWriter();
		try {
			JsonGenerator out = factory.createJsonGenerator(json);
			out.writeStartObject();
			if (geometry instanceof Point) {
				Point point = (Point) geometry;
				// Both fields use the point's emptiness, so x and y are null together or numeric
				// together.
				writeNumber(out, "x", point.getX(), point.isEmpty());
				writeNumber(out, "y", point.getY(), point.isEmpty());
				// z is written only when it holds a number; a NaN z leaves out the field instead
				// of writing null.
				if (!Double.isNaN(point.z))
					out.writeNumberField("z", point.z);
			} else if (geometry instanceof Envelope) {
				Envelope envelope = (Envelope) geometry;
				boolean empty = envelope.isEmpty();
				writeNumber(out, "xmin", envelope.getXMin(), empty);
				writeNumber(out, "ymin", envelope.getYMin(), empty);
				writeNumber(out, "xmax", envelope.getXMax(), empty);
				writeNumber(out, "ymax", envelope.getYMax(), empty);
			} else if (geometry instanceof MultiPoint) {
				MultiPoint points = (MultiPoint) geometry;
				out.writeArrayFieldStart("points");
				writeCoordinates(out, points, 0, points.getPointCount());
				out.writeEndArray();
			} else if (geometry instanceof MultiPath) {
				// A polygon is written from a closed copy, so each ring ends on its first vertex;
				// a polyline is written as stored.
				MultiPath paths = geometry instanceof Polygon ? ((Polygon) geometry).closedCopy() : (MultiPath) geometry;
				out.writeArrayFieldStart(geometry instanceof Polygon ? "rings" : "paths");
				for (int path = 0; path < paths.getPathCount(); path++) {
					out.writeStartArray();
					// A path runs from its start to the next path's start, or to the point count
					// for the last path.
					writeCoordinates(out, paths, paths.getPathStart(path), paths.getPathEnd(path));
					out.writeEndArray();
				}
				out.writeEndArray();
			} else {
				throw new GeometryException("A " + geometry.getType() + " has no JSON form.");
			}
			if (spatialReference != null) {
				out.writeFieldName("spatialReference");
				// The reference's own JSON goes in unchanged as the field's value.
				out.writeRawValue(spatialReference.toJson());
			}
			out.writeEndObject();
			// Closing flushes the generator into the StringWriter before toString reads it.
			out.close();
		} catch (IOException ex) {
			throw new GeometryException("Can't write the JSON geometry: " + ex.getMessage());
		}
		return json.toString();
	}

	private static void writeNumber(JsonGenerator out, String name, double value, boolean empty) throws IOException {
		if (empty)
			out.writeNullField(name);
		else
			out.writeNumberField(name, value);
	}

	private static void writeCoordinates(JsonGenerator out, MultiVertexGeometry vertices, int start, int end)
			throws IOException {
		for (int i = start; i < end; i++) {
			out.writeStartArray();
			out.writeNumber(vertices.getX(i));
			out.writeNumber(vertices.getY(i));
			out.writeEndArray();
		}
	}
}
