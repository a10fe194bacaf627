/*
 * Shows a popup's attributes read-only, in one of two modes picked once in the constructor. If the
 * popup info has a description that is neither null nor the text "null", and the context is an
 * Activity, the description is shown as one styled WebView row. Otherwise each attribute gets its
 * own row, built from the layout for its field type, with a label and a formatted value. Both
 * views register with the popup's style so that later style changes restyle them.
 */
package com.esri.android.map.popup;

import android.app.Activity;
import android.content.Context;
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

public class ArcGISReadOnlyAttributesAdapter extends ArcGISAttributesAdapter {

	private WebView descriptionView;
	public ArcGISReadOnlyAttributesAdapter(Context context, final Popup popup) {
		super(context, popup);
		final PopupInfo popupInfo = mPopup.popupInfo;
		// The "null" test ignores case, so a description of "NULL" also falls back to field rows.
		if(popupInfo != null && popupInfo.getDescription() != null && 
				!popupInfo.getDescription().equalsIgnoreCase("null")) {
			// A context that is not an Activity leaves descriptionView null, so the field rows are
			// shown. Activity.runOnUiThread runs the task at once when called on the UI thread,
			// and otherwise posts it, so getCount may report field rows until the task runs.
			if (context instanceof Activity) {
				((Activity)context).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						descriptionView = new DescriptionView(mContext, popupInfo);
					}
				});
			}
		}
	}
	
	@Override
	public void refresh() {
		//Refresh not needed for r/o view
	}

	@Override
	protected ViewGroup createDefaultLayout(FIELD_TYPE fieldType) {

		//No field layout is needed while the description is shown
		if(descriptionView != null) {
			// No field rows are shown while the description is, so no field layout is built.
			return null;
		}

		LinearLayout viewObject = new LinearLayout(mContext);
		viewObject.setOrientation(LinearLayout.VERTICAL);
		ArcGISPopupStyle style = mPopup.getLayout().getStyle();
		FieldLabelView label = new FieldLabelView(mContext, "", style);
		label.setId(FIELD_LABEL_ID);
		viewObject.addView(label);
		// A custom separator from the style is used when set; otherwise a separator view is built
		// from the style.
		View separator = null;
		if(style.getCustomFieldSeparator() != null) {
			separator = style.getCustomFieldSeparator();
		} else {
			separator = new SeparatorView(mContext, style);
		}
		viewObject.addView(separator);
		FieldValueView value = new FieldValueView(mContext, "", style);
		value.setId(FIELD_VALUE_ID);
		viewObject.addView(value);
		
		return viewObject;
	}

	
	public class DescriptionView extends WebView implements IPopupStylable {
		
		String description; 
		
		public DescriptionView(Context context, PopupInfo popupInfo) {
			super(context);
			// The description is formatted against the feature type before it is stored, because
			// applyStyle wraps this stored text.
			description = popupInfo == null ? "" : 
				mValueFormat.formatDescription(mFeatureType, popupInfo.getDescription());
			ArcGISPopupStyle style = mPopup.getLayout().getStyle();
			// Registering lets later style changes call applyStyle here. The two calls after it
			// apply the current background and text colour at once.
			style.registerStylable(this);
			applyStyle(style, STYLE_ELEMENT.POPUP_BACKGROUND);
			applyStyle(style, STYLE_ELEMENT.FIELD_VALUE);
		}
		
		// Returns the elements of the view that support styling
		@Override
		public Set<STYLE_ELEMENT> getRegisteredStyle() {
			return EnumSet.of(STYLE_ELEMENT.POPUP_BACKGROUND, STYLE_ELEMENT.FIELD_VALUE);
		}

		//Updates the given element with new style properties in the ArcGISPopupStyle object 
		@Override
		public void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT element) {
			if(style == null)
				return;
			if(STYLE_ELEMENT.POPUP_BACKGROUND.equals(element)) {
				setBackgroundColor(style.getPopupBackgroundColor());
			}
			else if(STYLE_ELEMENT.FIELD_VALUE.equals(element)) {
				String descString;
				// An empty description leaves the WebView with no content.
				if(description == null || "".equals(description)) {
					return;
				} else {
					descString = description;
				}
				// The mask drops the alpha byte. For example, a colour of 0xFF336699 gives
				// "#336699", which is used as an HTML font colour.
				String textColorStr =  String.format("#%06X", (0xFFFFFF & style.getFieldValueColor()));
				descString = "<font color='" + textColorStr + "'>" + descString + "</font>";
				loadDataWithBaseURL(null, descString, "text/html", "utf-8", null);
			}
		}
	}
	
	@Override
	public int getCount() {
		// In description mode the list has exactly one row, position 0.
		return descriptionView != null ? 1 : super.getCount();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(descriptionView != null) {
			//Pass touch events to parent
			descriptionView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A copy of the event goes to the parent so that the list also sees the
					// gesture. The copy is recycled and the original event is left untouched. A
					// move returns false, which lets the view's normal dispatch handle it. Other
					// actions return the WebView's own onTouchEvent result.
					MotionEvent copy = MotionEvent.obtain(event);
					parent.onTouchEvent(copy);
					copy.recycle();
					if(event.getAction() == MotionEvent.ACTION_MOVE) {
						return false;
					}
					return descriptionView.onTouchEvent(event);
				}
			});
			return descriptionView;
		}

		//Get attribute and prepare label
		AttributeInfo attribute = getAttributeInfo(position);
		
		if(attribute.fieldInfo != null && !attribute.fieldInfo.isVisible()) {
			// A field marked not visible yields a null row.
			return null;
		}
		FIELD_TYPE fieldType = determineFieldType(attribute);
 
		LayoutResource lr = this.getLayoutResource(fieldType);
        ViewGroup dataItem = lr.createLayout();        
        // The field info's label is used when present; otherwise the attribute's name at this
        // position is used.
        String label = (attribute.fieldInfo == null) ? getAttributeName(position) 
				: attribute.fieldInfo.getLabel();
        
        ((TextView) dataItem.findViewById(lr.mLabelViewId)).setText(label);
        
        //Apply formatting
	    String paramValue = mValueFormat.formatValue(mFeatureType, attribute.value, attribute.fieldInfo);

		//value format		
        ((TextView) dataItem.findViewById(lr.mValueViewId)).setText(paramValue);           
         
		
		return dataItem;
	}

	
	
    public static class FieldValueView extends TextView implements IPopupStylable {

        public FieldValueView(Context context, String text, ArcGISPopupStyle style) {
            super(context);
            // Padding is 0 left, 13dp top, 10dp right and 5dp bottom, converted to pixels for this
            // device.
            this.setPadding(0, PopupUtil.convertDpInPixels(context, 13), PopupUtil.convertDpInPixels(context, 10), PopupUtil.convertDpInPixels(context, 5));

            applyStyle(style, STYLE_ELEMENT.FIELD_VALUE);
            this.setText(text);
            // Web URLs in the value become tappable links.
            this.setAutoLinkMask(Linkify.WEB_URLS);
            this.setGravity(Gravity.CENTER_VERTICAL);
            // The view is registered only after the style is applied, so later style changes
            // restyle it.
            style.registerStylable(this);
        }

		// Returns the elements of the view that support styling
		@Override
		public Set<STYLE_ELEMENT> getRegisteredStyle() {
			return EnumSet.of(STYLE_ELEMENT.FIELD_VALUE);
		}

		// Updates the given element with new style properties in the ArcGISPopupStyle object 
		@Override
		public void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT element) {
			if(style == null)
				return;
			//Apply styling according to the given ArcGISPopupStyle object
			this.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getFieldValueFontSize());
			this.setTypeface(style.getFieldValueFontType(), style.getFieldValueFontStyle());
			this.setTextColor(style.getFieldValueColor());
		}

    }
}
