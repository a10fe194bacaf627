package com.esri.android.map.popup;

import android.content.Context;
import android.util.TypedValue;

/**
 * Helpers shared by the popup views.
 */
class PopupUtil {

	/**
	 * Converts a size in dp to whole pixels of the context's display.
	 */
	static int convertDpInPixels(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}
}
