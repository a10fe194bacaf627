package com.esri.android.map.popup;

/**
 * A popup view that shows its content differently in edit mode.
 */
public interface PopupEditable {
	void setEditMode(boolean editMode);
}
