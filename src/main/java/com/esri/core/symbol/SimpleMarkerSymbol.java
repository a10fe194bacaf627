package com.esri.core.symbol;

import android.graphics.Color;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Create an instance of this class to symbolize your point geometry, placing it
 * on the map.
 * 
 */
public class SimpleMarkerSymbol extends MarkerSymbol {
	private static final long serialVersionUID = 1L;

	public static final String TYPE = "esriSMS";

	/*
	 * style of the marker
	 */
	public static enum STYLE {
		CIRCLE("esriSMSCircle"), CROSS("esriSMSCross"), DIAMOND("esriSMSDiamond"), SQUARE(
				"esriSMSSquare"), X("esriSMSX"), TRIANGLE("esriSMSTriangle");

		String value;

		STYLE(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * A null or unknown value returns null.
		 */
		public static STYLE fromString(String value) {

			STYLE item = null;

			if ("esriSMSCircle".equals(value)) {
				item = CIRCLE;
			} else if ("esriSMSCross".equals(value)) {
				item = CROSS;
			} else if ("esriSMSDiamond".equals(value)) {
				item = DIAMOND;
			} else if ("esriSMSSquare".equals(value)) {
				item = SQUARE;
			} else if ("esriSMSX".equals(value)) {
				item = X;
			} else if ("esriSMSTriangle".equals(value)) {
				item = TRIANGLE;
			}

			return item;
		}

		@Override
		public String toString() {
			return value;
		}

	};

	/*
	 * color of the symbol
	 */
	private int color = Color.argb(255, 255, 0, 0);

	/*
	 * outline of marker, if required.
	 */
	private SimpleLineSymbol outline;

	/*
	 * size of the marker
	 */
	private float size;

	/*
	 * style
	 */
	private STYLE style;

	/**
	 * Create an instance of this class from json
	 * 
	 * @param node
	 * @throws Exception
	 */
	public SimpleMarkerSymbol(JsonNode node) throws Exception {
		// Size is read as an int and stays 0 when absent. Style stays null when the key is missing
		// or unrecognized.
		super(node);

		/* assign color from json */
		color = JsonUtils.readColor(node, "color", color);

		/* assign size from json */
		size = JsonUtils.readInt(node, "size", (int) size);

		/* assign style from json */
		String styleVal = JsonUtils.readString(node, "style");

		/* assign outline from json */
		JsonNode outlineNode = node.get("outline");

		// Any outline object is parsed as a SimpleLineSymbol.
		if (outlineNode != null) {
			outline = new SimpleLineSymbol(outlineNode);
		}

		if (styleVal != null) {
			style = STYLE.fromString(styleVal);
		}

	}

	/*
	 * Create symbol from parameters
	 * 
	 * @param color
	 * 
	 * @param size
	 * 
	 * @param style
	 */
	public SimpleMarkerSymbol(int color, int size, STYLE style) {

		setColor(color);

		setSize(size);

		setStyle(style);
	}

	/**
	 * copy a marker
	 * 
	 * @param markerSymbol
	 * @throws Exception
	 * 
	 */
	public SimpleMarkerSymbol(SimpleMarkerSymbol markerSymbol) throws Exception {

		super(markerSymbol);

		// setSize also resets width and height to the copied size.
		this.setColor(markerSymbol.getColor());
		this.setSize(markerSymbol.getSize());
		this.setStyle(markerSymbol.getStyle());
		if (markerSymbol.outline != null) {
			// The outline is deep-copied so changes to it do not reach the original.
			this.outline = (SimpleLineSymbol) markerSymbol.getOutline().copy();
		} else {
			this.outline = null;
		}

	}

	/**
	 * @return the color
	 */
	public int getColor() {
		return color;
	}

	/**
	 * @param color
	 *            the color to set
	 */
	public SimpleMarkerSymbol setColor(int color) {
		this.color = color;
		return this;
	}

	/**
	 * @return the size
	 */
	public float getSize() {
		return size;
	}

	/**
	 * @param size
	 *            the size to set
	 */
	public SimpleMarkerSymbol setSize(float size) {
		// Width and height follow the size, so the marker is always square; a size of 12 gives 12
		// x 12.
		this.size = size;
		setWidth(size);
		setHeight(size);
		return this;
	}

	/**
	 * @return the style
	 */
	public STYLE getStyle() {
		return style;
	}

	/**
	 * @param style
	 *            the style to set
	 */
	public SimpleMarkerSymbol setStyle(STYLE style) {
		this.style = style;
		return this;
	}

	/**
	 * @return the outline
	 */
	public SimpleLineSymbol getOutline() {
		return outline;
	}

	/**
	 * @param outline
	 *            the outline to set
	 */
	public SimpleMarkerSymbol setOutline(SimpleLineSymbol outline) {
		this.outline = outline;
		return this;
	}

	@Override
	public String toJson() throws Exception {

		StringWriter sw = new StringWriter();

		JsonGenerator jsonG = JsonUtils.createGenerator(sw);

		jsonG.writeStartObject();

		JsonUtils.writeString(jsonG, "type", TYPE);

		super.writeCommonProperties(jsonG);

		JsonUtils.writeColor(jsonG, "color", color);

		// Size is cast to int on output, so 7.9 is written as 7.
		JsonUtils.writeInt(jsonG, "size", (int) size);

		if (style != null) {
			JsonUtils.writeString(jsonG, "style", style.getValue());
		}

		/*
		 * the outline is of type simplelinesymbol, we append raw json to JsonG
		 */
		if (outline != null) {
			// writeRaw bypasses the generator's separators, so the colon after the field name is
			// written by hand. The outline's toJson output is a complete object spliced in as
			// text.
			jsonG.writeFieldName("outline");
			jsonG.writeRaw(':');
			jsonG.writeRaw(outline.toJson());
		}

		jsonG.writeEndObject();

		jsonG.close();

		return sw.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Color, outline, size and style all take part, matching the fields compared in equals.
		result = prime * result + color;
		result = prime * result + ((outline == null) ? 0 : outline.hashCode());
		result = prime * result + Float.floatToIntBits(size);
		result = prime * result + ((style == null) ? 0 : style.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		SimpleMarkerSymbol other = (SimpleMarkerSymbol) obj;
		if (color != other.color)
			return false;
		if (outline == null) {
			if (other.outline != null)
				return false;
		} else if (!outline.equals(other.outline))
			return false;
		// floatToIntBits makes NaN equal to NaN and 0.0 differ from -0.0, consistent with
		// hashCode.
		if (Float.floatToIntBits(size) != Float.floatToIntBits(other.size))
			return false;
		if (style != other.style)
			return false;
		return true;
	}

	@Override
	public Symbol copy() throws Exception {

		return new SimpleMarkerSymbol(this);

	}
}
