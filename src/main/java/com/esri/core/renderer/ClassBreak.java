package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One range of a class-breaks renderer. The renderer keys breaks by classMaxValue, so that value
 * identifies the break there.
 */
public class ClassBreak {

	double classMinValue;

	double classMaxValue;

	String label;

	String description;

	Symbol symbol;
        public ClassBreak() {
	}
  		/**
  		 * Reads only symbol, label, description and classMaxValue, so classMinValue stays 0.
  		 * getTextValue gives null for a JSON null or non-text value.
  		 */
  		public ClassBreak(JsonNode json) throws Exception {
		if (json == null)
			return;
		JsonNode node = json.get("symbol");
		if (node != null) {
			symbol = SymbolHelper.parseSymbol(node);
		}
		node = json.get("label");
		if (node != null) {
			label = node.getTextValue();
		}
		node = json.get("description");
		if (node != null) {
			description = node.getTextValue();
		}
		node = json.get("classMaxValue");
		if (node != null) {
			classMaxValue = node.getDoubleValue();
		}
	}	
	/**
	 * Returns the Minimum Class value.
	 * 
	 * @return the minimum value for the class break range.
	 */
	public double getClassMinValue() {
		return classMinValue;
	}

	/**
	 * This method is used to set the Minimum Class value.
	 * 
	 * @param classMinValue
	 *            is the minimum value for the class break range.
	 */
	public void setClassMinValue(double classMinValue) {
		this.classMinValue = classMinValue;
	}

	/**
	 * This method returns the Maximum Class value. The renderer draws a
	 * feature with the class break having the smallest maximum value that is
	 * greater than or equal to the feature's value.
	 * 
	 * @return is the maximum value for the class break range.
	 */
	public double getClassMaxValue() {
		return classMaxValue;
	}

	/**
	 * This method is used to set the Maximum Class value.
	 * 
	 * @param classMaxValue
	 *            is the maximum value for the class break range.
	 */
	public void setClassMaxValue(double classMaxValue) {

		this.classMaxValue = classMaxValue;
	}

	/**
	 * This method is used to Get the symbol's Label used when this class break
	 * is drawn.
	 * 
	 * @return the labels used when this class break is drawn.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * This method is used to set the symbol's Label used when this class break
	 * is drawn.
	 * 
	 * @param label
	 *            label used when this class break is drawn
	 */
	public void setLabel(String label) {

		this.label = label;
	}

	/**
	 * This method is used to get the Symbol description.
	 * 
	 * @return the symbol's description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * This method is used to set the Symbol description.
	 * 
	 * @param description
	 *            symbol's description
	 */
	public void setDescription(String description) {

		this.description = description;
	}

	/**
	 * This method is used to get the symbol to use to draw the class break.
	 * 
	 * @return the symbol used to draw the class break.
	 */
	public Symbol getSymbol() {
		return symbol;
	}

	/**
	 * This method is used to set the symbol to use to draw the class break.
	 * 
	 * @param symbol
	 *            used to draw the class break.
	 */
	public void setSymbol(Symbol symbol) {

		this.symbol = symbol;
	}

	/**
	 * Streaming counterpart of the JsonNode constructor. The parser must sit at the start of an
	 * object, otherwise an EsriServiceException is thrown. Unlike that constructor, this also
	 * reads classMinValue.
	 */
	public static ClassBreak fromJson(JsonParser jp) throws Exception {
		ClassBreak cb = new ClassBreak();
		if (!JsonUtils.isObjectStart(jp)) {
			throw new EsriServiceException(
					"Unable to parse the Response for this UniqueValue.");
		}

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			// Step from the field name to its value before reading it.
			jp.nextToken();
			if ("classMinValue".equals(fieldname)) {
				cb.classMinValue = jp.getDoubleValue();

			} else if ("classMaxValue".equals(fieldname)) {
				cb.classMaxValue = jp.getDoubleValue();

			} else if ("label".equals(fieldname)) {
				cb.label = jp.getText();

			} else if ("description".equals(fieldname)) {
				cb.description = jp.getText();

			} else if ("symbol".equals(fieldname)) {
				cb.symbol = SymbolHelper.createSymbol(jp);
			} else {
				// Skips a whole nested object or array, so the loop resumes at the next field
				// name.
				jp.skipChildren();
			}

		}
		return cb;
	}

	/**
	 * classMinValue is not written, so it does not survive a round trip through this JSON.
	 */
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonUtils.createGenerator(writer);
		jsonGen.writeStartObject();
		jsonGen.writeStringField("label", label);
		jsonGen.writeStringField("description", description);
		jsonGen.writeNumberField("classMaxValue", classMaxValue);
		if (symbol != null) {
			jsonGen.writeFieldName("symbol");
			// writeRaw bypasses the generator's value handling, so the separator after the field
			// name has to be written by hand. writeRawValue, used elsewhere, adds it itself.
			jsonGen.writeRaw(':');
			jsonGen.writeRaw(symbol.toJson());
		}
		jsonGen.writeEndObject();
		jsonGen.close();
		return writer.toString();
	}
}
