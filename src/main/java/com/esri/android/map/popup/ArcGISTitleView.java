/*
 * Shows a popup's title row: a legend image of the feature's symbol beside the popup info's title,
 * formatted through ArcGISValueFormat. The symbol is chosen once in the constructor. Text styling
 * comes from the popup layout's full-screen title settings. refresh() redraws both the text and
 * the image, and the constructor calls it once.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

/**
 * The title of a popup: the symbol of its feature and the popup info's title, with the feature's
 * values in place of its {field} names.
 */
public class ArcGISTitleView extends LinearLayout implements PopupRefreshable {

	Symbol mSymbol;
	private final Popup popup;
	private final ArcGISValueFormat valueFormat;
	private final ImageView symbolView;
	private final TextView titleView;

	public ArcGISTitleView(Context context, Popup popup, MapView mapView) {
		super(context);
		this.popup = popup;
		this.valueFormat = new ArcGISValueFormat(popup);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// The symbol built by an ArcGISPopupInfo for a Graphic comes first. The feature's own
		// symbol is used only if that yields null.
		if (popup.popupInfo instanceof ArcGISPopupInfo && popup.feature instanceof Graphic)
			mSymbol = ((ArcGISPopupInfo) popup.popupInfo).createSymbolFromGraphic((Graphic) popup.feature);
		if (mSymbol == null && popup.feature != null)
			mSymbol = popup.feature.getSymbol();
		symbolView = new ImageView(context);
		addView(symbolView);
		titleView = new TextView(context);
		ArcGISPopupStyle style = popup.getLayout().getStyle();
		// With no unit given, setTextSize treats the size as scaled pixels.
		titleView.setTextSize(style.getMediaFullScreenTitleFontSize());
		titleView.setTypeface(style.getMediaFullScreenTitleFontType(), style.getMediaFullScreenTitleFontStyle());
		titleView.setTextColor(style.getMediaFullScreenTitleColor());
		int padding = PopupUtil.convertDpInPixels(context, 8);
		titleView.setPadding(padding, padding, padding, padding);
		addView(titleView);
		refresh();
	}

	@Override
	public void refresh() {
		String title = popup.popupInfo == null ? null : popup.popupInfo.getTitle();
		titleView.setText(title == null ? "" : valueFormat.formatValue(popup.mFeatureType, title, null));
		// The legend image is 32dp square, converted to pixels.
		int size = PopupUtil.convertDpInPixels(getContext(), 32);
		Bitmap image = SymbolHelper.getLegendImage(mSymbol, size, size);
		symbolView.setImageBitmap(image);
		// With no image the symbol view is removed from the layout, so the title moves to the left
		// edge.
		symbolView.setVisibility(image == null ? GONE : VISIBLE);
	}
}
