/*
 * Describes a line drawn in a style chosen from a fixed set, each mapped to the string tag used in
 * JSON. The JSON constructor reads the base properties and then the style. toJson writes the type,
 * the style when one is set, and the base properties. Equality and hashing extend the base with
 * the style.
 */
package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

public class SimpleLineSymbol extends LineSymbol {

	private static final long serialVersionUID = 1L;

	public static final String TYPE = "esriSLS";

	public static enum STYLE {

		DASH("esriSLSDash"), DASHDOT("esriSLSDashDot"), DASHDOTDOT(
				"esriSLSDashDotDot"), DOT("esriSLSDot"), NULL("esriSLSNull"), SOLID(
				"esriSLSSolid");

		private String value;

		STYLE(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		/**
		 * Matches the exact, case-sensitive tag; null or any other string gives null rather than
		 * an exception, so a line read from JSON with an unknown style has no style.
		 */
		public static STYLE fromString(String value) {

			STYLE item = null;

			if (value != null) {

				if ("esriSLSDash".equals(value)) {
					item = DASH;
				} else if ("esriSLSDashDot".equals(value)) {
					item = DASHDOT;
				} else if ("esriSLSDashDotDot".equals(value)) {
					item = DASHDOTDOT;
				} else if ("esriSLSDot".equals(value)) {
					item = DOT;
				} else if ("esriSLSNull".equals(value)) {
					item = NULL;
				} else if ("esriSLSSolid".equals(value)) {
					item = SOLID;
				}

			}

			return item;
		}
	}

	/**
	 * Stays null for lines built from color and width only, and toJson then leaves out the style
	 * key.
	 */
	private STYLE style = null;

	public SimpleLineSymbol(JsonNode node) throws Exception {

		super(node);

		/* assign style */
		setStyle(STYLE.fromString(JsonUtils.readString(node, "style")));

	}

	/**
	 * @param color
	 * @param width
	 *            stroke width
	 */

	public SimpleLineSymbol(int color, float width) {

		setColor(color);
		setWidth(width);

	}

	/**
	 * 
	 * @param color
	 * @param style
	 * @param width
	 *            stroke width
	 */
	public SimpleLineSymbol(int color, float width, STYLE style) {

		this(color, width);

		setStyle(style);

	}

	/**
	 * @param style
	 *            the style to set
	 */
	public SimpleLineSymbol setStyle(STYLE style) {
		this.style = style;
		return this;
	}

	/**
	 * @return the style
	 */
	public STYLE getStyle() {
		return style;
	}

	/*
	 * copy a simpleline symbol
	 */
	public SimpleLineSymbol(SimpleLineSymbol simpleLineSymbol) {

		this(simpleLineSymbol.getColor(), simpleLineSymbol.getWidth());

		this.width = simpleLineSymbol.width;

		// Enum constants are shared singletons, so copying the reference keeps the copy
		// independent of the source.
		this.style = simpleLineSymbol.style;
	}

	@Override
	public String toJson() throws Exception {

		StringWriter sw = new StringWriter();

		JsonGenerator jsonG = JsonUtils.createGenerator(sw);

		jsonG.writeStartObject();

		/* write type */
		JsonUtils.writeString(jsonG, "type", TYPE);

		if (style != null) {
			JsonUtils.writeString(jsonG, "style", style.toString());
		}

		super.writeCommonProperties(jsonG);

		jsonG.writeEndObject();

		jsonG.close();

		return sw.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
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
		SimpleLineSymbol other = (SimpleLineSymbol) obj;
		// Identity comparison suffices for enum constants; the exact-class check above means a
		// subclass never equals this class.
		if (style != other.style)
			return false;
		return true;
	}

	@Override
	public Symbol copy() throws Exception {
		return new SimpleLineSymbol(this);
	}

}
