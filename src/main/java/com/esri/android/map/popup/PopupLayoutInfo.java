/*
 * Lets a popup layout be given as one prebuilt view. The caller sets that view and a placeholder
 * group for each of the four popup parts, and each part view set afterwards is put into its
 * placeholder before the base class records it. Placeholders must be set before the matching view
 * setter, because placement happens only when a view is set.
 */
package com.esri.android.map.popup;

import android.view.View;
import android.view.ViewGroup;

/**
 * A popup layout given as one view, with a place holder for each of the popup's views: a view
 * that is set goes into its place holder.
 */
public class PopupLayoutInfo extends PopupLayout {

	private View layout;
	private ViewGroup titleViewPlaceHolder;
	private ViewGroup attributesViewPlaceHolder;
	private ViewGroup mediaViewPlaceHolder;
	private ViewGroup attachmentsViewPlaceHolder;

	public View getLayout() {
		return layout;
	}

	public void setLayout(View layout) {
		this.layout = layout;
	}

	public void setTitleViewPlaceHolder(ViewGroup placeHolder) {
		titleViewPlaceHolder = placeHolder;
	}

	public void setAttributesViewPlaceHolder(ViewGroup placeHolder) {
		attributesViewPlaceHolder = placeHolder;
	}

	public void setMediaViewPlaceHolder(ViewGroup placeHolder) {
		mediaViewPlaceHolder = placeHolder;
	}

	public void setAttachmentsViewPlaceHolder(ViewGroup placeHolder) {
		attachmentsViewPlaceHolder = placeHolder;
	}

	@Override
	public void setTitleView(View view) {
		super.setTitleView(place(view, titleViewPlaceHolder));
	}

	@Override
	public void setAttributesView(View view) {
		super.setAttributesView(place(view, attributesViewPlaceHolder));
	}

	@Override
	public void setMediaView(View view) {
		super.setMediaView(place(view, mediaViewPlaceHolder));
	}

	@Override
	public void setAttachmentsView(View view) {
		super.setAttachmentsView(place(view, attachmentsViewPlaceHolder));
	}

	/**
	 * Clearing first makes a second set replace the earlier view instead of stacking beside it. A
	 * null view only empties the placeholder, and with no placeholder the view goes to the base
	 * class unplaced.
	 */
	private static View place(View view, ViewGroup placeHolder) {
		if (placeHolder != null) {
			placeHolder.removeAllViews();
			if (view != null)
				placeHolder.addView(view);
		}
		return view;
	}
}
