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
 * One entry of a unique-value renderer, mapping the values in value to a symbol. When written, the
 * values are joined into one string with a caller-given delimiter.
 */
public class UniqueValue {

	Object[] value;

	String label;

	String description;

	Symbol symbol;
        public UniqueValue() {

	}
  		/**
  		 * value always becomes a one-element array. getTextValue gives null for a number or other
  		 * non-text node, so a numeric value is stored as null here.
  		 */
  		public UniqueValue(JsonNode json) throws Exception {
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
		node = json.get("value");
		if (node != null) {
			value=new Object[1];
			value[0] = node.getTextValue();
		}
	}	

	/**
	 * This method returns the values that are drawn with this UniqueValue's
	 * symbol.
	 * 
	 * @return the object value
	 */
	public Object[] getValue() {
		return value;
	}

	/**
	 * This method sets the values that should be drawn with this Symbol.
	 * 
	 * @param value
	 *            to set on object value
	 */
	public void setValue(Object[] value) {

		this.value = value;
	}

	/**
	 * This method returns the symbol's label used when this unique value is
	 * drawn.
	 * 
	 * @return the symbol's label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * This method sets the symbol's label used when this unique value is drawn.
	 * 
	 * @param label
	 *            used when this unique value is drawn
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * This method returns the symbol's description.
	 * 
	 * @return the symbol's description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * This method sets the symbol's description.
	 * 
	 * @param description
	 *            to set for the symbol
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * This method returns the symbol used to draw the unique value.
	 * 
	 * @return the symbol used to draw the unique value
	 */
	public Symbol getSymbol() {
		return symbol;
	}

	/**
	 * This method is used to set the symbol to use to draw the unique value.
	 * 
	 * @param symbol
	 *            The symbol to use to draw the unique value
	 */
	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
	}

	/**
	 * Streaming counterpart of the JsonNode constructor. The parser must sit at the start of an
	 * object. Unknown fields are skipped together with their nested content.
	 */
	public static UniqueValue fromJson(JsonParser jp) throws Exception {
		UniqueValue uniqueVal = new UniqueValue();
		if (!JsonUtils.isObjectStart(jp)) {
			throw new EsriServiceException(
					"Unable to parse the Response for this UniqueValue.");
		}

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			// Step from the field name to its value before reading it.
			jp.nextToken();
			if ("value".equals(fieldname)) {
				uniqueVal.value = new Object[1];
				// getText returns the token's text, so a number such as 5 is stored as the string
				// "5".
				uniqueVal.value[0] = jp.getText();

			} else if ("label".equals(fieldname)) {
				uniqueVal.label = jp.getText();

			} else if ("description".equals(fieldname)) {
				uniqueVal.description = jp.getText();
			} else if ("symbol".equals(fieldname)) {
				uniqueVal.symbol = SymbolHelper.createSymbol(jp);
			} else {
				jp.skipChildren();
			}
		}
		return uniqueVal;
	}

	public String toJson(String delim) throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonUtils.createGenerator(writer);
		jsonGen.writeStartObject();
		jsonGen.writeStringField("label", label);
		jsonGen.writeStringField("description", description);
		// "value" is written only when the join produces a non-null string.
		String valueString = JsonUtils.join(this.value,delim);
		if (valueString!=null)
			jsonGen.writeStringField("value", valueString);
		if (symbol != null) {
			jsonGen.writeFieldName("symbol");
			// writeRaw bypasses the generator's value handling, so the separator after the field
			// name is written by hand.
			jsonGen.writeRaw(':');
			jsonGen.writeRaw(symbol.toJson());
		}
		jsonGen.writeEndObject();
		jsonGen.close();
		return writer.toString();
	}
}
