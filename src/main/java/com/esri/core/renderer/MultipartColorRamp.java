/*
 * Reads the "colorRamps" array of a JSON node into one AlgorithmicColorRamp per element, and
 * writes them back in the same order as a "multipart" object whose array holds each part's own
 * JSON.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A colour ramp made of several algorithmic ramps, one after the other.
 */
public class MultipartColorRamp extends ColorRamp {

	private final List<ColorRamp> colorRamps = new ArrayList<ColorRamp>();

	public MultipartColorRamp(JsonNode node) {
		JsonNode ramps = node.get("colorRamps");
		// A missing or non-array "colorRamps" leaves the ramp with no parts, and toJson then
		// writes an empty array.
		if (ramps != null && ramps.isArray()) {
			for (JsonNode ramp : ramps)
				colorRamps.add(new AlgorithmicColorRamp(ramp));
		}
	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonUtils.createGenerator(writer);
		g.writeStartObject();
		g.writeStringField("type", "multipart");
		g.writeArrayFieldStart("colorRamps");
		// writeRawValue puts each part's JSON text in as an array element, and the generator adds
		// the commas between them.
		for (ColorRamp ramp : colorRamps)
			g.writeRawValue(ramp.toJson());
		g.writeEndArray();
		g.writeEndObject();
		g.close();
		return writer.toString();
	}
}
