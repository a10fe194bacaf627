package com.esri.android.map.popup;

import android.content.Context;

/**
 * Shows a popup whose popup info has a description: the read-only adapter shows that description,
 * with the feature's values in place of its {field} names, as its one item.
 */
public class ArcGISDescriptionAdapter extends ArcGISReadOnlyAttributesAdapter {

	public ArcGISDescriptionAdapter(Context context, Popup popup) {
		super(context, popup);
	}
}
