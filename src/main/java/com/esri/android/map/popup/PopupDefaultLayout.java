/*
 * Builds the fallback popup layout: four empty FrameLayouts, stacked in a vertical column with
 * 10dp padding, inside a ScrollView so that they scroll as one. Popup hands these frames to
 * PopupLayoutInfo as placeholders, to be filled later with the default views.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * The layout used when none is given: title, attributes, media and attachments one below the
 * other, scrolling together.
 */
public class PopupDefaultLayout extends ScrollView {

	final FrameLayout titlePlaceHolder;
	final FrameLayout attributesPlaceHolder;
	final FrameLayout mediaPlaceHolder;
	final FrameLayout attachmentsPlaceHolder;

	public PopupDefaultLayout(Context context) {
		super(context);
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		int padding = PopupUtil.convertDpInPixels(context, 10);
		column.setPadding(padding, padding, padding, padding);
		titlePlaceHolder = new FrameLayout(context);
		attributesPlaceHolder = new FrameLayout(context);
		mediaPlaceHolder = new FrameLayout(context);
		attachmentsPlaceHolder = new FrameLayout(context);
		column.addView(titlePlaceHolder);
		column.addView(attributesPlaceHolder);
		column.addView(mediaPlaceHolder);
		column.addView(attachmentsPlaceHolder);
		// A ScrollView accepts only one direct child, so the frames are wrapped in a single
		// column.
		addView(column);
	}
}
