package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.renderer.Renderer;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class holds the drawing information for a layer or dynamic layer. It encapsulates a <code>Renderer</code>,
 * transparency, and other properties.
 */
public class DrawingInfo implements Serializable {	
	/**
	 * These keys are shared by fromJson and toJson, so reading and writing use the same names.
	 */
	private static final String KEY_SHOW_LABELS = "showLabels";
	private static final String KEY_SCALE_SYMBOLS = "scaleSymbols";
	private static final String KEY_LABELING_INFO = "labelingInfo";
	private static final String KEY_TRANSPARENCY = "transparency";
	private static final String KEY_RENDERER = "renderer";

	private static final long serialVersionUID = 1L;
	Renderer renderer;
	int transparency;
	LabelingInfo[] labelingInfo;
	boolean scaleSymbols;
	boolean showLabels;	

	/**
	 * Constructs the <code>DrawingInfo</code> instance with renderer and transparency.
	 * 
	 * @param renderer The specified renderer.
	 * @param transparency The specified transparency value.
	 */
	public DrawingInfo(Renderer renderer, int transparency) {
		// Leaves labelingInfo null and both flags false.
		this.renderer = renderer;
		this.transparency = transparency;		
	}

	/**
	 * Constructs the default <code>DrawingInfo</code> instance.
	 */
	public DrawingInfo() {		
	}	

	/**
	 * Gets the renderer value for this <code>DrawingInfo</code> instance.
	 * 
	 * @return Renderer.
	 */
	public Renderer getRenderer() {
		return renderer;
	}

	/**
	 * Sets renderer value for this <code>DrawingInfo</code> instance.
	 * 
	 * @param renderer The renderer value.
	 */
	public void setRenderer(Renderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * Gets the transparency value for this instance.
	 * 
	 * @return The transparency value for this instance.
	 */
	public int getTransparency() {
		return transparency;
	}

	/**
	 * Sets the transparency value for this instance.
	 * 
	 * @param transparency The transparency value for this instance.
	 */
	public void setTransparency(int transparency) {
		this.transparency = transparency;
	}

	/**
	 * Gets the labeling information for this instance.
	 * 
	 * @return The labeling information for this instance.
	 */	
	public LabelingInfo[] getLabelingInfo() {
		return labelingInfo;
	}

	/**
	 * Sets the labeling information for this instance.
	 * 
	 * @param labelingInfos The labeling information for this instance.
	 */		
	public void setLabelingInfo(LabelingInfo[] labelingInfos) {
		this.labelingInfo = labelingInfos;
	}	

	/**
	 * Returns whether symbols should scale with map or not for this instance.
	 * 
	 * @return Whether symbols should scale with map or not for this instance.
	 */		
	public boolean getScaleSymbols() {
		return this.scaleSymbols;
	}

	/**
	 * Sets whether symbols should scale with map or not for this instance.
	 * 
	 * @param scaleSymbols Specify whether symbols should scale with map or not.
	 */		
	public void setScaleSymbols(boolean scaleSymbols) {
		this.scaleSymbols = scaleSymbols;
	}	

	/**
	 * Returns whether to show labels for this instance.
	 * 
	 * @return Whether to show labels for this instance.
	 */		
	public boolean getShowLabels() {
		return this.showLabels;
	}	

	/**
	 * Sets whether to show labels for this instance.
	 * 
	 * @param showLabels Specify whether to show labels for this instance.
	 */		
	public void setShowLabels(boolean showLabels) {
		this.showLabels = showLabels;
	}

	public static DrawingInfo fromJson(JsonParser parser) throws Exception {
		// Returns null unless the parser sits on START_OBJECT; otherwise the loop ends on the
		// matching END_OBJECT.
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		}
		DrawingInfo ret = new DrawingInfo();

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if (KEY_RENDERER.equals(name)) {
				ret.renderer = JsonUtils.parseRenderer(parser);
			} else if (KEY_TRANSPARENCY.equals(name)) {
				// Parsed from the token text, so both 50 and "50" give 50. Text that is not an
				// integer, such as "50.5", throws NumberFormatException.
				ret.transparency = Integer.parseInt(parser.getText());
			} else if (KEY_LABELING_INFO.equals(name)) {
				ArrayList<LabelingInfo> labelingInfos = new ArrayList<LabelingInfo>();
				// An empty JSON array yields an empty LabelingInfo array, not null.
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						// Each iteration leaves the parser on an element's first token before it
						// is handed to LabelingInfo.fromJson.
						labelingInfos.add(LabelingInfo.fromJson(parser));
					}
				}
				ret.labelingInfo = labelingInfos.toArray(new LabelingInfo[0]);
			} else if (KEY_SCALE_SYMBOLS.equals(name)) {
				ret.scaleSymbols = parser.getBooleanValue();
			} else if (KEY_SHOW_LABELS.equals(name)) {
				ret.showLabels = parser.getBooleanValue();
			} else {
				parser.skipChildren();
			}
		}

		return ret;
	}

	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonUtils.createGenerator(writer);
		g.writeStartObject();
		// The renderer key is omitted when renderer is null. Transparency and both flags are
		// always written, even at their defaults.
		if (renderer != null) {
			g.writeFieldName(KEY_RENDERER);
			// The renderer's own JSON string is inserted as a raw value rather than written as a
			// string field.
			g.writeRawValue(renderer.toJson());
		}
		g.writeNumberField(KEY_TRANSPARENCY, transparency);	
		g.writeBooleanField(KEY_SCALE_SYMBOLS, scaleSymbols);		
		g.writeBooleanField(KEY_SHOW_LABELS, showLabels);	
		
		// The key is omitted when labelingInfo is null and written as [] when it is empty.
		if (this.labelingInfo != null) {
			g.writeFieldName(KEY_LABELING_INFO);
			g.writeStartArray();
			for (LabelingInfo labelingInfo : this.labelingInfo) {
				g.writeRawValue(labelingInfo.toJson());
			}			
			g.writeEndArray();
		}
		
		g.writeEndObject();
		g.close();
		return writer.toString();
	}
	
	@Override
	public String toString()
	{
		// Lists at most five labeling infos; with 8 entries only the first 5 are printed.
		return "DrawingInfo [renderer=" + renderer + ", transparency="
				+ transparency + ", labelingInfos=" + ((labelingInfo != null) ? Arrays.asList(labelingInfo).subList(0, Math.min(labelingInfo.length, 5)) : null) + ", scaleSymbols="
				+ scaleSymbols + ", showLabels=" + showLabels + "]";
	}
}
