package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a geometry in the shape format: the content of a shapefile record,
 * little-endian. A point is its type (1), x and y. A multipoint (8) is its
 * type, bounding box (xmin, ymin, xmax, ymax), point count and points. A
 * polyline (3) or polygon (5) is its type, bounding box, part count, point
 * count, the index of each part's first point, and the points; polygon rings
 * are written closed. An envelope is written as a polygon of one clockwise
 * ring. An empty point has NaN coordinates; an empty multi-vertex geometry a
 * NaN box and no points.
 */
public class OperatorExportToESRIShape extends Operator {
	static final int POINT = 1;
	static final int POLYLINE = 3;
	static final int POLYGON = 5;
	static final int MULTIPOINT = 8;

	/**
	 * @param flags
	 *            export options; none of them changes the layout above.
	 * @return a buffer over an array that holds just the shape.
	 * @throws GeometryException
	 *             for a Line, which has no shape.
	 */
	public ByteBuffer execute(int flags, Geometry geometry) {
		if (geometry instanceof Point) {
			Point point = (Point) geometry;
			return allocate(20).putInt(POINT).putDouble(point.getX()).putDouble(point.getY());
		}
		MultiVertexGeometry vertices;
		if (geometry instanceof Envelope) {
			vertices = ring((Envelope) geometry);
		} else if (geometry instanceof Polygon) {
			vertices = ((Polygon) geometry).closedCopy();
		} else if (geometry instanceof MultiVertexGeometry) {
			vertices = (MultiVertexGeometry) geometry;
		} else {
			throw new GeometryException("A " + geometry.getType() + " has no shape form.");
		}
		MultiPath paths = vertices instanceof MultiPath ? (MultiPath) vertices : null;
		int partCount = paths != null ? paths.getPathCount() : 0;
		int pointCount = vertices.getPointCount();
		ByteBuffer shape = allocate(40 + (paths != null ? 4 + 4 * partCount : 0) + 16 * pointCount);
		shape.putInt(paths == null ? MULTIPOINT : paths instanceof Polygon ? POLYGON : POLYLINE);
		Envelope box = new Envelope();
		vertices.queryEnvelope(box);
		shape.putDouble(box.getXMin()).putDouble(box.getYMin()).putDouble(box.getXMax()).putDouble(box.getYMax());
		if (paths != null)
			shape.putInt(partCount);
		shape.putInt(pointCount);
		for (int part = 0; part < partCount; part++)
			shape.putInt(paths.getPathStart(part));
		for (int i = 0; i < pointCount; i++)
			shape.putDouble(vertices.getX(i)).putDouble(vertices.getY(i));
		return shape;
	}

	private static ByteBuffer allocate(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static Polygon ring(Envelope envelope) {
		Polygon ring = new Polygon();
		if (!envelope.isEmpty()) {
			ring.startPath(envelope.getLowerLeft());
			ring.lineTo(envelope.getUpperLeft());
			ring.lineTo(envelope.getUpperRight());
			ring.lineTo(envelope.getLowerRight());
		}
		return (Polygon) ring.closedCopy();
	}
}
