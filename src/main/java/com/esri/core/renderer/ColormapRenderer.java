package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;

/**
 * Draws each pixel value of a raster in the colour the colormap gives it. The JSON lists one
 * [value, red, green, blue, alpha] entry per colour.
 */
public class ColormapRenderer implements RasterRenderer {

	private final Map<Integer, Integer> colormap = new LinkedHashMap<Integer, Integer>();

	/** @param colormap pixel values and their ARGB colours. */
	public ColormapRenderer(Map<Integer, Integer> colormap) {
		this.colormap.putAll(colormap);
	}

	public Map<Integer, Integer> getColormap() {
		return colormap;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonUtils.createGenerator(writer);
		g.writeStartObject();
		g.writeStringField("type", "colormap");
		g.writeArrayFieldStart("colormap");
		for (Map.Entry<Integer, Integer> entry : colormap.entrySet()) {
			int color = entry.getValue();
			g.writeStartArray();
			g.writeNumber(entry.getKey());
			g.writeNumber(color >> 16 & 0xff);
			g.writeNumber(color >> 8 & 0xff);
			g.writeNumber(color & 0xff);
			g.writeNumber(color >>> 24);
			g.writeEndArray();
		}
		g.writeEndArray();
		g.writeEndObject();
		g.close();
		return writer.toString();
	}
}
