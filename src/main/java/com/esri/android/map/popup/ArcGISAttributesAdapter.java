package com.esri.android.map.popup;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.popup.ArcGISPopupStyle.IPopupStylable;
import com.esri.android.map.popup.ArcGISPopupStyle.STYLE_ELEMENT;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.RangeDomain;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class ArcGISAttributesAdapter implements Adapter {

	protected static final int DEFAULT_CODED_VALUE_LAYOUT = -2;
	protected static final int DEFAULT_RANGE_VALUE_LAYOUT = -3;
	protected static final int DEFAULT_DATE_LAYOUT = -4;
	protected static final int DEFAULT_EDIT_TEXT_LAYOUT = -5;

	protected static final int FIELD_LABEL_ID = 1;
	protected static final int FIELD_VALUE_ID = 2;

	protected static enum FIELD_TYPE {
		CODED_VALUE_DOMAIN, RANGE_DOMAIN, DATE, TEXT
	}

	protected Context mContext;
	private int paddingDp = 48;
	protected Map<String, Object> mAttributes;
	private ArrayList<String> attributeNames;
	protected FeatureType mFeatureType;
	protected Popup mPopup;
	protected ArcGISValueFormat mValueFormat;
	private final DataSetObservable observers = new DataSetObservable();

	// layout resources
	protected LayoutResource mCodedValueResource;
	protected LayoutResource mRangeValueResource;
	protected LayoutResource mDateResource;
	protected int mDatePickerResourceId;
	protected LayoutResource mEditTextResource;

	protected class LayoutResource {
		public int mId;
		public int mLabelViewId;
		public int mValueViewId;

		public LayoutResource(int id, int label_view_id, int value_view_id) {
			mId = id;
			mLabelViewId = label_view_id;
			mValueViewId = value_view_id;
		}

		public ViewGroup createLayout() {
			ViewGroup layout = null;
			// Any positive id is inflated from resources. Zero and unknown negative ids fall
			// through to the default TEXT layout.
			if (mId > 0) {
				// valid resource id
				LayoutInflater inflater = ((Activity) mContext)
						.getLayoutInflater();
				layout = (ViewGroup) inflater.inflate(mId, null);
			} else {
				switch (mId) {
				case DEFAULT_CODED_VALUE_LAYOUT:
					layout = createDefaultLayout(FIELD_TYPE.CODED_VALUE_DOMAIN);
					break;
				case DEFAULT_RANGE_VALUE_LAYOUT:
					layout = createDefaultLayout(FIELD_TYPE.RANGE_DOMAIN);
					break;
				case DEFAULT_DATE_LAYOUT:
					layout = createDefaultLayout(FIELD_TYPE.DATE);
					break;
				default:
					layout = createDefaultLayout(FIELD_TYPE.TEXT);
					break;
				}
			}

			return layout;
		}
	}

	/**
	 * Defaults are created lazily, so a layout set through a setter beforehand is kept and used.
	 */
	protected LayoutResource getLayoutResource(FIELD_TYPE type) {
		LayoutResource resource = null;
		switch (type) {
		case CODED_VALUE_DOMAIN:
			if (mCodedValueResource == null)
				mCodedValueResource = new LayoutResource(
						DEFAULT_CODED_VALUE_LAYOUT, FIELD_LABEL_ID,
						FIELD_VALUE_ID);
			resource = mCodedValueResource;
			break;
		case RANGE_DOMAIN:
			if (mRangeValueResource == null)
				mRangeValueResource = new LayoutResource(
						DEFAULT_RANGE_VALUE_LAYOUT, FIELD_LABEL_ID,
						FIELD_VALUE_ID);
			resource = mRangeValueResource;
			break;
		case DATE:
			if (mDateResource == null)
				mDateResource = new LayoutResource(DEFAULT_DATE_LAYOUT,
						FIELD_LABEL_ID, FIELD_VALUE_ID);
			resource = mDateResource;
			break;
		default:
			if (mEditTextResource == null)
				mEditTextResource = new LayoutResource(
						DEFAULT_EDIT_TEXT_LAYOUT, FIELD_LABEL_ID,
						FIELD_VALUE_ID);
			resource = mEditTextResource;
			break;
		}

		return resource;
	}

	protected abstract ViewGroup createDefaultLayout(FIELD_TYPE type);

	/**
	 * Set the layout resource id for coded value domain
	 * 
	 * @param labelViewId
	 *            - Textview displaying field name
	 * @param valueViewId
	 *            - Textview/Spinner or any widget which allows user to read or
	 *            modify values
	 */
	public void setCodedValueLayoutResourceId(int resourceId, int labelViewId,
			int valueViewId) {
		mCodedValueResource = new LayoutResource(resourceId, labelViewId,
				valueViewId);
	}

	/**
	 * Set the layout resource id for range value domain
	 * 
	 * @param labelViewId
	 *            - Textview displaying field name
	 * @param valueViewId
	 *            - Textview/Spinner or any widget which allows user to read or
	 *            modify values
	 */
	public void setRangeValueLayoutResourceId(int resourceId, int labelViewId,
			int valueViewId) {
		mRangeValueResource = new LayoutResource(resourceId, labelViewId,
				valueViewId);
	}

	/**
	 * Set the layout resource id for date value domain
	 * 
	 * @param labelViewId
	 *            - Textview displaying field name
	 * @param valueViewId
	 *            - Textview/Spinner or any widget which allows user to read or
	 *            modify values
	 */
	public void setDateLayoutResourceId(int resourceId, int labelViewId,
			int valueViewId) {
		mDateResource = new LayoutResource(resourceId, labelViewId, valueViewId);
	}

	/**
	 * Set the layout resource id to use for invoking the date picker dialog.
	 */
	public void setDatePickerLayoutResourceId(int resourceId) {
		mDatePickerResourceId = resourceId;
	}

	/**
	 * Set the layout resource id for edit text fields
	 * 
	 * @param labelViewId
	 *            - Textview displaying field name
	 * @param valueViewId
	 *            - Textview/Spinner or any widget which allows user to read or
	 *            modify values
	 */
	public void setEditTextLayoutResourceId(int resourceId, int labelViewId,
			int valueViewId) {
		mEditTextResource = new LayoutResource(resourceId, labelViewId,
				valueViewId);
	}

	/**
	 * Container class for holding information of an attribute from a feature
	 * 
	 */
	protected class AttributeInfo {
		public Object value;
		public PopupFieldInfo fieldInfo;
		public Field field;
		public Domain domain;
	}

	/**
	 * Determines the field type
	 */
	protected FIELD_TYPE determineFieldType(AttributeInfo attrInfo) {
		FIELD_TYPE viewType = FIELD_TYPE.TEXT;
		if (attrInfo.field == null) {
			return viewType;
		}
		int fld_type = attrInfo.field.getFieldType();
		// The checks run in order. A coded value domain wins for any field type, a range domain
		// counts only for field types 10 or 20, and type 50 maps to DATE. Anything else, including
		// a null field, stays TEXT.
		if (attrInfo.domain != null && attrInfo.domain instanceof CodedValueDomain) {
			// coded value
			viewType = FIELD_TYPE.CODED_VALUE_DOMAIN;
		} else if (attrInfo.domain != null && attrInfo.domain instanceof RangeDomain
				&& (fld_type == Field.esriFieldTypeInteger || fld_type == Field.esriFieldTypeSmallInteger)) {
			// range value
			viewType = FIELD_TYPE.RANGE_DOMAIN;
		} else if (fld_type == Field.esriFieldTypeDate) {
			// date
			viewType = FIELD_TYPE.DATE;
		}
		return viewType;
	}

	/**
	 * Retrieve all attribute information for the field at given position.
	 */
	protected AttributeInfo getAttributeInfo(int position) {
		AttributeInfo ai = new AttributeInfo();
		PopupInfo poInfo = mPopup.popupInfo;
		String fldname = getAttributeName(position);
		// Field and domain are filled only for ArcGISPopupInfo, and the domain only when a field
		// info exists. Other popup infos leave both null.
		if (poInfo != null) {
			ai.fieldInfo = poInfo.getFieldInfo(fldname);
			if (poInfo instanceof ArcGISPopupInfo) {
				ai.field = ((ArcGISPopupInfo) poInfo).getField(fldname);
				ai.domain = ai.fieldInfo == null ? null : mValueFormat.getDomain(mFeatureType, ai.fieldInfo, ai.field);
			}
		}
		// Reads the edited copy, not the feature, so a row shows the user's current value.
		ai.value = getAttributeValue(fldname);
		return ai;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.unregisterObserver(observer);
	}

	/**
	 * Calls {@link DataSetObserver#onChanged} method on all the registered
	 * observers.
	 */
	public void notifyDataSetChanged() {
		observers.notifyChanged();
	}

	/**
	 * Calls {@link DataSetObserver#onInvalidated()} method on all the
	 * registered observers.
	 */
	public void notifyDataSetInvalidated() {
		observers.notifyInvalidated();
	}

	/**
	 * mValueFormat must exist before any domain lookup, and reset fills the names and values that
	 * getCount and getItem read.
	 */
	ArcGISAttributesAdapter(Context context, Popup popup) {
		mContext = context;
		mPopup = popup;
		mValueFormat = new ArcGISValueFormat(popup);
		reset();
	}

	/**
	 * The 48 dp padding is converted for the display density on every call.
	 */
	int getPaddingInPixels() {
		return PopupUtil.convertDpInPixels(mContext, paddingDp);
	}

	public abstract void refresh();

	/**
	 * Reinitialize the adapter from its popup.
	 */
	public void reset() {
		// Field infos come first so rows follow their order; the feature's own attribute keys are
		// used only when no earlier call has set a name list. An empty or null field info map
		// leaves any earlier list in place.
		PopupInfo popupInfo = mPopup.popupInfo;
		if (popupInfo != null) {
			// Requires the popup info to return a LinkedHashMap; any other map type throws
			// ClassCastException here.
			LinkedHashMap<String, PopupFieldInfo> fieldInfos = (LinkedHashMap<String, PopupFieldInfo>) popupInfo.getFieldInfos();
			if (fieldInfos != null && !fieldInfos.isEmpty()) {
				attributeNames = new ArrayList<String>(fieldInfos.keySet());
			}
		}
		if (mPopup.feature != null && mPopup.feature.getAttributes() != null) {
			if (attributeNames == null)
				attributeNames = new ArrayList<String>(mPopup.feature
						.getAttributes().keySet());
			// base info on field infos
			if (attributeNames != null) {
				// Values are copied into a separate map so edits land in mAttributes while the
				// feature keeps the originals that the edit checks compare against.
				mAttributes = new LinkedHashMap<String, Object>(
						attributeNames.size());
				for (String name : attributeNames) {
					mAttributes.put(name, mPopup.feature.getAttributeValue(name));
				}
			} else {
				mAttributes = new LinkedHashMap<String, Object>(0);
			}
		}

		// This runs after mAttributes is filled, because getAttributeValue reads that map. A
		// missing type id value becomes the string "null" through String.valueOf.
		if (mPopup.popupInfo != null
				&& (mPopup.popupInfo instanceof ArcGISPopupInfo)) {
			ArcGISPopupInfo poInfo = (ArcGISPopupInfo) mPopup.popupInfo;
			String typeidfield = poInfo.getTypeIdField();
			if (typeidfield != null && !typeidfield.isEmpty()) {
				// get feature type information
				mFeatureType = poInfo.getType(String
						.valueOf(getAttributeValue(typeidfield)));
			}
		}
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public boolean isEmpty() {
		return getCount() == 0;
	}

	public int getCount() {
		return attributeNames == null ? 0 : attributeNames.size();
	}

	public String getAttributeName(int position) {
		// Returns null past the end. Negative positions reach ArrayList.get and throw.
		return position >= getCount() ? null : attributeNames.get(position);
	}

	public Object getAttributeValue(String fieldName) {
		return mAttributes == null ? null : mAttributes.get(fieldName);
	}

	@Override
	public Object getItem(int position) {
		return getAttributeValue(getAttributeName(position));
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id.
		return position;
	}

	/**
	 * Custom TextView widget to be used for displaying field names.
	 * 
	 */
	public static class FieldLabelView extends TextView implements
			IPopupStylable {

		public FieldLabelView(Context context, String name,
				ArcGISPopupStyle style) {
			super(context);

			// Padding is 0 left, 15 dp top, 10 dp right and 5 dp bottom.
			setPadding(0,
					PopupUtil.convertDpInPixels(context, 15),
					PopupUtil.convertDpInPixels(context, 10),
					PopupUtil.convertDpInPixels(context, 5));
			applyStyle(style, STYLE_ELEMENT.FIELD_LABEL);
			setText(name);
			// Registration comes after the first applyStyle, so later style changes are applied to
			// this label again.
			style.registerStylable(this);
		}

		@Override
		public Set<STYLE_ELEMENT> getRegisteredStyle() {
			return java.util.EnumSet.of(STYLE_ELEMENT.FIELD_LABEL);
		}

		@Override
		public void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT element) {
			setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					style.getFieldLabelFontSize());
			setTypeface(style.getFieldLabelFontType(),
					style.getFieldLabelFontStyle());
			setTextColor(style.getFieldLabelColor());
		}
	}

	/**
	 * Custom View widget to be used for displaying field separator.
	 * 
	 */
	public static class SeparatorView extends View implements IPopupStylable {

		public SeparatorView(Context context, ArcGISPopupStyle style) {
			super(context);
			applyStyle(style, STYLE_ELEMENT.SEPARATOR);
			style.registerStylable(this);
		}

		@Override
		public Set<STYLE_ELEMENT> getRegisteredStyle() {
			return java.util.EnumSet.of(STYLE_ELEMENT.SEPARATOR);
		}

		@Override
		public void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT element) {
			setVisibility((style.isShowFieldSeparator()) ? VISIBLE : GONE);
			if (style.getCustomFieldSeparator() != null) {
				// remove old view from registration
				style.unregisterStylable(this);
				ViewGroup parent = (ViewGroup) getParent();
				// Without a parent there is nothing to swap, so the view stays as it is but no
				// longer receives style updates.
				if (parent != null) {
					// replace current view with sub view
					int ind = parent.indexOfChild(this);
					parent.removeView(this);
					// inject custom view in place of this view
					parent.addView(style.getCustomFieldSeparator(), ind);
					// repaint parent area
					parent.postInvalidate();
				}
			} else {
				setBackgroundColor(style.getFieldSeparatorColor());
				// The separator width from the style is used as the view's height, giving a
				// full-width line that many pixels thick.
				setLayoutParams(new android.widget.LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						style.getFieldSeparatorWidth()));
			}
		}
	}

	/**
	 * Retrieve all the attributes which user has edited
	 * 
	 * @return a map of field name and updated value
	 */
	Map<String, Object> getEditedAttributes() {
		// only visible, editable fields whose value differs from the feature
		Map<String, Object> vals = new HashMap<String, Object>();
		PopupInfo info = mPopup.popupInfo;
		Set<String> keys = mAttributes.keySet();
		for (String key : keys) {
			PopupFieldInfo pfi = info.getFieldInfo(key);
			// Only visible, editable fields count. A null edited value is never reported, so
			// clearing a field does not register as an edit.
			if (pfi != null && pfi.isEditable() && pfi.isVisible()) {
				Object val1 = mAttributes.get(key);
				Object val2 = mPopup.feature.getAttributeValue(key);
				// equals is type-sensitive, so values that are equal in number but of different
				// boxed types count as edited.
				if (val1 != null && !val1.equals(val2)) {
					vals.put(key, val1);
				}
			}
		}

		return vals;
	}

	/**
	 * Whether an edited field exists.
	 * 
	 * @return true if there is at least 1 edited field
	 */
	boolean hasEditedAttributes() {
		boolean hasEdit = false;
		Map<String, Object> orgAttrs = mPopup.feature.getAttributes();
		PopupInfo info = mPopup.popupInfo;
		// Keys come from the feature's original attributes, so a field present only in the field
		// infos is never checked here.
		Set<String> keys = orgAttrs.keySet();
		for (String key : keys) {
			PopupFieldInfo pinfo = info.getFieldInfo(key);
			if (pinfo != null && pinfo.isEditable() && pinfo.isVisible()) {
				Object val1 = mAttributes.get(key);
				Object val2 = orgAttrs.get(key);
				if (val1 != null && !val1.equals(val2)) {
					hasEdit = true;
					break;
				}
			}
		}

		return hasEdit;
	}
}
