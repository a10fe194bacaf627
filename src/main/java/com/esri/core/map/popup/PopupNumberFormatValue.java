package com.esri.core.map.popup;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Formats a numeric field in a popup: a number of decimal places, and whether thousands are
 * grouped with the digit separator.
 */
public class PopupNumberFormatValue extends PopupFormatValue {

	DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance();

	public PopupNumberFormatValue() {
		setPlaces(0);
		setDigitSeparator(true);
	}

	public int getPlaces() {
		return formatter.getMaximumFractionDigits();
	}

	public void setPlaces(int places) {
		formatter.setMinimumFractionDigits(places);
		formatter.setMaximumFractionDigits(places);
	}

	public boolean getDigitSeparator() {
		return formatter.isGroupingUsed();
	}

	public void setDigitSeparator(boolean digitSeparator) {
		formatter.setGroupingUsed(digitSeparator);
	}

	/**
	 * A number, or text that holds one, formatted with the places and separator; null gives an
	 * empty string.
	 *
	 * @throws ParseException
	 *             when text is not a number.
	 */
	@Override
	public String formattedValue(Object value) throws ParseException {
		if (value == null)
			return "";
		Number number = value instanceof Number ? (Number) value : NumberFormat.getInstance().parse(value.toString());
		return formatter.format(number);
	}
}
