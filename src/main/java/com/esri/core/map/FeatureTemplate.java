package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A template for new features: a name, a description, the prototype attributes a new feature
 * starts with, and the tool that draws its geometry.
 */
public class FeatureTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The drawing tools of the map services' templates. */
	public enum DRAWING_TOOL {
		NONE("esriFeatureEditToolNone"),
		POINT("esriFeatureEditToolPoint"),
		LINE("esriFeatureEditToolLine"),
		POLYGON("esriFeatureEditToolPolygon"),
		FREEHAND("esriFeatureEditToolFreehand"),
		AUTO_COMPLETE_POLYGON("esriFeatureEditToolAutoCompletePolygon"),
		CIRCLE("esriFeatureEditToolCircle"),
		ELLIPSE("esriFeatureEditToolEllipse"),
		RECTANGLE("esriFeatureEditToolRectangle");

		private final String value;

		DRAWING_TOOL(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		/** The tool with this JSON value, or null. */
		public static DRAWING_TOOL fromString(String value) {
			for (DRAWING_TOOL tool : values()) {
				if (tool.value.equals(value))
					return tool;
			}
			return null;
		}
	}

	private String name;
	private String description;
	private Map<String, Object> prototype = new LinkedHashMap<String, Object>();
	private DRAWING_TOOL drawingTool;

	public FeatureTemplate(String name, String description, Map<String, Object> prototype, DRAWING_TOOL drawingTool) {
		this.name = name;
		this.description = description;
		if (prototype != null)
			this.prototype.putAll(prototype);
		this.drawingTool = drawingTool;
	}

	private FeatureTemplate() {
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/** A copy of the prototype attributes, so a new feature can change its own. */
	public Map<String, Object> getPrototype() {
		return new LinkedHashMap<String, Object>(prototype);
	}

	public DRAWING_TOOL getDrawingTool() {
		return drawingTool;
	}

	/**
	 * Reads a template, {"name", "description", "prototype": {"attributes": {...}}, "drawingTool"},
	 * with the parser on its START_OBJECT; null for anything else.
	 */
	public static FeatureTemplate fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isObjectStart(parser))
			return null;
		FeatureTemplate template = new FeatureTemplate();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			parser.nextToken();
			if ("name".equals(field)) {
				template.name = parser.getText();
			} else if ("description".equals(field)) {
				template.description = parser.getText();
			} else if ("drawingTool".equals(field)) {
				template.drawingTool = DRAWING_TOOL.fromString(parser.getText());
			} else if ("prototype".equals(field) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String member = parser.getCurrentName();
					parser.nextToken();
					if ("attributes".equals(member) && parser.getCurrentToken() == JsonToken.START_OBJECT)
						JsonUtils.readAttributes(parser, template.prototype);
					else
						parser.skipChildren();
				}
			} else {
				parser.skipChildren();
			}
		}
		return template;
	}

	@Override
	public String toString() {
		return "FeatureTemplate [name=" + name + ", description=" + description + ", prototype=" + prototype
				+ ", drawingTool=" + drawingTool + "]";
	}
}
