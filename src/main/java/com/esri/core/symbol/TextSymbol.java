/*
 * Converts a text symbol between map-service JSON and fields, and supports copying and equality.
 * The JSON constructor reads the text, colour and alignments from the top level, and the size,
 * family, style, weight and decoration from a nested "font" object. toJson writes the common
 * marker properties first, then the same fields back in that shape. The copy constructor copies
 * every field by reference, which is enough because they are strings, enums and primitives.
 */
package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Draws a text at a point. Its JSON has the marker fields (angle, offsets), the text, a colour,
 * the alignments and a "font" object with family, size, style, weight and decoration.
 */
public class TextSymbol extends MarkerSymbol {

	private static final long serialVersionUID = 1L;

	public static final String TYPE = "esriTS";

	private String text;
	private int color;
	private float size;
	private String fontFamily;
	private FontStyle fontStyle;
	private FontWeight fontWeight;
	private FontDecoration fontDecoration;
	private String horizontalAlignment;
	private String verticalAlignment;

	public TextSymbol(JsonNode node) {
		super(node);
		text = JsonUtils.readString(node, "text");
		color = JsonUtils.readColor(node, "color", color);
		horizontalAlignment = JsonUtils.readString(node, "horizontalAlignment");
		verticalAlignment = JsonUtils.readString(node, "verticalAlignment");
		JsonNode font = node.get("font");
		// Without a "font" key, or when it is not an object, the size stays 0 and the font fields
		// stay null.
		if (font != null && font.isObject()) {
			size = JsonUtils.readFloat(font, "size", size);
			fontFamily = JsonUtils.readString(font, "family");
			fontStyle = FontStyle.fromString(JsonUtils.readString(font, "style"));
			fontWeight = FontWeight.fromString(JsonUtils.readString(font, "weight"));
			fontDecoration = FontDecoration.fromString(JsonUtils.readString(font, "decoration"));
		}
	}

	public TextSymbol(TextSymbol copy) {
		super(copy);
		text = copy.text;
		color = copy.color;
		size = copy.size;
		fontFamily = copy.fontFamily;
		fontStyle = copy.fontStyle;
		fontWeight = copy.fontWeight;
		fontDecoration = copy.fontDecoration;
		horizontalAlignment = copy.horizontalAlignment;
		verticalAlignment = copy.verticalAlignment;
	}

	public String getText() {
		return text;
	}

	/**
	 * Returns this, so a call can be chained with other setters.
	 */
	public TextSymbol setText(String text) {
		this.text = text;
		return this;
	}

	/** The font size in points. */
	public float getSize() {
		return size;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonUtils.createGenerator(writer);
		g.writeStartObject();
		g.writeStringField("type", TYPE);
		writeCommonProperties(g);
		JsonUtils.writeColor(g, "color", color);
		JsonUtils.writeString(g, "text", text);
		JsonUtils.writeString(g, "horizontalAlignment", horizontalAlignment);
		JsonUtils.writeString(g, "verticalAlignment", verticalAlignment);
		// The "font" object is always written, even for a symbol read without one. Style, weight
		// and decoration are left out when null.
		g.writeObjectFieldStart("font");
		JsonUtils.writeString(g, "family", fontFamily);
		JsonUtils.writeFloat(g, "size", size);
		if (fontStyle != null)
			g.writeStringField("style", fontStyle.toString());
		if (fontWeight != null)
			g.writeStringField("weight", fontWeight.toString());
		if (fontDecoration != null)
			g.writeStringField("decoration", fontDecoration.toString());
		g.writeEndObject();
		g.writeEndObject();
		g.close();
		return writer.toString();
	}

	@Override
	public Symbol copy() throws Exception {
		return new TextSymbol(this);
	}

	@Override
	public int hashCode() {
		// Mixes in only colour, size and text, a subset of what equals compares, so equal symbols
		// still share a hash. Symbols that differ only in font or alignment collide.
		int result = super.hashCode();
		result = 31 * result + color;
		result = 31 * result + Float.floatToIntBits(size);
		return 31 * result + (text == null ? 0 : text.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		TextSymbol other = (TextSymbol) obj;
		return color == other.color && Float.floatToIntBits(size) == Float.floatToIntBits(other.size)
				&& eq(text, other.text) && eq(fontFamily, other.fontFamily) && fontStyle == other.fontStyle
				&& fontWeight == other.fontWeight && fontDecoration == other.fontDecoration
				&& eq(horizontalAlignment, other.horizontalAlignment) && eq(verticalAlignment, other.verticalAlignment);
	}

	/**
	 * Null-safe comparison: two nulls are equal, and null never equals a non-null value.
	 */
	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
