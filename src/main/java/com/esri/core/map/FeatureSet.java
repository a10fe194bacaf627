package com.esri.core.map;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A set of features as the map services return them: the features as graphics, with the fields,
 * the spatial reference, the object id field and, for an ids-only query, the object ids.
 */
public class FeatureSet {

	private Graphic[] graphics;
	private SpatialReference spatialReference;
	private List<Field> fields;
	private String objectIdFieldName;
	private Integer[] objectIds;
	private boolean exceededTransferLimit;
	private String displayFieldName;

	public Graphic[] getGraphics() {
		return graphics;
	}

	public void setGraphics(Graphic[] graphics) {
		this.graphics = graphics;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	public List<Field> getFields() {
		return fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	public String getObjectIdFieldName() {
		return objectIdFieldName;
	}

	public Integer[] getObjectIds() {
		return objectIds;
	}

	public boolean isExceededTransferLimit() {
		return exceededTransferLimit;
	}

	public String getDisplayFieldName() {
		return displayFieldName;
	}

	/**
	 * Reads a feature set with the parser on its START_OBJECT; null for anything else. Each
	 * feature without a spatial reference of its own takes the set's.
	 *
	 * @param attributesOnly
	 *            true to leave the features' geometries out.
	 * @param defaultWkid
	 *            the spatial reference of a set whose JSON has none, or -1 for none.
	 */
	public static FeatureSet fromJson(JsonParser parser, boolean attributesOnly, int defaultWkid) throws Exception {
		if (!JsonUtils.isObjectStart(parser))
			return null;
		FeatureSet set = new FeatureSet();
		List<Graphic> graphics = new ArrayList<Graphic>();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("features".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					Graphic graphic = Graphic.fromJson(parser);
					if (graphic != null) {
						if (attributesOnly) {
							graphic.setGeometry(null);
							graphic.spatialReference = null;
						}
						graphics.add(graphic);
					}
				}
			} else if ("fields".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				set.fields = new ArrayList<Field>();
				while (parser.nextToken() != JsonToken.END_ARRAY)
					set.fields.add(Field.fromJson(parser));
			} else if ("spatialReference".equals(name)) {
				set.spatialReference = SpatialReference.fromJson(parser);
			} else if ("objectIdFieldName".equals(name)) {
				set.objectIdFieldName = parser.getText();
			} else if ("displayFieldName".equals(name)) {
				set.displayFieldName = parser.getText();
			} else if ("exceededTransferLimit".equals(name)) {
				set.exceededTransferLimit = parser.getBooleanValue();
			} else if ("objectIds".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				List<Integer> ids = new ArrayList<Integer>();
				while (parser.nextToken() != JsonToken.END_ARRAY)
					ids.add(Integer.valueOf(parser.getIntValue()));
				set.objectIds = ids.toArray(new Integer[0]);
			} else {
				parser.skipChildren();
			}
		}
		if (set.spatialReference == null && defaultWkid != -1)
			set.spatialReference = SpatialReference.create(defaultWkid);
		for (Graphic graphic : graphics) {
			if (graphic.spatialReference == null && graphic.getGeometry() != null)
				graphic.spatialReference = set.spatialReference;
		}
		set.graphics = graphics.toArray(new Graphic[0]);
		return set;
	}

	@Override
	public String toString() {
		return "FeatureSet [graphics=" + (graphics == null ? 0 : graphics.length) + ", spatialReference="
				+ spatialReference + ", fields=" + fields + ", objectIdFieldName=" + objectIdFieldName + "]";
	}
}
