/*
 * Converts between JSON and a definition made of a type string, an optional base symbol and an
 * optional colour ramp. The JsonNode constructor fills the fields, and the setters can change them
 * later. The public toJson() wraps the protected toJson(JsonGenerator) in an object, so the nested
 * overload assumes an open object and writes only fields.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.symbol.Symbol;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

public class ClassificationDefinition {
	
	private Symbol baseSymbol;

	private ColorRamp colorRamp;

	protected String _type; 

	public ClassificationDefinition() {

	}

	public ClassificationDefinition(JsonNode jsonNode) {
		// jsonNode must not be null and must contain a top-level "type".
		_type = jsonNode.get("type").getTextValue();
		// findValue searches the whole tree depth-first, so a "baseSymbol" or "colorRamp" key
		// nested below the top level is also found.
		JsonNode baseSymbJson = jsonNode.findValue("baseSymbol");
		JsonNode colorRampJson = jsonNode.findValue("colorRamp");
		if (baseSymbJson != null) {
			try {
				JsonParser jp = baseSymbJson.traverse();
				baseSymbol = JsonUtils.parseSymbol(jp);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (colorRampJson != null) {
			// A colorRamp object without a "type" key makes get return null, so this call throws
			// NullPointerException.
			String type = colorRampJson.get("type").getTextValue();
			// Ramp types other than algorithmic and multipart leave colorRamp null.
			if("algorithmic".equals(type)) {
				colorRamp = new AlgorithmicColorRamp(colorRampJson);
				
			} else if("multipart".equals(type)) {
				colorRamp = new MultipartColorRamp(colorRampJson);
			}
		}
	}

	public Symbol getBaseSymbol() {
		return baseSymbol;
	}

	public void setBaseSymbol(Symbol baseSymbol) {
		this.baseSymbol = baseSymbol;
	}

	public ColorRamp getColorRamp() {
		return colorRamp;
	}
	
	public void setColorRamp(ColorRamp colorRamp) {
		this.colorRamp = colorRamp;
	}

	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonUtils.createGenerator(writer);
		jsonGen.writeStartObject();
		toJson(jsonGen);
		jsonGen.writeEndObject();
		jsonGen.close();
		return writer.toString();
	}

	protected void toJson(JsonGenerator jsonGen) throws IOException,
			JsonGenerationException, Exception {
		
		jsonGen.writeStringField("type", _type);
		if(baseSymbol != null) {
			jsonGen.writeFieldName("baseSymbol");
			// Symbol and ramp arrive as finished JSON text, so writeRawValue inserts them as
			// values without re-encoding.
			jsonGen.writeRawValue(baseSymbol.toJson() );
		}
		if(colorRamp!=null) {
			jsonGen.writeFieldName("colorRamp");
			jsonGen.writeRawValue(colorRamp.toJson());		
		}
	}
	
	

	@Override
	public String toString() {
		return "ClassificationDefinition [baseSymbol=" + baseSymbol
				+ ", colorRamp=" + colorRamp + ", type=" + _type + "]";
	}
}
