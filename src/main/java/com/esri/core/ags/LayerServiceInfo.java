/*
 * Reads a layer's JSON, one token at a time, into plain fields that the getters return; most of
 * the fields can only be filled this way. fromJson can fill a new object or merge into an existing
 * one, where each key present and non-null replaces the old value. readIds accepts the several
 * shapes that parent and sub-layer ids take. After parsing, the object id field falls back to the
 * field of type OID, and getField and getSubType search the parsed arrays.
 */
package com.esri.core.ags;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.map.TimeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A layer or table of a map or feature service: what its resource, or its entry in the service's
 * "layers" array, tells about it.
 */
public class LayerServiceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
	private String version;
	/**
	 * -1 until the JSON gives an "id"; parentLayerId below uses the same "none" value.
	 */
	private int id = -1;
	private String name;
	private String type;
	private String description;
	private String copyrightText;
	private Geometry.Type geometryType;
	private double minScale;
	private double maxScale;
	private MapGeometry extent;
	private DrawingInfo drawingInfo;
	/**
	 * These defaults survive when the JSON omits the key, and also when it gives null, since
	 * fromJson skips null values.
	 */
	private boolean defaultVisibility = true;
	private int parentLayerId = -1;
	private List<Integer> subLayerIds;
	private boolean hasAttachments;
	private String displayField;
	private String typeIdField;
	private String objectIdField;
	private String globalIdField;
	private Field[] fields;
	private FeatureType[] subTypes;
	private List<FeatureTemplate> templates;
	/**
	 * Null until setCapabilities runs, which fromJson calls only when "capabilities" is present
	 * and non-null.
	 */
	private LayerServiceCapabilities capabilities;
	private boolean allowGeometryUpdates = true;
	/**
	 * Java serialization does not write these three transient fields, so a deserialized copy has
	 * them null.
	 */
	private transient EditFieldsInfo editFieldsInfo;
	private transient OwnershipBasedAccessControlForFeatures ownershipBasedAccessControlForFeatures;
	private transient TimeInfo timeInfo;
	private String definitionExpression;

	/**
	 * fromJson never sets the URL; only setURL fills it.
	 */
	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	/** The server's "currentVersion". */
	public String getVersion() {
		return version;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The layer's type, such as "Feature Layer", "Table" or "Group Layer". */
	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public String getCopyrightText() {
		return copyrightText;
	}

	/** The type of the features' geometries; null for a table. */
	public Geometry.Type getGeometryType() {
		return geometryType;
	}

	public double getMinScale() {
		return minScale;
	}

	public void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	public MapGeometry getExtent() {
		return extent;
	}

	public void setExtent(MapGeometry extent) {
		this.extent = extent;
	}

	public DrawingInfo getDrawingInfo() {
		return drawingInfo;
	}

	public void setDrawingInfo(DrawingInfo drawingInfo) {
		this.drawingInfo = drawingInfo;
	}

	public boolean isDefaultVisibility() {
		return defaultVisibility;
	}

	/** The id of the group layer that holds this one, or -1. */
	public int getParentLayerId() {
		return parentLayerId;
	}

	/** The ids of the layers of a group layer; null or empty for any other layer. */
	public List<Integer> getSubLayerIds() {
		return subLayerIds;
	}

	public boolean isHasAttachments() {
		return hasAttachments;
	}

	public String getDisplayField() {
		return displayField;
	}

	public String getTypeIdField() {
		return typeIdField;
	}

	public String getObjectIdField() {
		return objectIdField;
	}

	public String getGlobalIdField() {
		return globalIdField;
	}

	public Field[] getFields() {
		return fields;
	}

	/** The field of this name, whatever the case of either; null if there is none. */
	public Field getField(String fieldName) {
		// Case-insensitive and first match wins. A null name, or fields never parsed, gives null
		// instead of throwing.
		if (fields != null && fieldName != null) {
			for (Field field : fields) {
				if (fieldName.equalsIgnoreCase(field.getName()))
					return field;
			}
		}
		return null;
	}

	public FeatureType[] getSubTypes() {
		return subTypes;
	}

	public void setSubTypes(FeatureType[] subTypes) {
		this.subTypes = subTypes;
	}

	/** The type whose id, or else whose name, is the given one; null if there is none. */
	public FeatureType getSubType(String idOrName) {
		// Every id is checked before any name. With types (id "1", name "2") and (id "2", name
		// "x"), "2" returns the second type, not the first.
		if (subTypes != null && idOrName != null) {
			for (FeatureType subType : subTypes) {
				if (idOrName.equals(subType.getId()))
					return subType;
			}
			for (FeatureType subType : subTypes) {
				if (idOrName.equals(subType.getName()))
					return subType;
			}
		}
		return null;
	}

	public List<FeatureTemplate> getTemplates() {
		return templates;
	}

	public void setTemplates(List<FeatureTemplate> templates) {
		this.templates = templates;
	}

	public LayerServiceCapabilities getCapabilities() {
		return capabilities;
	}

	/**
	 * A null text becomes empty capabilities, whose is...Supported checks all return false.
	 */
	public void setCapabilities(String capabilities) {
		this.capabilities = new LayerServiceCapabilities(capabilities);
	}

	public boolean isAllowGeometryUpdates() {
		return allowGeometryUpdates;
	}

	public EditFieldsInfo getEditFieldsInfo() {
		return editFieldsInfo;
	}

	public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures() {
		return ownershipBasedAccessControlForFeatures;
	}

	public TimeInfo getTimeInfo() {
		return timeInfo;
	}

	public String getDefinitionExpression() {
		return definitionExpression;
	}

	/**
	 * Reads the layer with the parser on its START_OBJECT; null for anything else. Without an
	 * "objectIdField", the object id field is the field of type OID.
	 */
	public static LayerServiceInfo fromJson(JsonParser parser) throws Exception {
		// Same as merging into no base, so a new object is made when the parser is on an object.
		return fromJson(parser, null);
	}

	/** Reads the layer's JSON into the given layer, or a new one when null: what the JSON names replaces. */
	public static LayerServiceInfo fromJson(JsonParser parser, LayerServiceInfo base) throws Exception {
		// Off an object start, base comes back untouched, which is null for the one-argument form.
		if (!JsonUtils.isObjectStart(parser))
			return base;
		LayerServiceInfo info = base == null ? new LayerServiceInfo() : base;
		// Each pass reads a field name and moves to its value. Every branch must leave the parser
		// on that value's last token, so the next nextToken reaches the next name or END_OBJECT.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			JsonToken token = parser.nextToken();
			// Skipping JSON null keeps whatever the base already held instead of clearing it.
			if (token == JsonToken.VALUE_NULL)
				continue;
			if ("currentVersion".equals(field)) {
				info.version = parser.getText();
			} else if ("id".equals(field)) {
				info.id = parser.getIntValue();
			} else if ("name".equals(field)) {
				info.name = parser.getText();
			} else if ("type".equals(field)) {
				info.type = parser.getText();
			} else if ("description".equals(field)) {
				info.description = parser.getText();
			} else if ("copyrightText".equals(field)) {
				info.copyrightText = parser.getText();
			} else if ("geometryType".equals(field)) {
				info.geometryType = JsonUtils.geometryTypeFromString(parser.getText());
			} else if ("minScale".equals(field)) {
				info.minScale = parser.getDoubleValue();
			} else if ("maxScale".equals(field)) {
				info.maxScale = parser.getDoubleValue();
			} else if ("extent".equals(field)) {
				info.extent = JsonUtils.parseMapGeometry(parser);
			} else if ("drawingInfo".equals(field)) {
				info.drawingInfo = DrawingInfo.fromJson(parser);
			} else if ("defaultVisibility".equals(field)) {
				info.defaultVisibility = parser.getBooleanValue();
			} else if ("parentLayerId".equals(field)) {
				info.parentLayerId = parser.getIntValue();
			} else if ("parentLayer".equals(field)) {
				List<Integer> parent = readIds(parser);
				info.parentLayerId = parent.isEmpty() ? -1 : parent.get(0);
			} else if ("subLayerIds".equals(field) || "subLayers".equals(field)) {
				info.subLayerIds = readIds(parser);
			} else if ("hasAttachments".equals(field)) {
				info.hasAttachments = parser.getBooleanValue();
			} else if ("displayField".equals(field)) {
				info.displayField = parser.getText();
			} else if ("typeIdField".equals(field)) {
				info.typeIdField = parser.getText();
			} else if ("objectIdField".equals(field)) {
				info.objectIdField = parser.getText();
			} else if ("globalIdField".equals(field)) {
				info.globalIdField = parser.getText();
			} else if ("fields".equals(field)) {
				List<Field> fields = new ArrayList<Field>();
				// Each step moves onto an element's first token, and Field.fromJson consumes the
				// element. An empty array gives a zero-length array, not null.
				while (parser.nextToken() != JsonToken.END_ARRAY)
					fields.add(Field.fromJson(parser));
				info.fields = fields.toArray(new Field[0]);
			} else if ("types".equals(field)) {
				List<FeatureType> types = new ArrayList<FeatureType>();
				while (parser.nextToken() != JsonToken.END_ARRAY)
					types.add(FeatureType.fromJson(parser));
				info.subTypes = types.toArray(new FeatureType[0]);
			} else if ("templates".equals(field)) {
				// A fresh list replaces any templates of the base; nothing is appended.
				info.templates = new ArrayList<FeatureTemplate>();
				while (parser.nextToken() != JsonToken.END_ARRAY)
					info.templates.add(FeatureTemplate.fromJson(parser));
			} else if ("capabilities".equals(field)) {
				info.setCapabilities(parser.getText());
			} else if ("allowGeometryUpdates".equals(field)) {
				info.allowGeometryUpdates = parser.getBooleanValue();
			} else if ("editFieldsInfo".equals(field)) {
				info.editFieldsInfo = EditFieldsInfo.fromJson(parser);
			} else if ("ownershipBasedAccessControlForFeatures".equals(field)) {
				info.ownershipBasedAccessControlForFeatures = OwnershipBasedAccessControlForFeatures.fromJson(parser);
			} else if ("timeInfo".equals(field)) {
				info.timeInfo = TimeInfo.fromJson(parser);
			} else if ("definitionExpression".equals(field)) {
				info.definitionExpression = parser.getText();
			} else {
				// Unknown keys are skipped whole. skipChildren passes over a nested object or
				// array and does nothing on a scalar, which is already consumed.
				parser.skipChildren();
			}
		}
		// Running after the loop lets an explicit "objectIdField" win wherever it appears relative
		// to "fields", and a merge keeps the base's value. With several OID fields the last one is
		// taken, because the loop does not stop.
		if (info.objectIdField == null && info.fields != null) {
			for (Field field : info.fields) {
				if (field.getFieldType() == Field.esriFieldTypeOID)
					info.objectIdField = field.getName();
			}
		}
		return info;
	}

	/** The ids of an array of ids or of {"id", "name"} objects, or the id of one such object. */
	private static List<Integer> readIds(JsonParser parser) throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		// Examples: [1,2] gives [1,2]; [{"id":3,"name":"a"}] gives [3]; {"id":4} gives [4]; 5
		// gives [5].
		boolean array = parser.getCurrentToken() == JsonToken.START_ARRAY;
		// For a single value, the current token is already the value itself, so no advance is
		// made.
		JsonToken token = array ? parser.nextToken() : parser.getCurrentToken();
		while (token != null && token != JsonToken.END_ARRAY) {
			if (token == JsonToken.START_OBJECT) {
				// Only "id" is kept; any other key's value is skipped, nested or not.
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String name = parser.getCurrentName();
					parser.nextToken();
					if ("id".equals(name))
						ids.add(Integer.valueOf(parser.getIntValue()));
					else
						parser.skipChildren();
				}
			} else {
				ids.add(Integer.valueOf(parser.getIntValue()));
			}
			// Without an array, null ends the loop after one value, leaving the parser on that
			// value's last token as fromJson expects; in an array the loop stops on END_ARRAY.
			token = array ? parser.nextToken() : null;
		}
		return ids;
	}

	@Override
	public String toString() {
		// Only the identifying fields are printed.
		return "LayerServiceInfo [id=" + id + ", name=" + name + ", type=" + type + ", geometryType=" + geometryType
				+ "]";
	}
}
