/*
 * Holds a named map extent that fromJson reads from JSON into the three package-private fields;
 * the getters only return them. The spatial reference is read from inside the "extent" object but
 * is stored on the bookmark, not on the envelope.
 */
package com.esri.core.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Contains information to define an named extent.
 *
 */
public class Bookmark {
	SpatialReference spatialReference;
	Envelope extent;
	String name;

	/**
	 * Retrieves the spatial reference for the bookmark extent.
	 */
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/**
	 * Retrieves the Envelope geometry representing the bookmark.
	 */
	public Envelope getExtent() {
		return extent;
	}

	/**
	 * Retrieves the name of the bookmark.
	 */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "Bookmark [spatialReference=" + spatialReference + ", extent=" + extent + ", name=" + name + "]";
	}

	public static Bookmark fromJson(JsonParser parser) throws Exception {

		// Returns null unless JsonUtils.isObjectStart accepts the parser's current position.
		if (!JsonUtils.isObjectStart(parser)) {
			return null;
		}
		Bookmark b = new Bookmark();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String currentName = parser.getCurrentName();
			// Steps from the field name to its value so that the reads and skipChildren act on the
			// value. skipChildren passes over a whole nested object or array, which keeps the loop
			// on key boundaries.
			parser.nextToken();
			if (currentName.equals("extent")) {
				b.extent = new Envelope();
				// Consumes the extent object up to its own END_OBJECT, so the outer loop resumes
				// at the next top-level key; coordinates missing from the JSON keep the new
				// Envelope's defaults.
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String name = parser.getCurrentName();
					parser.nextToken();
					if (name.equals("spatialReference")) {
						b.spatialReference = SpatialReference.fromJson(parser);
					} else if (name.equals("xmax")) {
						b.extent.setXMax(parser.getDoubleValue());
					} else if (name.equals("xmin")) {
						b.extent.setXMin(parser.getDoubleValue());
					} else if (name.equals("ymax")) {
						b.extent.setYMax(parser.getDoubleValue());
					} else if (name.equals("ymin")) {
						b.extent.setYMin(parser.getDoubleValue());
					} else {
						parser.skipChildren();
					}
				}
			} else if (currentName.equals("name")) {
				b.name = parser.getText();
			} else {
				parser.skipChildren();
			}
		}
		return b;
	}
}
