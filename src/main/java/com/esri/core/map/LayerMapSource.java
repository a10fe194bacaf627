/*
 * Writes the JSON for a dynamic layer source that points at a layer of the map service by its id.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * The source of a dynamic layer that draws one of the map service's own layers.
 */
public class LayerMapSource extends LayerSource {

	private int layerId;

	public LayerMapSource(int layerId) {
		setType(LayerType.MAPLAYER);
		this.layerId = layerId;
	}

	public int getLayerId() {
		return layerId;
	}

	public void setLayerId(int layerId) {
		this.layerId = layerId;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonUtils.createGenerator(writer);
		g.writeStartObject();
		g.writeStringField("type", getType().toString());
		// The JSON carries the "type" set in the constructor and the layer id under the key
		// "mapLayerId".
		g.writeNumberField("mapLayerId", layerId);
		g.writeEndObject();
		g.close();
		return writer.toString();
	}
}
