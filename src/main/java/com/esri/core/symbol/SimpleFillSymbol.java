package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * simple fill symbol, polygon and freehand polygon graphics can be symbolized
 * with this
 * 
 */
public class SimpleFillSymbol extends FillSymbol {

	private static final long serialVersionUID = 1L;

	public static final String TYPE = "esriSFS";

	private static final String TYPE_KEY = "type";

	private static final String STYLE_KEY = "style";

	/**
	 * fill type can have 8 fill styles
	 */
	public static enum STYLE {

		NULL("esriSFSNull"),

		SOLID("esriSFSSolid"),

		HORIZONTAL("esriSFSHorizontal"),

		VERTICAL("esriSFSVertical"),

		FORWARD_DIAGONAL("esriSFSForwardDiagonal"),

		BACKWARD_DIAGONAL("esriSFSBackwardDiagonal"),

		CROSS("esriSFSCross"),

		DIAGONAL_CROSS("esriSFSDiagonalCross");

		private String value;

		STYLE(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Matching is exact and case-sensitive; a null or unknown value returns null.
		 */
		public static STYLE fromString(String v) {
			for (STYLE each : STYLE.values()) {
				if (each.getValue().equals(v)) {
					return each;
				}
			}
			return null;
		}

		/**
		 * toString returns the JSON value, not the constant name, so SOLID prints as
		 * "esriSFSSolid".
		 */
		@Override
		public String toString() {
			return value;
		}

	};

	/**
	 * The JSON constructor overwrites this default, even with null.
	 */
	private STYLE style = STYLE.SOLID;

	/**
	 * create SimpleFillSymbol from json
	 * 
	 * @param node
	 * @exception Exception
	 */
	public SimpleFillSymbol(JsonNode node) throws Exception {
		super(node);

		/* an unknown or missing style leaves the style null */
		setStyle(STYLE.fromString(JsonUtils.readString(node, STYLE_KEY)));
	}

	/**
	 * create SimpleFillSymbol
	 * 
	 * @param color
	 *            color parsed using android.graphics.color utility methods like
	 *            {@link android.graphics.Color#argb(int, int, int, int)
	 *            Color.argb()},
	 *            {@link android.graphics.Color#rgb(int, int, int) Color.rgb()}
	 *            etc.
	 */
	public SimpleFillSymbol(int color) {
		this(color, STYLE.SOLID);
	}

	/**
	 * create SimpleFillSymbol
	 * 
	 * @param color
	 *            parsed using android.graphics.color utility methods like
	 *            {@link android.graphics.Color#argb(int a, int r, int g, int b)
	 *            Color.argb()},
	 *            {@link android.graphics.Color#rgb(int, int, int) Color.rgb()}
	 *            etc.
	 * @param style
	 */
	public SimpleFillSymbol(int color, STYLE style) {
		setColor(color);
		setStyle(style);
	}
	/**
	 * Color and style are reused as they are; the outline is deep-copied so changing one symbol's
	 * outline does not affect the other.
	 */
	public SimpleFillSymbol(SimpleFillSymbol symbol) throws Exception {
	    this(symbol.getColor(), symbol.getStyle());
	    if (symbol.outline != null) {
	    	this.outline = (LineSymbol) symbol.getOutline().copy();
	    }else{
	    	this.outline = null;
	    }      
	  }
	/**
	 * @param style
	 *            the style to set
	 */
	public SimpleFillSymbol setStyle(STYLE style) {
		this.style = style;
		return this;
	}

	/**
	 * @return the style
	 */
	public STYLE getStyle() {
		return style;
	}

	/**
	 * Only type, style and the superclass's common properties are written.
	 */
	@Override
	public String toJson() throws Exception {

		StringWriter sw = new StringWriter();

		JsonGenerator jsonG = JsonUtils.createGenerator(sw);

		jsonG.writeStartObject();

		/* write type_key */
		JsonUtils.writeString(jsonG, TYPE_KEY, TYPE);

		/* write style_key */
		if (style != null) {
			JsonUtils.writeString(jsonG, STYLE_KEY, style.getValue());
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
		SimpleFillSymbol other = (SimpleFillSymbol) obj;
		// Enum constants are singletons, so identity comparison is enough.
		if (style != other.style)
			return false;
		return true;
	}

	@Override
	public Symbol copy() throws Exception {
		// The outline is deep-copied; a null outline stays null.
		SimpleFillSymbol newSymbol = new SimpleFillSymbol(this.color, style);
	    newSymbol.outline = (outline != null) ? (LineSymbol) outline.copy() : null;
	    return newSymbol;
	   }
}
