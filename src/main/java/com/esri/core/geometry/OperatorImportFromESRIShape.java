package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a shape in the layout that {@link OperatorExportToESRIShape}
 * describes.
 */
public class OperatorImportFromESRIShape extends Operator {

	/**
	 * Reads the shape from the buffer's position.
	 *
	 * @param flags
	 *            import options; none of them changes how the shape is read.
	 * @param type
	 *            ENVELOPE to get the bounds of the shape, or the type that the
	 *            shape holds, or UNKNOWN.
	 * @throws GeometryException
	 *             for a shape type that is not a point, multipoint, polyline or
	 *             polygon.
	 */
	public Geometry execute(int flags, Geometry.Type type, ByteBuffer buffer) {
		ByteBuffer shape = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		int shapeType = shape.getInt();
		Geometry geometry;
		if (shapeType == OperatorExportToESRIShape.POINT) {
			geometry = new Point(shape.getDouble(), shape.getDouble());
		} else if (shapeType == OperatorExportToESRIShape.MULTIPOINT) {
			shape.position(shape.position() + 32);
			MultiPoint points = new MultiPoint();
			for (int i = shape.getInt(); i > 0; i--)
				points.addXY(shape.getDouble(), shape.getDouble());
			geometry = points;
		} else if (shapeType == OperatorExportToESRIShape.POLYLINE || shapeType == OperatorExportToESRIShape.POLYGON) {
			shape.position(shape.position() + 32);
			MultiPath paths = shapeType == OperatorExportToESRIShape.POLYGON ? new Polygon() : new Polyline();
			int[] partStarts = new int[shape.getInt()];
			int pointCount = shape.getInt();
			for (int part = 0; part < partStarts.length; part++)
				partStarts[part] = shape.getInt();
			for (int i = 0, part = 0; i < pointCount; i++) {
				double x = shape.getDouble(), y = shape.getDouble();
				if (part < partStarts.length && partStarts[part] == i) {
					paths.startPath(x, y);
					part++;
				} else {
					paths.lineTo(x, y);
				}
			}
			geometry = paths;
		} else {
			throw new GeometryException("Unknown shape type " + shapeType + ".");
		}
		if (type == Geometry.Type.ENVELOPE) {
			Envelope envelope = new Envelope();
			geometry.queryEnvelope(envelope);
			return envelope;
		}
		return geometry;
	}
}
