package com.esri.android.map.popup;

import android.view.View;

/**
 * The views of a popup: title, attributes, media and attachments, and the style they share.
 */
public class PopupLayout {

	private View titleView;
	private View attributesView;
	private View mediaView;
	private View attachmentsView;
	private ArcGISPopupStyle style = new ArcGISPopupStyle();

	public ArcGISPopupStyle getStyle() {
		return style;
	}

	public void setStyle(ArcGISPopupStyle style) {
		this.style = style;
	}

	public View getTitleView() {
		return titleView;
	}

	public void setTitleView(View titleView) {
		this.titleView = titleView;
	}

	public View getAttributesView() {
		return attributesView;
	}

	public void setAttributesView(View attributesView) {
		this.attributesView = attributesView;
	}

	public View getMediaView() {
		return mediaView;
	}

	public void setMediaView(View mediaView) {
		this.mediaView = mediaView;
	}

	public View getAttachmentsView() {
		return attachmentsView;
	}

	public void setAttachmentsView(View attachmentsView) {
		this.attachmentsView = attachmentsView;
	}

	/**
	 * The views in the order they are shown.
	 */
	View[] getViews() {
		return new View[] { titleView, attributesView, mediaView, attachmentsView };
	}
}
