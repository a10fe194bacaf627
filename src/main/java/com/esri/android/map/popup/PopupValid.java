package com.esri.android.map.popup;

/**
 * A popup view whose content can be invalid while it is edited.
 */
public interface PopupValid {
	boolean isValid();
}
