package com.esri.core.map.popup;

/**
 * The chart of a popup's media: the fields whose values it plots, and the field they are divided
 * by, if any.
 */
public class PopupChartMediaValue extends PopupMediaValue {

	String[] fields;
	String normalizeField;

	public String[] getFields() {
		return fields;
	}

	@Override
	public VALUE_TYPE getType() {
		return VALUE_TYPE.CHART;
	}
}
