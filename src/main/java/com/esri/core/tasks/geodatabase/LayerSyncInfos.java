package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/*
 * The layers of a geodatabase that syncs per layer, each with its generations and direction.
 */
public class LayerSyncInfos extends ArrayList<LayerSyncInfo> {

	private static final long serialVersionUID = 1L;

	/*
	 * Returns the layers as the geodatabase keeps them: every field of each layer.
	 */
	public String toJson() throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonUtils.createGenerator(writer);
		jsonGen.writeStartArray();
		for (LayerSyncInfo layerSyncInfo : this) {
			layerSyncInfo.toJson(jsonGen);
		}
		jsonGen.writeEndArray();
		jsonGen.close();
		return writer.toString();
	}

	/*
	 * Returns the layers as a sync request sends them: id, server generation and direction.
	 */
	public String toJsonForRest() throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = JsonUtils.createGenerator(writer);
		jsonGen.writeStartArray();
		for (LayerSyncInfo layerSyncInfo : this) {
			jsonGen.writeStartObject();
			jsonGen.writeNumberField("id", layerSyncInfo.getLayerId());
			jsonGen.writeNumberField("serverGen", layerSyncInfo.getServerGen());
			if (layerSyncInfo.getSyncDirection() != null) {
				jsonGen.writeStringField("syncDirection", layerSyncInfo.getSyncDirection().getValue());
			}
			jsonGen.writeEndObject();
		}
		jsonGen.writeEndArray();
		jsonGen.close();
		return writer.toString();
	}

	/**
	 * @param jp
	 *            JSON parser at an array of layers
	 * @return the layers, or null when the parser is not at an array
	 */
	public static LayerSyncInfos fromJson(JsonParser jp) throws Exception {
		if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
			jp.skipChildren();
			return null;
		}
		LayerSyncInfos layers = new LayerSyncInfos();
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			layers.add(LayerSyncInfo.fromJson(jp));
		}
		return layers;
	}
}
