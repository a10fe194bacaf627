/*
 * Holds optional labeling settings and converts them to and from JSON with Jackson. fromJson fills
 * a new instance from one JSON object, and toJson writes the settings back out. When no symbol is
 * set, toJson writes a fixed text symbol in its place. equals and hashCode use the same seven
 * fields and compare the scales by bit pattern, which keeps the two methods consistent.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.symbol.Symbol;

import java.io.Serializable;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LabelingInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	//optional
	LabelPlacement labelPlacement;

	//optional
	String labelExpression;

	//optional. Whether the value set in labelExpression references the coded value or not.
	boolean useCodedValues;

	//optional
	Symbol symbol; // textSymbol

	//optional
	double minScale = 0;

	//optional
	double maxScale = 0;

	/**
	 * Optional clause to identify the features selected for labeling.
	 */
	String where;

	public LabelPlacement getLabelPlacement() {
		return labelPlacement;
	}

	public void setLabelPlacement(LabelPlacement labelPlacement) {
		this.labelPlacement = labelPlacement;
	}

	public String getLabelExpression() {
		return labelExpression;
	}

	public void setLabelExpression(String labelExpression) {
		this.labelExpression = labelExpression;
	}

	public boolean isUseCodedValues() {
		return useCodedValues;
	}

	public void setUseCodedValues(boolean useCodedValues) {
		this.useCodedValues = useCodedValues;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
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

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	private static final String WHERE_KEY = "where";
	/**
	 * Written by toJson in place of the symbol when none is set, so the output always has a symbol
	 * entry.
	 */
	private static final String DEFAULT_SYMBOL_JSON =
			"{\"type\":\"esriTS\",\"font\":{\"size\":14},\"color\":[0,0,255,255],\"xoffset\":0.0,\"yoffset\":0.0,\"width\":0.0,\"height\":0.0,\"angle\":0.0}";

	/**
	 * Convert from Json to LabelingInfo object
	 */
	public static LabelingInfo fromJson(JsonParser jp) throws Exception {

		// The caller must already have moved the parser onto the object's opening token; any other
		// current token gives null and consumes nothing.
		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		}
		LabelingInfo labelingInfo = new LabelingInfo();

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			// Each loop pass starts on a field name, and this step moves to its value so the
			// getText calls below read the value, not the key.
			jp.nextToken();
			if ("labelPlacement".equals(fieldname)) {
				labelingInfo.labelPlacement = LabelPlacement.getLabelPlacement(jp.getText());
			} else if ("labelExpression".equals(fieldname)) {
				labelingInfo.labelExpression = jp.getText();
			} else if ("useCodedValues".equals(fieldname)) {
				// parseBoolean gives true only for the text "true" in any letter case; any other
				// text, including a JSON null, gives false.
				labelingInfo.useCodedValues = Boolean.parseBoolean(jp.getText());
			} else if ("symbol".equals(fieldname)) {
				labelingInfo.symbol = JsonUtils.parseSymbol(jp);
			} else if ("minScale".equals(fieldname)) {
				// Non-numeric text makes parseDouble throw, which aborts the whole parse; the JSON
				// literal null arrives as the text "null" and throws too.
				labelingInfo.minScale = Double.parseDouble(jp.getText());
			} else if ("maxScale".equals(fieldname)) {
				labelingInfo.maxScale = Double.parseDouble(jp.getText());
			} else if (WHERE_KEY.equals(fieldname)) {
				labelingInfo.where = jp.getText();
			} else {
				// Skips the whole nested object or array of an unknown key, so the next pass
				// starts at the following field; for a scalar value it does nothing.
				jp.skipChildren();
			}
		}
		return labelingInfo;
	}

	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		final JsonGenerator jsonGen = JsonUtils.createGenerator(writer);
		jsonGen.writeStartObject();

		// Placement and expression are left out when null, but the flag, symbol and scales are
		// always written, with zero scales as 0.0.
		if (labelPlacement != null) {
			jsonGen.writeStringField("labelPlacement", labelPlacement.getValue());
		}

		if (labelExpression != null) {
			jsonGen.writeStringField("labelExpression", labelExpression);
		}

		jsonGen.writeBooleanField("useCodedValues", useCodedValues);

		jsonGen.writeFieldName("symbol");
		if (symbol != null) {
			jsonGen.writeRawValue(symbol.toJson());
		} else {
			jsonGen.writeRawValue(DEFAULT_SYMBOL_JSON);
		}

		jsonGen.writeNumberField("minScale", minScale);

		jsonGen.writeNumberField("maxScale", maxScale);

		// Unlike placement and expression, the where key is written even when null, and its value
		// then appears as a JSON null.
		jsonGen.writeStringField(WHERE_KEY, where);

		jsonGen.writeEndObject();
		// Closing flushes the generator's buffered output into the writer, so the string below
		// holds the complete object.
		jsonGen.close();
		return writer.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((labelExpression == null) ? 0 : labelExpression.hashCode());
		result = prime * result + ((labelPlacement == null) ? 0 : labelPlacement.hashCode());
		long temp;
		// The 64 bits are folded into an int by XOR of the high and low halves, and the same bits
		// are used in equals.
		temp = Double.doubleToLongBits(maxScale);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(minScale);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
		// These two primes are the values Boolean.hashCode gives for true and false.
		result = prime * result + (useCodedValues ? 1231 : 1237);
		result = prime * result + ((where == null) ? 0 : where.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass rather than instanceof means a subclass instance never equals a LabelingInfo.
		if (getClass() != obj.getClass())
			return false;
		LabelingInfo other = (LabelingInfo) obj;
		if (labelExpression == null) {
			if (other.labelExpression != null)
				return false;
		} else if (!labelExpression.equals(other.labelExpression))
			return false;
		if (labelPlacement == null) {
			if (other.labelPlacement != null)
				return false;
		} else if (!labelPlacement.equals(other.labelPlacement))
			return false;
		// Comparing bits makes 0.0 and -0.0 unequal and NaN equal to NaN, which matches hashCode.
		if (Double.doubleToLongBits(maxScale) != Double.doubleToLongBits(other.maxScale))
			return false;
		if (Double.doubleToLongBits(minScale) != Double.doubleToLongBits(other.minScale))
			return false;
		if (symbol == null) {
			if (other.symbol != null)
				return false;
		} else if (!symbol.equals(other.symbol))
			return false;
		if (useCodedValues != other.useCodedValues)
			return false;
		if (where == null) {
			if (other.where != null)
				return false;
		} else if (!where.equals(other.where))
			return false;
		return true;
	}
}
