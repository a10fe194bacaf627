package com.esri.core.map.popup;

/**
 * The image of a popup's media: the URL it is fetched from, and the URL it links to. Both may hold
 * {field} placeholders.
 */
public class PopupImageMediaValue extends PopupMediaValue {

	String sourceURL;
	String linkURL;

	public String getSourceURL() {
		return sourceURL;
	}

	@Override
	public VALUE_TYPE getType() {
		return VALUE_TYPE.IMAGE;
	}
}
