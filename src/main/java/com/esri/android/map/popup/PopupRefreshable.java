package com.esri.android.map.popup;

/**
 * A popup view that rebuilds its content from the popup on request.
 */
public interface PopupRefreshable {
	void refresh();
}
