package com.esri.core.map;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Graphic helpers for the layers: colours in the native renderer's order, attribute values from
 * text, and the text of text symbols.
 */
public final class GraphicsUtil {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^\\}]*)\\}");

	private GraphicsUtil() {
	}

	/** An Android ARGB colour from the native renderer's ABGR one. */
	public static int abgrToColor(int abgr) {
		return (abgr & 0xff00ff00) | (abgr & 0xff) << 16 | (abgr >> 16 & 0xff);
	}

	/** The native renderer's ABGR colour from an Android ARGB one. */
	public static int colorToAbgr(int color) {
		return (color & 0xff00ff00) | (color & 0xff) << 16 | (color >> 16 & 0xff);
	}

	public static SpatialReference getSpatialReference(Graphic graphic) {
		return graphic.getSpatialReference();
	}

	/**
	 * The value of a text field in the type of the field of that name: Integer for integer and
	 * object id fields, Double for floating point fields, Long for dates, else the text. Null for
	 * empty text or a name that no field has.
	 *
	 * @throws NumberFormatException
	 *             when the text is not a number of the field's type.
	 */
	public static Object convertStringFieldValue(String value, String fieldName, Field[] fields) {
		if (value == null || value.length() == 0 || fields == null)
			return null;
		for (Field field : fields) {
			if (field.getName().equals(fieldName)) {
				switch (field.getFieldType()) {
				case Field.esriFieldTypeInteger:
				case Field.esriFieldTypeSmallInteger:
				case Field.esriFieldTypeOID:
					return Integer.valueOf(value.trim());
				case Field.esriFieldTypeDouble:
				case Field.esriFieldTypeSingle:
					return Double.valueOf(value.trim());
				case Field.esriFieldTypeDate:
					return Long.valueOf(value.trim());
				default:
					return value;
				}
			}
		}
		return null;
	}

	/**
	 * Fills the {field} placeholders in the text of the set's text symbols with each graphic's
	 * attribute values.
	 */
	public static void updateTextSymbolsText(FeatureSet featureSet) {
		if (featureSet == null || featureSet.getGraphics() == null)
			return;
		for (Graphic graphic : featureSet.getGraphics()) {
			Symbol symbol = graphic.getSymbol();
			if (!(symbol instanceof TextSymbol) || ((TextSymbol) symbol).getText() == null)
				continue;
			TextSymbol textSymbol = (TextSymbol) symbol;
			Matcher m = PLACEHOLDER.matcher(textSymbol.getText());
			StringBuffer text = new StringBuffer();
			while (m.find()) {
				Object value = graphic.getAttributeValue(m.group(1));
				m.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : value.toString()));
			}
			m.appendTail(text);
			textSymbol.setText(text.toString());
			graphic.setSymbol(textSymbol);
		}
	}
}
