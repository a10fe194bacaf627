package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Base of the symbols that draw lines: a colour and a width in points.
 */
public abstract class LineSymbol implements Symbol {

	private static final long serialVersionUID = 1L;

	int color;
	float width;

	public LineSymbol(JsonNode node) {
		this.color = JsonUtils.readColor(node, "color", this.color);
		this.width = JsonUtils.readFloat(node, "width", this.width);
	}

	public LineSymbol() {
	}

	public int getColor() {
		return color;
	}

	public LineSymbol setColor(int color) {
		this.color = color;
		return this;
	}

	public float getWidth() {
		return width;
	}

	public LineSymbol setWidth(float width) {
		this.width = width;
		return this;
	}

	/** Writes the fields every line symbol shares, with the keys the JSON constructor reads. */
	void writeCommonProperties(JsonGenerator generator) throws Exception {
		JsonUtils.writeColor(generator, "color", this.color);
		JsonUtils.writeFloat(generator, "width", this.width);
	}

	@Override
	public int hashCode() {
		return 31 * color + Float.floatToIntBits(width);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		LineSymbol other = (LineSymbol) obj;
		return color == other.color && Float.floatToIntBits(width) == Float.floatToIntBits(other.width);
	}
}
