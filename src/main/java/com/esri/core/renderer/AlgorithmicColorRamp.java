/*
 * Holds two colours and an algorithm name read from a JSON node, and writes them back through
 * toJson as an "algorithmic" ramp object with the same keys.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A colour ramp from one colour to another, interpolated by an algorithm such as
 * "esriHSVAlgorithm".
 */
public class AlgorithmicColorRamp extends ColorRamp {

	private final int fromColor;
	private final int toColor;
	private final String algorithm;

	public AlgorithmicColorRamp(JsonNode node) {
		// The 0 passed here is the colour used when the key is absent.
		fromColor = JsonUtils.readColor(node, "fromColor", 0);
		toColor = JsonUtils.readColor(node, "toColor", 0);
		algorithm = JsonUtils.readString(node, "algorithm");
	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonUtils.createGenerator(writer);
		g.writeStartObject();
		g.writeStringField("type", "algorithmic");
		JsonUtils.writeColor(g, "fromColor", fromColor);
		JsonUtils.writeColor(g, "toColor", toColor);
		JsonUtils.writeString(g, "algorithm", algorithm);
		g.writeEndObject();
		// Closing the generator flushes its output into the writer before the text is read.
		g.close();
		return writer.toString();
	}
}
