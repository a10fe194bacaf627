/*
 * Parses a JSON query response object into a FeatureResult that holds field definitions, one
 * attribute map per feature and the transfer-limit flag. It also adjusts the types of attribute
 * values on features that are already built. The String overload only wraps the text in a parser
 * and delegates. The parser overload walks the top-level keys and keeps just the attributes of
 * each feature. convertAttributeTypes is independent of parsing and rewrites the features'
 * attribute maps in place from the field list.
 */
package com.esri.core.internal.tasks.features;

import com.esri.core.internal.tasks.ags.features.AgsFeature;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FeatureResultParser {

	public static FeatureResult parseFeatureResult(String r) throws Exception {
		return parseFeatureResult(JsonUtils.createParser(r));
	}

	/**
	 * Returns null when JsonUtils.isObjectStart rejects the parser's position; otherwise it
	 * consumes tokens up to the object's END_OBJECT.
	 */
	public static FeatureResult parseFeatureResult(JsonParser parser) throws Exception {
		if (!JsonUtils.isObjectStart(parser))
			return null;

		ArrayList<Field> fields = new ArrayList<Field>();
		ArrayList<Map<String, Object>> features = new ArrayList<Map<String, Object>>();
		boolean exceededTransferLimit = false;
		try {
			// Each pass reads the key name and then advances to its value, so every branch below
			// starts on the value token.
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				parser.nextToken();

				if ("fields".equals(name)) {
					// A fields value that is not an array adds no fields.
					if (parser.getCurrentToken() != JsonToken.START_ARRAY)
						continue;

					while (parser.nextToken() != JsonToken.END_ARRAY)
						fields.add(Field.fromJson(parser));
				} else if ("features".equals(name)) {
					if (parser.getCurrentToken() != JsonToken.START_ARRAY)
						continue;

					// The outer loop steps onto each feature object, and the inner loop walks its
					// keys. Attributes go into insertion-ordered maps; every other key's value is
					// skipped whole with skipChildren.
					while (parser.nextToken() != JsonToken.END_ARRAY)
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							name = parser.getCurrentName();
							parser.nextToken();
							if ("attributes".equals(name)) {
								Map<String, Object> map = new LinkedHashMap<String, Object>();
								JsonUtils.readAttributes(parser, map);
								features.add(map);
							} else
								parser.skipChildren();
						}
				} else if ("exceededTransferLimit".equals(name)) {
					exceededTransferLimit = parser.getBooleanValue();
				} else {
					parser.skipChildren();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return new FeatureResultImpl(features, fields, exceededTransferLimit);
	}

	/**
	 * Mutates features in place and returns at once on a null or empty feature list or null
	 * fields. For double fields, any non-Double value is reparsed from its text, so Integer 5
	 * becomes 5.0. For date fields, only Integer values are widened, so 1700 becomes 1700L. Text
	 * that is not numeric makes the Double or Long constructor throw NumberFormatException.
	 */
	public static void convertAttributeTypes(ArrayList<AgsFeature> featureSet, List<Field> fields) {
		if (featureSet == null || featureSet.size() < 1 || fields == null)
			return;

		for (Field field : fields) {
			// field type 30: values are stored as Double
			if (field.getFieldType() == Field.esriFieldTypeDouble) {
				String fieldName = field.getName();
				for (Feature feature : featureSet) {

					Object value = feature.getAttributeValue(fieldName);
					if (value == null || value instanceof Double)
						continue;

					feature.getAttributes().put(fieldName, new Double(value.toString()));
				}
				continue;
			}

			// field type 50: Integer values are widened to Long
			if (field.getFieldType() == Field.esriFieldTypeDate) {
				String fieldName = field.getName();
				for (Feature feature : featureSet) {
					Object value = feature.getAttributeValue(fieldName);
					if (value == null || !(value instanceof Integer))
						continue;

					feature.getAttributes().put(fieldName, new Long(value.toString()));
				}
				continue;
			}
		}
	}
}
