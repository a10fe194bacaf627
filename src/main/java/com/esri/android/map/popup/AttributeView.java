package com.esri.android.map.popup;

import java.util.Map;

/**
 * The attributes view of a popup: gives the attributes that the user edited.
 */
public interface AttributeView {
	Map<String, Object> getUpdatedAttributes();

	boolean isAttributesUpdated();
}
