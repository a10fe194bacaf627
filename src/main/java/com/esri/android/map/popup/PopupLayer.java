package com.esri.android.map.popup;

import com.esri.core.map.Feature;

/**
 * A layer that tells whether the popup of one of its features may edit, delete or move it.
 */
public interface PopupLayer {
	boolean isPopupEditable(Feature feature);

	boolean isPopupDeletable(Feature feature);

	boolean isPopupAllowGeometryUpdate(Feature feature);
}
