package com.esri.core.renderer;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Picks a symbol by comparing a feature's numeric attribute, optionally normalised, against breaks
 * keyed by their maximum value.
 */
public class ClassBreaksRenderer extends BaseRenderer {

	private static final long serialVersionUID = 1L;

	public static final String TYPE = "classBreaks";

	String field;

	double minValue;

	/**
	 * Kept sorted ascending by maximum, and a break with the same maximum replaces the earlier
	 * one.
	 */
	TreeMap<Double, ClassBreak> classBreakInfos = new TreeMap<Double, ClassBreak>();

	Symbol defaultSymbol = null;

	String defaultLabel = null;

	NormalizationType normalizationType = NormalizationType.None;

	String normalizationField;

	double normalizationTotal;


	public ClassBreaksRenderer() {

	}

	public ClassBreaksRenderer(JsonNode json) throws Exception {
		super(json);
		if (json == null)
			return;
		JsonNode node = json.get("field");
		if ((node != null) && !node.isNull())
			field = node.getTextValue();
		node = json.get("normalizationType");
		if ((node != null) && !node.isNull())
			normalizationType = NormalizationType.fromString(node.getTextValue());
		node = json.get("normalizationField");
		if ((node != null) && !node.isNull())
			normalizationField = node.getTextValue();
		node = json.get("normalizationTotal");
		if ((node != null) && !node.isNull())
			normalizationTotal = node.getDoubleValue();
		node = json.get("minValue");
		if ((node != null) && !node.isNull())
			minValue = node.getDoubleValue();
		node = json.get("defaultSymbol");
		if ((node != null) && !node.isNull())
			defaultSymbol = SymbolHelper.parseSymbol(node);
		node = json.get("defaultLabel");
		if ((node != null) && !node.isNull())
			defaultLabel = node.getTextValue();
		node = json.get("classBreakInfos");
		if ((node != null) && !node.isNull() && node.isArray()) {
			Iterator<JsonNode> nodeIt = node.iterator();
			while(nodeIt.hasNext())
			{
				JsonNode nodeElem=nodeIt.next();
				ClassBreak cb = new ClassBreak(nodeElem);
				// A break whose JSON lacks classMaxValue is keyed at 0.0, and a later break with
				// an equal maximum replaces it.
				classBreakInfos.put(cb.classMaxValue, cb);
			}
		}
	}

	@Deprecated
	public Symbol getSymbol(Graphic graphic) {
		return getSymbol((Feature) graphic);
	}

	@Override
	public Symbol getSymbol(Feature graphic) {
		// defaultSymbol is returned when the attribute is null or not numeric, or when no break
		// matches the value, such as a value above every maximum.
		Symbol result = defaultSymbol;
		Object fieldValue = graphic.getAttributeValue(field);
		if (fieldValue != null) {
			try {
				// Non-numeric text throws NumberFormatException, which the catch below swallows,
				// leaving the default symbol.
				double value = Double.parseDouble(fieldValue.toString());
				// normalization
				switch (getNormalizationType()) {
					case ByLog: {
						// For example, 1000 becomes 3.0. Zero becomes -Infinity, which matches the
						// lowest break; negatives become NaN, which sorts above every key and
						// matches none.
						value = Math.log10(value);
						break;
					}

					case ByField: {
						// If the feature has no normalisation value, the raw value is used
						// unchanged. A zero divisor gives Infinity or NaN.
						fieldValue = graphic.getAttributeValue(getNormalizationField());
						if (fieldValue != null)
							value = value / Double.parseDouble(fieldValue.toString());
						break;
					}

					case ByPercentOfTotal: {
						// For example, 25 with a total of 200 gives 12.5.
						value = (value / getNormalizationTotal()) * 100.0;
						break;
					}
				}
				// ~normalization

				// the first break whose maximum value is not below the value
				SortedMap<Double, ClassBreak> tailMap = classBreakInfos.tailMap(value);
				ClassBreak classBreak = null;
				if ((tailMap != null) && !tailMap.isEmpty()) {
					// With breaks at 10, 20 and 30, a value of 15 or 20 uses the break keyed 20
					// because tailMap includes its bound; 31 finds no break.
					double classBreakMaxValue = tailMap.firstKey();
					classBreak = classBreakInfos.get(classBreakMaxValue);
				}
				result = (classBreak != null) ? classBreak.getSymbol() : defaultSymbol;
			} catch (NumberFormatException nfe) {

			}
		}
		return result;

	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public double getMinValue() {
		return minValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	/**
	 * Returns the live map, so changes to it affect rendering directly.
	 */
	public TreeMap<Double, ClassBreak> getClassBreakInfos() {
		return classBreakInfos;
	}

	public void setClassBreakInfos(TreeMap<Double, ClassBreak> classBreakInfos) {
		this.classBreakInfos = classBreakInfos;
	}

	/**
	 * Returns true only when an existing break with the same maximum was replaced, not when a new
	 * one was added.
	 */
	public boolean addClassBreak(ClassBreak classbreak) {
		if (classbreak != null) {
			ClassBreak result = classBreakInfos.put(classbreak.classMaxValue, classbreak);
			return (result != null);
		}
		return false;
	}

	/**
	 * Removes whatever break is stored under this break's maximum, even if it is a different
	 * instance.
	 */
	public boolean removeClassBreak(ClassBreak classbreak) {
		if (classbreak != null) {
			ClassBreak result = classBreakInfos.remove(classbreak.classMaxValue);
			return (result != null);
		}
		return false;
	}

	@Override
	protected void toJson(JsonGenerator jsonGen) throws Exception {
		super.toJson(jsonGen);
		jsonGen.writeStringField("field", field);
		// Only the setting that belongs to the chosen normalisation type is written.
		if (normalizationType != NormalizationType.None) {
			jsonGen.writeStringField("normalizationType", normalizationType.getValue());
			if (normalizationType == NormalizationType.ByField)
				jsonGen.writeStringField("normalizationField", normalizationField);
			else if (normalizationType == NormalizationType.ByPercentOfTotal)
				jsonGen.writeNumberField("normalizationTotal", normalizationTotal);
		}
		if (defaultSymbol != null) {
			jsonGen.writeFieldName("defaultSymbol");
			jsonGen.writeRawValue(defaultSymbol.toJson());
		}
		if ((defaultLabel != null) && (defaultLabel.length() > 0))
			jsonGen.writeStringField("defaultLabel", defaultLabel);
		jsonGen.writeNumberField("minValue", minValue);
		jsonGen.writeFieldName("classBreakInfos");
		jsonGen.writeStartArray();
		boolean first = true;
		// Each break arrives as finished JSON text written raw, so the commas between array
		// elements must be added by hand.
		for (ClassBreak cb : classBreakInfos.values()) {
			if (first)
				first = false;
			else
				jsonGen.writeRaw(",");
			jsonGen.writeRaw(cb.toJson());
		}
		jsonGen.writeEndArray();
	}

	/**
	 * Always yields a single template, however many breaks exist.
	 */
	public List<FeatureTemplate> toTemplates(Geometry.Type type) {
		List<FeatureTemplate> toTemplates = new ArrayList<FeatureTemplate> ();
		FeatureTemplate.DRAWING_TOOL tool = JsonUtils.toDrawingTool(type);
		FeatureTemplate classBreakTemplate = new FeatureTemplate(field, TYPE, new HashMap<String, Object> (), tool);
		toTemplates.add(classBreakTemplate);
		return toTemplates;
	}

	/**
	 * Get the default symbol set on the renderer.
	 *
	 * @return Default Symbol currently set on the renderer
	 */
	public Symbol getDefaultSymbol() {
		return defaultSymbol;
	}

	/**
	 * Set a default symbol on the renderer.<br>
	 * Symbol to be used to render values that do not fall in a class break.
	 *
	 * @param defaultSymbol
	 */
	public void setDefaultSymbol(Symbol defaultSymbol) {
		this.defaultSymbol = defaultSymbol;
	}

	/**
	 * Get the default label set on the renderer.
	 *
	 * @return Default label currently set on the renderer
	 */
	public String getDefaultLabel() {
		return defaultLabel;
	}

	/**
	 * Sets a default label on the renderer.<br>
	 * Label representing values that do not fall into a class break range.
	 *
	 * @param defaultLabel
	 */
	public void setDefaultLabel(String defaultLabel) {
		this.defaultLabel = defaultLabel;
	}

	/**
	 * Use this method to get the normalization type. 
	 * 
	 * @return NormalizationType  field normalization type
	 */
	public NormalizationType getNormalizationType() {
		return normalizationType;
	}

	/**
	 * Use this method to set the normalization type. 
	 * 
	 * @param normalizeType field normalization type
	 */
	public void setNormalizationType(NormalizationType normalizeType) {
		this.normalizationType = normalizeType;
	}

	/**
	 * Use this method to get the normalization field. 
	 * 
	 * @return String for the normalization field.
	 */
	public String getNormalizationField() {
		return normalizationField;
	}

	/**
	 * Use this method to set the normalization field. 
	 * 
	 * @param normalizeField The field whose value divides the data value when the
	 * normalization type is NormalizationType.ByField.
	 */
	public void setNormalizationField(String normalizeField) {
		this.normalizationField = normalizeField;
	}

	/**
	 * Use this method to get the normalization Total. 
	 * 
	 * @return the normalization total.
	 */
	public double getNormalizationTotal() {
		return normalizationTotal;
	}

	/**
	 * @param normalizeTotal The value representing the total count of the data
	 * set when the normalization type is percent of total.
	 */
	public void setNormalizationTotal(double normalizeTotal) {
		this.normalizationTotal = normalizeTotal;
	}


    @Override
    protected String getType() {
        return TYPE;
    }
}
