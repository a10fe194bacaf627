/*
 * Fills the grid of ArcGISAbstractMediaView with a popup's media items and hides the view when
 * there are none. A tap opens a full-screen dialog with a pager at the tapped item. Each measure
 * pass hands the column width from the parent class to the adapter.
 */
package com.esri.android.map.popup;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;

/**
 * The media of a popup: a grid of its images and charts; a tap shows them full screen, one page
 * each.
 */
public class ArcGISMediaView extends ArcGISAbstractMediaView {

	private final ArcGISMediaAdapter mediaAdapter;

	public ArcGISMediaView(Context context, Popup popup) {
		super(context, popup, Popup.getPopupString("ags_media", "Media", context));
		mediaAdapter = new ArcGISMediaAdapter(context, popup);
		// The grid still gets the adapter and the click listener when the view is hidden.
		if (mediaAdapter.getCount() == 0)
			setVisibility(GONE);
		mGrid.setAdapter(mediaAdapter);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showFullScreen(position);
			}
		});
	}

	void showFullScreen(int position) {
		Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		ViewPager pager = new ViewPager(getContext());
		// The pager is built on the grid's own adapter and opens at the tapped grid position.
		pager.setAdapter(new ArcGISMediaFullScreenPageAdapter(getContext(), mediaAdapter));
		pager.setCurrentItem(position);
		dialog.setContentView(pager);
		dialog.show();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure sets mAdjustedColumnWidth first, so the adapter gets this pass's width.
		// When the width is zero or less, the last value stays, and it is zero before any pass.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mediaAdapter.setColumnWidth(mAdjustedColumnWidth);
	}
}
