package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * One layer of a dynamic map service export, drawn from a source with its own drawing info,
 * definition expression and time options: an element of the "dynamicLayers" parameter.
 */
public class DynamicLayerInfo {

	private final int id;
	private final LayerSource source;
	private DrawingInfo drawingInfo;
	private String definitionExpression;
	private TimeOptions layerTimeOptions;

	/** The map service's layer of this id, drawn as the service defines it. */
	public DynamicLayerInfo(int id) {
		this.id = id;
		this.source = new LayerMapSource(id);
	}

	public int getId() {
		return id;
	}

	public void setDrawingInfo(DrawingInfo drawingInfo) {
		this.drawingInfo = drawingInfo;
	}

	public void setDefinitionExpression(String definitionExpression) {
		this.definitionExpression = definitionExpression;
	}

	public void setLayerTimeOptions(TimeOptions layerTimeOptions) {
		this.layerTimeOptions = layerTimeOptions;
	}

	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonUtils.createGenerator(writer);
		g.writeStartObject();
		g.writeNumberField("id", id);
		g.writeFieldName("source");
		g.writeRawValue(source.toJson());
		if (drawingInfo != null) {
			g.writeFieldName("drawingInfo");
			g.writeRawValue(drawingInfo.toJson());
		}
		JsonUtils.writeString(g, "definitionExpression", definitionExpression);
		if (layerTimeOptions != null) {
			g.writeFieldName("layerTimeOptions");
			g.writeRawValue(layerTimeOptions.toJson());
		}
		g.writeEndObject();
		g.close();
		return writer.toString();
	}
}
