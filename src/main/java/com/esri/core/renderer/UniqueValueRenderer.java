package com.esri.core.renderer;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A renderer that assigns each graphic a {@link Symbol} based on a
 * unique attribute value.
 * <p>
 * This renderer assigns a unique {@link Symbol} to each {@link Graphic} (point,
 * line or polygon) in a graphics layer based on the value of one or more
 * attribute fields match a unique value. For example, the graphics for a parcel
 * layer could be assigned a symbol based on land use attribute values with
 * values such as residential, commercial and industrial.
 */
public class UniqueValueRenderer extends BaseRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Constant representing the unique value renderer. It is used in JSON
	 * representation and available in {@link #getType()}
	 */
	public static final String TYPE = "uniqueValue";

	/**
	 * field2 is only used when non-null, and field3 only when field2 is also set. getSymbol and
	 * toTypes count the fields in use from these two nulls, so field3 on its own is ignored.
	 */
	String field1 = null;
	String field2 = null;
	String field3 = null;
	String fieldDelimiter = null;
	Symbol defaultSymbol;
	String defaultLabel;
	/**
	 * Order matters here: getSymbol returns the symbol of the first entry that matches.
	 */
	List<UniqueValue> uniqueValueInfos = new ArrayList<UniqueValue>();

	/**
	 * Creates a new unique value renderer.
	 */
	public UniqueValueRenderer() {
	}

	/**
	 * Creates a new instance from its JSON representation.
	 * 
	 * @param node
	 *            The JSON representation.
	 * @throws Exception
	 */
	public UniqueValueRenderer(JsonNode node) throws Exception {
		super(node);
		// A null node leaves every field below at its default.
		if (node == null)
			return;

		// For field1 to field3, a name that is missing, JSON-null or blank is kept as null. So "
		// " does not count as a field in use.
		JsonNode fld1 = node.get("field1");
		if (fld1 != null && !fld1.isNull()) {
			field1 = fld1.getTextValue();
			field1 = (field1 == null || field1.trim().length() == 0) ? null
					: field1;
		}
		JsonNode fld2 = node.get("field2");
		if (fld2 != null && !fld2.isNull()) {
			field2 = fld2.getTextValue();
			field2 = (field2 == null || field2.trim().length() == 0) ? null
					: field2;
		}
		JsonNode fld3 = node.get("field3");
		if (fld3 != null && !fld3.isNull()) {
			field3 = fld3.getTextValue();
			field3 = (field3 == null || field3.trim().length() == 0) ? null
					: field3;
		}
		JsonNode fieldDelimiterNode = node.get("fieldDelimiter");
		if (fieldDelimiterNode != null && !fieldDelimiterNode.isNull()) {
			fieldDelimiter = fieldDelimiterNode.getTextValue();
		}
		JsonNode defaultSymNode = node.get("defaultSymbol");
		if (defaultSymNode != null && !defaultSymNode.isNull()) {
			defaultSymbol= SymbolHelper.parseSymbol(defaultSymNode);
		}
		JsonNode defaultLabelNode = node.get("defaultLabel");
		if (defaultLabelNode != null && !defaultLabelNode.isNull()) {
			defaultLabel= defaultLabelNode.getTextValue();
		}
		JsonNode uniqueValueInfosNode = node.get("uniqueValueInfos");

		// Without an array of entries the renderer has no unique values, and getSymbol returns the
		// default symbol.
		if (uniqueValueInfosNode == null || uniqueValueInfosNode.isNull()
				|| !uniqueValueInfosNode.isArray())
			return;

		Iterator<JsonNode> iter = uniqueValueInfosNode.iterator();
		while (iter.hasNext()) {
			JsonNode jsonNode = iter.next();
			UniqueValue uniqueValue = new UniqueValue(jsonNode);
			// Entries without a value are dropped.
			if (uniqueValue.value != null && uniqueValue.value.length > 0) {
				// the first value holds the values of all fields joined by the delimiter
				String delimiter = fieldDelimiter == null
						|| fieldDelimiter.equals("") ? "," : fieldDelimiter;
				// With one field in use the value is kept whole. Otherwise it is split at the
				// delimiter taken literally, and trailing empty parts are dropped. With the default
				// comma, "A,B" becomes ["A","B"] and "A,," becomes ["A"].
				String[] parts = field2 == null ? new String[] { uniqueValue.value[0]
						.toString() } : uniqueValue.value[0].toString().split(
						Pattern.quote(delimiter));
				// The joined value is replaced by its parts, so value[0], value[1] and value[2]
				// line up with field1, field2 and field3.
				uniqueValue.setValue(parts);
				uniqueValueInfos.add(uniqueValue);
			}
		}
	}

	/**
	 * Get the first attribute field used for processing.
	 * 
	 * @return String representing attribute field.
	 */
	public String getField1() {
		return field1;
	}

	/**
	 * Set the first attribute field for processing.
	 * 
	 * @param field1
	 */
	public void setField1(String field1) {
		this.field1 = field1;
	}

	/**
	 * Get the second attribute field used for processing.
	 * 
	 * @return String representing the attribute field.
	 */
	public String getField2() {
		return field2;
	}

	/**
	 * Set the second attribute field for processing.
	 * 
	 * @param field2
	 */
	public void setField2(String field2) {
		this.field2 = field2;
	}

	/**
	 * Get the third attribute field used for processing.
	 * 
	 * @return String representing the attribute field.
	 */
	public String getField3() {
		return field3;
	}

	/**
	 * Set the third attribute field for processing.
	 * 
	 * @param field3
	 */
	public void setField3(String field3) {
		this.field3 = field3;
	}

	/**
	 * Get the string used by this renderer to separate the attribute values
	 * from field1, field2 and field3.
	 * 
	 * @return String representing the attribute field delimiter.
	 */
	public String getFieldDelimiter() {
		return fieldDelimiter;
	}

	/**
	 * The string used by this renderer to separate the attribute values from
	 * field1, field2 and field3.
	 * 
	 * @param fieldDelimiter
	 */
	public void setFieldDelimiter(String fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	/**
	 * Get the symbol used by this renderer when the conditions of this renderer
	 * fail.
	 * 
	 * @return Symbol
	 */
	public Symbol getDefaultSymbol() {
		return defaultSymbol;
	}

	/**
	 * Set the symbol used by this renderer when the conditions of this renderer
	 * fail.
	 * 
	 * @param defaultSymbol
	 */
	public void setDefaultSymbol(Symbol defaultSymbol) {
		this.defaultSymbol = defaultSymbol;
	}

	/**
	 * Get the label used for the default symbol of this renderer.
	 * 
	 * @return String representing the label text.
	 */
	public String getDefaultLabel() {
		return defaultLabel;
	}

	/**
	 * Set the label used for the default symbol of this renderer.
	 * 
	 * @param defaultLabel
	 */
	public void setDefaultLabel(String defaultLabel) {
		this.defaultLabel = defaultLabel;
	}

	/**
	 * Get the list of all unique values defined for this renderer.
	 * 
	 * @return List<UniqueValue>
	 */
	public List<UniqueValue> getUniqueValueInfos() {
		return uniqueValueInfos;
	}

	/**
	 * Set the list of all unique values defined for this renderer.
	 * 
	 * @param uniqueValueInfos
	 */
	public void setUniqueValueInfos(List<UniqueValue> uniqueValueInfos) {
		this.uniqueValueInfos = uniqueValueInfos;
	}

	/**
	 * A null entry is not added and false is returned.
	 */
	public boolean addUniqueValue(UniqueValue uniqueValue) {
		if (uniqueValue != null) {
			return uniqueValueInfos.add(uniqueValue);
		}
		return false;
	}

	public boolean removeUniqueValue(UniqueValue uniqueValue) {
		if (uniqueValue != null) {
			return uniqueValueInfos.remove(uniqueValue);
		}
		return false;
	}

	/**
	 * Gets the symbol for this renderer.
	 * 
	 * @param gr
	 * @return Symbol
	 * @deprecated use {@link #getSymbol(Feature)}
	 */
	@Deprecated
	public Symbol getSymbol(Graphic gr) {
		return getSymbol((Feature) gr);
	}

	/**
	 * Gets the symbol for this renderer.
	 * 
	 * @param gr
	 * @return Symbol
	 */
	@Override
	public Symbol getSymbol(Feature gr) {
		// Fields in use: 1 when field2 is null, 2 when only field3 is null, and 3 otherwise.
		int usedFieldsCount = this.field2 == null ? 1 : this.field3 == null ? 2
				: 3;

		Object firstField = gr.getAttributeValue(this.field1);
		Object secondField = usedFieldsCount > 1 ? gr
				.getAttributeValue(this.field2) : null;
		Object thirdField = usedFieldsCount == 3 ? gr
				.getAttributeValue(this.field3) : null;

		// If any field in use lacks an attribute value, the default symbol is returned before any
		// entry is tried. A null field1 skips its own check.
		if ((this.field1 != null && firstField == null)
				|| (usedFieldsCount > 1 && secondField == null)
				|| (usedFieldsCount == 3 && thirdField == null)) {
			return this.defaultSymbol;
		}

		for (UniqueValue uv : this.uniqueValueInfos) {

			// Entries without values never match.
			if (uv.value == null || uv.value.length == 0)
				continue;

			boolean match = true;
			match = valuesMatch(uv.value[0], firstField);

			// An entry with fewer values than fields in use is skipped, never matched on its first
			// values alone.
			if (usedFieldsCount > 1 && match) {
				// if one uv has 2 or 3 values we would have non null field 2
				// and/or field 3
				if (uv.value.length < 2)
					continue;
				match = valuesMatch(uv.value[1], secondField);
				if (usedFieldsCount == 3 && match) {
					if (uv.value.length < 3)
						continue;
					match = valuesMatch(uv.value[2], thirdField);
				}
			}

			if (match)
				return uv.symbol;
		}

		return this.defaultSymbol;
	}

	/**
	 * Builds one FeatureType per entry whose value count equals the fields in use, each with a
	 * single template. Ids are "0", "1" and so on, counted over emitted types only, so skipped
	 * entries leave no gaps.
	 */
	public FeatureType[] toTypes(com.esri.core.map.Field[] fields,
			Geometry.Type geometryType) {

		int usedFieldsCount = this.field2 == null ? 1 : this.field3 == null ? 2
				: 3;

		// -1 marks a field not found in fields. Values for such a field are kept as stored.
		int[] fldTypes = new int[] { -1, -1, -1 };
		String[] fldNames = new String[] { this.field1, this.field2,
				this.field3 };

		FeatureTemplate.DRAWING_TOOL dt = JsonUtils.toDrawingTool(geometryType);

		if (fields != null && fields.length > 0) {
			int found = 0;

			// Names match case-insensitively. The loop stops once the match count reaches the
			// fields in use.
			for (Field fld : fields) {
				if (this.field1 != null
						&& fld.getName().equalsIgnoreCase(this.field1)) {
					fldTypes[0] = fld.getFieldType();
					found++;
				}
				if (this.field2 != null
						&& fld.getName().equalsIgnoreCase(this.field2)) {
					fldTypes[1] = fld.getFieldType();
					found++;
				}
				if (this.field3 != null
						&& fld.getName().equalsIgnoreCase(this.field3)) {
					fldTypes[2] = fld.getFieldType();
					found++;
				}

				if (found == usedFieldsCount) {
					break;
				}
			}
		}

		List<FeatureType> typesList = new ArrayList<FeatureType>();
		int id = 0;
		if (this.uniqueValueInfos != null) {

			for (UniqueValue uv : this.uniqueValueInfos) {

				if (uv == null)
					continue;

				Object[] objects = uv.getValue();

				// Entries with more or fewer values than fields in use produce no type.
				if (objects != null && objects.length == usedFieldsCount) {

					Map<String, Object> props = new LinkedHashMap<String, Object>(
							3);

					for (int i = 0; i < usedFieldsCount; i++) {
						if (fldNames[i] == null
								|| fldNames[i].trim().length() == 0)
							continue;

						Object valueToPut = objects[i];

						if (valueToPut != null) {

							// convert the string value to the field's numeric type
							try {
								// Type codes not listed here, including -1, leave the value
								// unchanged.
								switch (fldTypes[i]) {
								case Field.esriFieldTypeInteger:
								case Field.esriFieldTypeSmallInteger:
								case Field.esriFieldTypeOID:
									valueToPut = Integer.valueOf((String) valueToPut);
									break;
								case Field.esriFieldTypeDouble:
								case Field.esriFieldTypeSingle:
									valueToPut = Double.valueOf((String) valueToPut);
									break;
								case Field.esriFieldTypeDate:
									valueToPut = Long.valueOf((String) valueToPut);
									break;
								}

							} catch (NumberFormatException e) {
								// keep the value as it is
							}

							props.put(fldNames[i], valueToPut);
						}
					}

					// A null label or description becomes an empty string in the template.
					String label = uv.label == null ? "" : uv.label;
					String description = uv.description == null ? ""
							: uv.description;

					typesList.add(new FeatureType(String.valueOf(id++), null,
							Arrays.asList(new FeatureTemplate[] { new FeatureTemplate(
									label, description, props, dt) })));
				}
			}
		}

		return typesList.toArray(new FeatureType[typesList.size()]);
	}

	/**
	 * Parses value1, the entry's value, into the runtime type of value2, the attribute. "5"
	 * matches Integer 5. "5.0" fails to parse, so the strings "5.0" and "5" are compared, which is
	 * false. Boolean parsing never fails, so any text other than "true" in any case matches false.
	 */
	private boolean valuesMatch(Object value1, Object value2) {
		if (value1 != null && value2 != null) {
			try {
				if (value2 instanceof Integer) {
					return Integer.valueOf(value1.toString()).equals(value2);
				} else if (value2 instanceof Float) {
					return Float.valueOf(value1.toString()).equals(value2);
				} else if (value2 instanceof Long) {
					return Long.valueOf(value1.toString()).equals(value2);
				} else if (value2 instanceof Short) {
					return Short.valueOf(value1.toString()).equals(value2);
				} else if (value2 instanceof Double) {
					return Double.valueOf(value1.toString()).equals(value2);
				} else if (value2 instanceof Boolean) {
					return Boolean.valueOf(value1.toString()).equals(value2);
				} else {
					return value1.equals(value2) ? true : false;
				}

			} catch (Exception e) {
				return value1.toString().equals(value2.toString());
			}
		} else {
			// True only when both are null.
			return value1 == value2;
		}
	}

	@Override
	protected void toJson(JsonGenerator generator) throws Exception {
		super.toJson(generator);
		
		if(field1!=null)
			generator.writeStringField("field1", field1);
		
		if(field2!=null)
			generator.writeStringField("field2", field2);
		
		if(field3!=null)
			generator.writeStringField("field3", field3);
		
		if(fieldDelimiter!=null)
			generator.writeStringField("fieldDelimiter", fieldDelimiter);
		
		if(defaultSymbol!=null){
			generator.writeFieldName("defaultSymbol");
			// writeRawValue lets the generator place the separator before the raw symbol JSON.
			generator.writeRawValue(defaultSymbol.toJson());
		}
		
		if(defaultLabel!=null){
			generator.writeStringField("defaultLabel", defaultLabel);
		}
		
		// The array is always written, and is empty when there are no entries.
		generator.writeFieldName("uniqueValueInfos");
		generator.writeStartArray();
		
		boolean first=true;
		for(UniqueValue uv: uniqueValueInfos){
			// writeRaw bypasses the generator's separator handling, so the commas between entries
			// are written by hand.
			if(first)
				first=false;
			else
				generator.writeRaw(",");
			generator.writeRaw(uv.toJson(this.fieldDelimiter));
		}
		
		generator.writeEndArray();
	}

	@Override
	protected String getType() {
		return TYPE;
	}

}
