/*
 * Reads a cached map service's "tileInfo" JSON into tile size, dpi, origin, spatial reference and
 * an ordered list of LOD values. Objects are built only by fromJson, since there are no setters.
 * Equality compares every field, while the hash leaves out origin and spatial reference; this
 * stays consistent, because equal objects still hash alike.
 */
package com.esri.core.ags;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The tiling scheme of a cached map service: tile size in pixels, dpi, the origin of the tiles,
 * their spatial reference and the levels of detail.
 */
public class TileInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int rows;
	private int cols;
	private int dpi;
	private Point origin;
	private SpatialReference spatialReference;
	/**
	 * Filled only by fromJson. getLODs returns this list itself, so changes made through it show
	 * in equals and hashCode.
	 */
	private final List<LOD> lods = new ArrayList<LOD>();

	public int getRows() {
		return rows;
	}

	public int getCols() {
		return cols;
	}

	public int getDPI() {
		return dpi;
	}

	public Point getOrigin() {
		return origin;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/** The levels of detail, in the order of the "lods" array. */
	public List<LOD> getLODs() {
		return lods;
	}

	/** Reads the "tileInfo" object with the parser on its START_OBJECT; null for anything else. */
	public static TileInfo fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isObjectStart(parser))
			return null;
		TileInfo info = new TileInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			parser.nextToken();
			if ("rows".equals(field)) {
				info.rows = parser.getIntValue();
			} else if ("cols".equals(field)) {
				info.cols = parser.getIntValue();
			} else if ("dpi".equals(field)) {
				info.dpi = parser.getIntValue();
			} else if ("origin".equals(field)) {
				info.origin = (Point) JsonUtils.parseGeometry(parser);
			} else if ("spatialReference".equals(field)) {
				info.spatialReference = SpatialReference.fromJson(parser);
			} else if ("lods".equals(field) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					// Keys missing from a LOD object leave 0. For example,
					// {"level":2,"resolution":38.2} gives LOD(2, 38.2, 0.0).
					int level = 0;
					double resolution = 0;
					double scale = 0;
					// The first nextToken of each element lands on its START_OBJECT name loop, so
					// each element is read as an object of keyed numbers.
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						String name = parser.getCurrentName();
						parser.nextToken();
						if ("level".equals(name))
							level = parser.getIntValue();
						else if ("resolution".equals(name))
							resolution = parser.getDoubleValue();
						else if ("scale".equals(name))
							scale = parser.getDoubleValue();
						else
							parser.skipChildren();
					}
					// LODs are appended in array order, with no sorting by level.
					info.lods.add(new LOD(level, resolution, scale));
				}
			} else {
				parser.skipChildren();
			}
		}
		return info;
	}

	@Override
	public int hashCode() {
		// Origin and spatial reference are left out of the hash; equals still compares them.
		return (rows * 31 + cols) * 31 + dpi + lods.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TileInfo))
			return false;
		TileInfo other = (TileInfo) obj;
		return rows == other.rows && cols == other.cols && dpi == other.dpi && lods.equals(other.lods)
				&& (origin == null ? other.origin == null : origin.equals(other.origin))
				&& (spatialReference == null ? other.spatialReference == null
						: spatialReference.equals(other.spatialReference));
	}

	@Override
	public String toString() {
		// The spatial reference is not printed.
		return "TileInfo [rows=" + rows + ", cols=" + cols + ", dpi=" + dpi + ", origin=" + origin + ", lods=" + lods
				+ "]";
	}
}
