/*
 * Feeds a popup's attribute list in read-only form, as either one HTML description or one
 * label-and-value row per field. When the popup info carries a description other than null or the
 * text "null" and the context is an Activity, the constructor builds a DescriptionView on the UI
 * thread. Once that view exists, getCount reports one item and getView returns the web view.
 * Otherwise rows come from createDefaultLayout and are filled in getView through the shared value
 * formatter.
 */
package com.esri.android.map.popup;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.android.map.popup.ArcGISPopupStyle.IPopupStylable;
import com.esri.android.map.popup.ArcGISPopupStyle.STYLE_ELEMENT;
import com.esri.core.map.popup.PopupInfo;

import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapter to use for readonly {@link PopupInfo}
 * 
 */
public class ArcGISReadOnlyAttributesAdapter extends ArcGISAttributesAdapter {

	/**
	 * Stays null until the posted runnable runs; runOnUiThread runs it at once only when called on
	 * the UI thread, so until then the adapter behaves as a field list.
	 */
	private WebView descriptionView;

	public class DescriptionView extends WebView implements IPopupStylable {
		String description;

		public DescriptionView(Context context, final PopupInfo popupInfo) {
			super(context);
			description = (popupInfo == null ? "" : replaceFieldPlaceholdersAsHtml(
					popupInfo.getDescription()));
			ArcGISPopupStyle style = mPopup.getLayout()
					.getStyle();
			// Registering lets the style push POPUP_BACKGROUND and FIELD_VALUE changes back into
			// applyStyle; the two direct calls apply the current values now.
			style.registerStylable(this);
			applyStyle(style, STYLE_ELEMENT.POPUP_BACKGROUND);
			applyStyle(style, STYLE_ELEMENT.FIELD_VALUE);
		}

		@Override
		public Set<STYLE_ELEMENT> getRegisteredStyle() {
			return EnumSet.of(STYLE_ELEMENT.POPUP_BACKGROUND,
					STYLE_ELEMENT.FIELD_VALUE);
		}

		@Override
		public void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT styleType) {
			if (style == null)
				return;
			if (STYLE_ELEMENT.POPUP_BACKGROUND.equals(styleType)) {
				this.setBackgroundColor(style.getPopupBackgroundColor());
			} else if (STYLE_ELEMENT.FIELD_VALUE.equals(styleType)) {
				if (description == null || "".equals(description)) {
					return;
				}
				// Masking with 0xFFFFFF drops the alpha byte because an HTML color takes six hex
				// digits, so 0xFF336699 becomes "#336699"; the page is reloaded on every such
				// change.
				String hex = String.format("#%06X", 0xFFFFFF & style.getFieldValueColor());
				String content = "<font color='" + hex + "'>"+ description +"</font>";
				this.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
			}
		}
	}

	public ArcGISReadOnlyAttributesAdapter(Context ctx, Popup popup) {
		super(ctx, popup);

		final PopupInfo popupInfo = mPopup.popupInfo;
		if (popupInfo != null && popupInfo.getDescription() != null
				&& !popupInfo.getDescription().equalsIgnoreCase("null")
				&& (ctx instanceof Activity)) {
			((Activity) ctx).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					descriptionView = new DescriptionView(mContext, popupInfo);
				}
			});
		}

	}

	private String replaceFieldPlaceholdersAsHtml(String html) {
		if (html == null)
			return null;
		// Each token, braces included, is resolved by the value formatter and HTML-encoded before
		// insertion, while quoteReplacement keeps "$" or "\" in values from acting as group
		// references. For "Owner: {NAME}" with NAME "A&B" the output is "Owner: A&amp;B"; a null
		// result inserts nothing.
		Matcher m = Pattern.compile("\\{[^\\}]*\\}").matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = mValueFormat.replaceFieldPlaceholders(mFeatureType, m.group());
			m.appendReplacement(sb, Matcher.quoteReplacement(TextUtils.htmlEncode(value == null ? "" : value)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public void refresh() {

	}

	public int getCount() {
		return (descriptionView != null ? 1 : super.getCount());
	}

	@Override
	protected ViewGroup createDefaultLayout(FIELD_TYPE type) {
		// With a description there are no field rows to lay out.
		if (descriptionView != null)
			return null;
		LinearLayout layout;
		layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);

		ArcGISPopupStyle style = mPopup.getLayout().getStyle();

		FieldLabelView labelView = new FieldLabelView(mContext, "", style);
		labelView.setId(FIELD_LABEL_ID);
		layout.addView(labelView);

		View separator;

		// Check to see if a custom separator view has been provided
		if (style.getCustomFieldSeparator() != null) {
			separator = style.getCustomFieldSeparator();

		} else {
			separator = new SeparatorView(mContext, style);
		}

		layout.addView(separator);

		FieldValueView valueView = new FieldValueView(mContext, "", style);
		valueView.setId(FIELD_VALUE_ID);
		layout.addView(valueView);

		return layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean useView = true;
		ViewGroup myView = null;
		//if readonly view
		if (descriptionView != null) {
			myView = descriptionView;
			// Every touch event is copied to the parent list, and the copy is recycled, so the
			// list still scrolls. Move events are withheld from the web view, so dragging moves
			// the list rather than the page, while taps still reach the page.
			myView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					MotionEvent copy = MotionEvent.obtain(event);
					parent.onTouchEvent(copy);
					copy.recycle();
					if(event.getAction() != MotionEvent.ACTION_MOVE)
						return descriptionView.onTouchEvent(event);
					return false;
				}
			});
			return myView;
		}

		final AttributeInfo info = getAttributeInfo(position);
		// Fields whose info marks them invisible, and unsupported field types, yield null instead
		// of a row; a field without info is not hidden and is labelled by its raw attribute name.
		if (info.fieldInfo != null) {
			useView = info.fieldInfo.isVisible();

		}
		if (!useView) {
			return null;
		}
		FIELD_TYPE fieldType = determineFieldType(info);
		if (fieldType == FIELD_TYPE.UNSUPPORTED) {
			return null; // skip the field
		}
		// default display
		LayoutResource resource = getLayoutResource(fieldType);
		myView = (ViewGroup) resource.createLayout();
		String fieldName = null;

		if (info.fieldInfo == null) {// show all
			fieldName = getAttributeName(position);
		} else {// show only visible field
			fieldName = info.fieldInfo.getLabel();

		}

		TextView nameView = (TextView) myView
				.findViewById(resource.mLabelViewId);
		nameView.setText(fieldName);

		String text = mValueFormat.formatValue(mFeatureType, info.value,
				info.fieldInfo);
		TextView valueView = (TextView) myView
				.findViewById(resource.mValueViewId);
		valueView.setText(text);

		return myView;
	}

	public static class FieldValueView extends TextView implements
			IPopupStylable {

		public FieldValueView(Context context, String contentInfo,
				ArcGISPopupStyle style) {
			super(context);

			// Padding is 0 left, 13 dp top, 10 dp right and 5 dp bottom, converted to pixels for
			// the screen density.
			this.setPadding(0, PopupUtil.convertDpInPixels(context, 13),
					PopupUtil.convertDpInPixels(context, 10),
					PopupUtil.convertDpInPixels(context, 5));

			applyStyle(style, STYLE_ELEMENT.FIELD_VALUE);
			setText(contentInfo);
			setAutoLinkMask(Linkify.WEB_URLS);
			setGravity(Gravity.CENTER_VERTICAL);

			style.registerStylable(this);

		}

		@Override
		public Set<STYLE_ELEMENT> getRegisteredStyle() {
			return EnumSet.of(STYLE_ELEMENT.FIELD_VALUE);
		}

		@Override
		public void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT styleType) {
			if (style == null)
				return;

			setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.getFieldValueFontSize());
			setTypeface(style.getFieldValueFontType(),
					style.getFieldValueFontStyle());
			setTextColor(style.getFieldValueColor());
		}

	}
}
