package com.esri.android.map.popup;

import android.content.Context;
import android.widget.GridView;
import android.widget.LinearLayout;

/**
 * A titled grid of square items of a popup (media, attachments). The grid shows all its rows, as
 * the popup scrolls as a whole, and its columns fill the width.
 */
public abstract class ArcGISAbstractMediaView extends LinearLayout {

	protected Popup popup;
	protected GridView mGrid;
	// The column width that fills the measured width with whole columns.
	protected int mAdjustedColumnWidth;
	private final int minColumnWidth;
	private final int spacing;

	public ArcGISAbstractMediaView(Context context, Popup popup, String title) {
		super(context);
		this.popup = popup;
		setOrientation(VERTICAL);
		ArcGISPopupStyle style = popup.getLayout().getStyle();
		addView(new ArcGISAttributesAdapter.FieldLabelView(context, title, style));
		minColumnWidth = PopupUtil.convertDpInPixels(context, 120);
		spacing = PopupUtil.convertDpInPixels(context, 4);
		mGrid = new GridView(context) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
			}
		};
		mGrid.setHorizontalSpacing(spacing);
		mGrid.setVerticalSpacing(spacing);
		mGrid.setStretchMode(GridView.NO_STRETCH);
		addView(mGrid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		if (width > 0) {
			int columns = Math.max(1, (width + spacing) / (minColumnWidth + spacing));
			mAdjustedColumnWidth = (width - spacing * (columns - 1)) / columns;
			mGrid.setNumColumns(columns);
			mGrid.setColumnWidth(mAdjustedColumnWidth);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
