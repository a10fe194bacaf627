package com.esri.android.map.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.RangeDomain;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Editable attribute list for a popup. It counts non-nullable fields that are still empty and
 * reports validity through that count.
 */
public class ArcGISEditAttributesAdapter extends ArcGISAttributesAdapter implements PopupValid {

	public int mDateTimeViewId;

	/**
	 * Number of required views that still lack a value; 0 means the popup is valid.
	 */
	AtomicInteger pendingRequiredCount = new AtomicInteger(0);

	/**
	 * Retrieves attributes from the popup.
	 *
	 * @return popup edit attributes
	 */
	public Map<String, Object> getAttributes() {

		// This is a shallow copy in insertion order. Changing the map does not change the
		// adapter's attributes, but the values themselves are shared.
		return new LinkedHashMap<String, Object>(mAttributes);

	}

	/**
	 * Creates a new instance of the ArcGISEditAttributesAdapter.
	 *
	 * @param context is the context of the view.
	 * @param popup   is the popup associated with this adapter.
	 */
	public ArcGISEditAttributesAdapter(Context context, Popup popup) {
		super(context, popup);
	}

	@Override
	protected ViewGroup createDefaultLayout(FIELD_TYPE type) {
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);

		FieldLabelView fieldMapNameTextView = new ArcGISAttributesAdapter.FieldLabelView(mContext, "", mPopup.getLayout().getStyle());
		// A necessary hack for defining a label before this.getView() is invoked, otherwise it is difficult to get a
		// TextView element which label belongs to.
		fieldMapNameTextView.setId(FIELD_LABEL_ID);
		layout.addView(fieldMapNameTextView);

		// separator view
		View separator;
		if (mPopup.getLayout().getStyle().getCustomFieldSeparator() != null) {
			separator = mPopup.getLayout().getStyle().getCustomFieldSeparator();
		} else {
			separator = new ArcGISAttributesAdapter.SeparatorView(mContext, mPopup.getLayout().getStyle());
		}
		layout.addView(separator);

		View valueView;

		// Coded and range domains are edited with a spinner, dates with a button, and everything
		// else with a text field.
		switch (type) {
			case CODED_VALUE_DOMAIN:
			case RANGE_DOMAIN:
				valueView = new ValidatedSpinner(this.mContext);
				break;
			case DATE:
				valueView = new ValidatedDateButton(mContext);
				break;
			default:
				valueView = new DefaultAttributeValueEditText(mContext);
				break;
		}
		// The value view needs an id different from the label's, because getView finds both by id.
		valueView.setId(FIELD_VALUE_ID);
		layout.addView(valueView);

		return layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final AttributeInfo attrInfo = this.getAttributeInfo(position);
		// This is the sign that the field is invisible
		if ((attrInfo.field != null && !attrInfo.field.isEditable()) || (attrInfo.fieldInfo != null && !attrInfo.fieldInfo.isVisible()) || (attrInfo.fieldInfo != null && !attrInfo.fieldInfo.isEditable())) {
			// Fields that are not editable, or are hidden by their field info, get no row view.
			return null;
		}

		final FIELD_TYPE ftype = this.determineFieldType(attrInfo);
		// Get resource for a specific field type
		final LayoutResource layoutResource = getLayoutResource(ftype);
		// An empty layout must be created from the resource
		ViewGroup layout = layoutResource.createLayout();

		// user may use aliases to well known field names.
		TextView fieldMapNameTextView = (TextView) layout.findViewById(layoutResource.mLabelViewId);
		// fieldInfo is used to obtain an alias for a field
		fieldMapNameTextView.setText(attrInfo.fieldInfo == null ? attrInfo.field.getName() : attrInfo.fieldInfo.getLabel().toUpperCase(Locale.getDefault()));

		// value
		switch (ftype) {
			// The braces limit this spinner variable to this case, because RANGE_DOMAIN declares
			// its own spinner in the same switch.
			case CODED_VALUE_DOMAIN:
				 {
					// field has a coded value domain
					Spinner spinner = (Spinner) layout.findViewById(layoutResource.mValueViewId);
					// Boolean.TRUE marks a non-nullable field. Only views tagged this way can
					// enter the required state.
					spinner.setTag( attrInfo.field.isNullable() ? Boolean.FALSE : Boolean.TRUE);
					// configure & customize editing of this coded value
					this.configureSpinner(spinner, attrInfo.field.getName());
					Map< String, String > cvs =
							((CodedValueDomain) attrInfo.domain).getCodedValues();
					CodedValueSpinnerAdapter cvsAdapter = new CodedValueSpinnerAdapter(cvs);
					spinner.setAdapter(cvsAdapter);
					// A null or unknown code gives getPosition's "not found" result, one past the
					// last code. The adapter's getView shows that position as empty text.
					spinner.setSelection(cvsAdapter.getPosition(attrInfo.value == null ? null : attrInfo.value.toString()));
					// mark the view as required only when there is no value
					if( attrInfo.value == null
							|| String.valueOf( attrInfo.value ).length() == 0 ) {
						// A field that already has a value starts out not required. Only an empty
						// non-nullable field adds to the pending count.
						this.setRequiredState(spinner, !attrInfo.field.isNullable());
					}
				}
				break;
			case RANGE_DOMAIN:
				// field has a range domain
				Spinner spinner = (Spinner) layout.findViewById(layoutResource.mValueViewId);
				spinner.setTag( attrInfo.field.isNullable() ? Boolean.FALSE : Boolean.TRUE );
				// configure & customize editing of this range value
				this.configureSpinner(spinner, attrInfo.field.getName());
				double min =
						attrInfo.domain == null ? Double.MIN_VALUE : ((RangeDomain) attrInfo.domain).getMinValue();
				double max =
						attrInfo.domain == null ? Double.MAX_VALUE : ((RangeDomain) attrInfo.domain).getMaxValue();
				spinner.setAdapter(new RangeSpinnerAdapter(min, max));
				if (attrInfo.value != null) {
					// The stored value becomes an offset from min. For example, with min 3 and a
					// value of 7.0, position 4 is selected, and the range adapter shows "7" there.
					spinner.setSelection(
							(int) (Double.parseDouble(attrInfo.value.toString()) - min));
				} else {
					this.setRequiredState( spinner, !attrInfo.field.isNullable() );
				}
				break;
			case DATE:
				// field has Date type
				Button dateButton = (Button) layout.findViewById(layoutResource.mValueViewId);
				dateButton.setTag( attrInfo.field.isNullable() ? Boolean.FALSE : Boolean.TRUE );
				// configure & customize editing of this field
				long minDate = Long.MIN_VALUE;
				long maxDate = Long.MAX_VALUE;
				// Only a RangeDomain limits the picker. Its bounds are cut down to long and passed
				// to the dialog as minimum and maximum dates. Otherwise the long extremes mean no
				// limit.
				if (attrInfo.domain != null) {
					if(attrInfo.domain instanceof RangeDomain ){
						minDate = (long)((RangeDomain)attrInfo.domain).getMinValue();
						maxDate = (long)((RangeDomain)attrInfo.domain).getMaxValue();
					}
				}
				System.currentTimeMillis();
				if (attrInfo.value != null) {
					try {
						// The value is read as a long. If it cannot be parsed, the button text is
						// not set and the "Enter a date" hint stays visible.
						final long date = Long.parseLong(attrInfo.value.toString());
						dateButton.setText(this.mValueFormat.formatValue(mFeatureType, date, mPopup.popupInfo.getFieldInfo(attrInfo.field.getName())));
					} catch (NumberFormatException e) {
						// ignore
					}
				} else {
					this.setRequiredState(dateButton, !attrInfo.field.isNullable());
				}
				// The listener keeps the bounds from the domain, and they are applied when the
				// dialog is first built.
				dateButton.setOnClickListener(new DateButtonOnClickListener(attrInfo, minDate, maxDate));
				break;
			default:
				// treat all other values as TEXT fields
				EditText value = (EditText) layout.findViewById(layoutResource.mValueViewId);
				// The tag must be set before configureEditText and setText. The watchers added
				// there already call setRequiredState during the first fill, and setRequiredState
				// ignores views whose tag is not Boolean.TRUE.
				value.setTag( attrInfo.field.isNullable() ? Boolean.FALSE : Boolean.TRUE );
				// configure & customize editing of this field
				this.configureEditText(value, attrInfo.field.getName(), attrInfo.field == null ? -1 : attrInfo.field.getLength(),
						attrInfo.field == null ? Field.esriFieldTypeString : attrInfo.field.getFieldType(), attrInfo.domain);
				final String fieldValue = attrInfo.value == null ? null : String.valueOf(attrInfo.value);
				value.setText(fieldValue);
				// The tooltip is used as the hint unless it is null or empty; in that case the
				// field label is shown.
				value.setHint( attrInfo.fieldInfo == null ? attrInfo.field.getName()
						: attrInfo.fieldInfo.getTooltip() != null
						&& ! attrInfo.fieldInfo.getTooltip().equals( "" )
						? attrInfo.fieldInfo.getTooltip()
						: attrInfo.fieldInfo.getLabel() );
				// Existing non-empty values start out not required.
				if( fieldValue == null
						|| fieldValue.length() == 0 ) {
					this.setRequiredState(value, !attrInfo.field.isNullable());
				}
				break;
		}

		return layout;
	}

	/**
	 * Notifies popup on a critical change.
	 *
	 * @param target - target component
	 * @param required - needs or not need to be notified
	 */
	protected void setRequiredState(View target, boolean required ) {

		// CHECK if target is a required component
		if( target instanceof Required
				&& Boolean.TRUE.equals(target.getTag())) {
			// WARN reduce unnecessary counters manipulation
			if( ( (Required) target ).getRequiredState() != required ) {
				( (Required) target ).setRequiredState( required );
			}
		}
	}

	/**
	 * Sets the field alias as the spinner prompt and listens for selections.
	 *
	 * @param spinner should be a pre-created, not null Spinner object
	 * @param fieldName chosen field name
	 */
	private void configureSpinner(final Spinner spinner,
								  final String fieldName) {
		final ArcGISPopupInfo arcGisPopupInfo;
		if (!( this.mPopup.popupInfo instanceof ArcGISPopupInfo)) {
			// A popup info that is not an ArcGISPopupInfo is wrapped so that field lookups and the
			// type-id field are available.
			arcGisPopupInfo = new ArcGISPopupInfo(this.mPopup.popupInfo);
		} else {
			arcGisPopupInfo = (ArcGISPopupInfo) this.mPopup.popupInfo;
		}
		final Field field = arcGisPopupInfo == null? null
				: arcGisPopupInfo.getField(fieldName);
		// The prompt shows the field alias if the field is known, and the raw field name
		// otherwise.
		spinner.setPrompt(field != null ? field.getAlias() : fieldName);

		// set listener to provide feedback for an attribute editing
		spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

			/** Last item been selected */
			int selectedPosition = spinner.getSelectedItemPosition();

			/**
			 * The first selection comes from the initial setSelection call and is only recorded.
			 */
			private boolean firstSelection = true;

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
									   final int position, long id) {

				// The first call comes from the spinner's initial selection, not from the user. It
				// is only recorded, so it neither changes attributes nor reports a modification.
				if (this.firstSelection) {

					this.selectedPosition = position;
					// reset flag
					this.firstSelection = false;
				} else {
					// If there is no change do nothing.
					if (this.selectedPosition == position) {

						// Restoring the old position after a cancelled type change re-enters this
						// listener with the recorded position and ends here. This keeps the dialog
						// from opening again.
						return;
					}

					// CHECK if this is a change of feature type and handle it by switch
					// edit template
					if( arcGisPopupInfo != null
							&& fieldName.equals( arcGisPopupInfo.getTypeIdField() ) ) {

						// Changing the type-id field can overwrite other attributes from a
						// template, so the change is applied only after the user confirms.
						// Otherwise the spinner goes back to the previous selection.
						DialogInterface.OnClickListener changeFeatureTypeListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {

								switch (which) {

									case DialogInterface.BUTTON_NEGATIVE:

										// Restore previous position
										if (selectedPosition == -1) {
											selectedPosition = 0;
										}
										// A recorded position of -1 means nothing was selected
										// before, so the spinner falls back to the first item.
										spinner.setSelection(selectedPosition);
										break;
									case DialogInterface.BUTTON_POSITIVE:

										// dismiss warning button
										setRequiredState(spinner, false);
										// the selection is about to change, so don't intercept further selections in this handler
										selectedPosition = position;
										// For coded values, the stored attribute is the code, not
										// the text shown in the spinner.
										mAttributes.put(fieldName, spinner.getAdapter().getItem(position));
										// change attribute values according to new selection
										CodedValueSpinnerAdapter adapter = (CodedValueSpinnerAdapter) spinner.getAdapter();
										String selectedType = adapter.getItem(position);
										FeatureType currFeatureType = arcGisPopupInfo.getType(selectedType);
										if (currFeatureType != null) {
											// switch to current feature type
											mFeatureType = currFeatureType;

											for (FeatureTemplate template : currFeatureType.getTemplates()) {

												// Only templates whose name matches the type name
												// (ignoring case) are applied. If several match,
												// each is applied in turn, so later templates
												// overwrite earlier ones.
												if (template.getName().equalsIgnoreCase(currFeatureType.getName())) {

													Map<String, Object> attrsFromTemplate = template.getPrototype();

													for (String attrkey : attrsFromTemplate.keySet()) {

														Object attrvalue = attrsFromTemplate.get(attrkey);

														// Null prototype values are skipped, so fields the
														// template leaves null keep their current values.
														if (attrvalue != null) {

															mAttributes.put(attrkey, attrvalue);
														}
													}

													// update title view according to a new type
													View title = mPopup.getLayout().getTitleView();

													if (title instanceof ArcGISTitleView) {

														((ArcGISTitleView) title).mSymbol = arcGisPopupInfo.createSymbolFromTemplate(template);
														((ArcGISTitleView) title).refresh();
													}

													// refresh attribute view
													View attrsView = mPopup.getLayout().getAttributesView();

													if (attrsView instanceof PopupRefreshable) {

														((PopupRefreshable) attrsView).refresh();
													}
												}
											}
										}

										if (mPopup.getPopupListener() != null) {
											mPopup.getPopupListener().onPopupModified();
										}
										break;
									default:
										return;
								}
							}
						};

						final AlertDialog changeTypeDialog = new AlertDialog.Builder(mContext).setTitle(Popup.getPopupString("ags_changing_feature_type", "Changing Feature Type", mContext)).setMessage(Popup.getPopupString("ags_apply_feature_type_change", "You are changing the feature type, which may potentially overwrite some field values. Are you sure you want to do this?", mContext)).setPositiveButton(Popup.getPopupString("ags_yes", "Yes", mContext), changeFeatureTypeListener).setNegativeButton(Popup.getPopupString("ags_no", "No", mContext), changeFeatureTypeListener).show();

						// With outside touches disabled, the dialog closes only through a button
						// or the back key, and each of these either applies or restores the
						// selection.
						changeTypeDialog.setCanceledOnTouchOutside(false);
						changeTypeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

								@Override
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

									// Returning false leaves the back key to the dialog's default
									// handling, which closes it after the selection has been
									// restored.
									if( keyCode == KeyEvent.KEYCODE_BACK ) {
										// Restore previous position
										spinner.setSelection( selectedPosition == -1 ? 0 : selectedPosition );
									}

									// don't consume an event
									return false;
								}
							});
					} else {
						// dismiss warning button
						setRequiredState(spinner, false);
						// the selection is about to change, so don't intercept
						// further selections in this handler
						this.selectedPosition = position;

						// The stored value is the adapter item: the code for coded values, or the
						// number as a string for ranges, for example "7".
						mAttributes.put(fieldName,
								spinner.getAdapter().getItem(position));

						if (mPopup.getPopupListener() != null) {

							mPopup.getPopupListener().onPopupModified();
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// do nothing
			}

		});
	}

	/**
	 * Content-specific editor for range and coded value domains.
	 */
	private class ValidatedSpinner extends Spinner implements Required, ArcGISPopupStyle.IPopupStylable {

		/** Background drawable that shows the required state. */
		SpinnerBackgroundDrawable dull_background;

		/**
		 * Create a {@link Spinner} with the background
		 * {@link ValidatedSpinner#dull_background}
		 *
		 * @param context
		 */
		public ValidatedSpinner(final Context context) {
			super(context);
			setPadding(
					PopupUtil.convertDpInPixels(context, 1),
					PopupUtil.convertDpInPixels(context, 1),
					PopupUtil.convertDpInPixels(context, 40),
					PopupUtil.convertDpInPixels(context, 1));
			setMinimumHeight(getPaddingInPixels());

			// set background drawable so that spinner indicate required state
			dull_background = new SpinnerBackgroundDrawable();
			// The required flag is stored in this drawable, so getRequiredState reads it from the
			// current background.
			setBackgroundDrawable(dull_background);

			// register this view as stylable
			ArcGISEditAttributesAdapter.this.mPopup.getLayout().getStyle().registerStylable( this );
		}

		@Override
		public boolean getRequiredState() {

			return this.dull_background.requiredState;
		}

		@Override
		public void setRequiredState( boolean required ) {

			this.dull_background.requiredState = required;

			// CHECK if this is transition to required state from not required
			if( required ) {
				// The increment and the listener call are grouped so that only the move from 0 to
				// 1 pending view reports the popup as not valid. Further required views only raise
				// the count.
				synchronized ( ArcGISEditAttributesAdapter.this.pendingRequiredCount ) {

					// increment required views counter.
					if( ArcGISEditAttributesAdapter.this.pendingRequiredCount.incrementAndGet() == 1 ) {
						// AND if this view set popup to not valid state by setting flag to true.
						if( ArcGISEditAttributesAdapter.this.mPopup.getPopupListener() != null ){

							ArcGISEditAttributesAdapter.this.mPopup.getPopupListener().onPopupValidityChanged( false );
						}
					}
				}
			} else {
				// CHECK if this is transition to not required state and there are pending required views
				synchronized ( ArcGISEditAttributesAdapter.this.pendingRequiredCount ) {

					// The check for get() > 0 keeps the counter from going negative when a view
					// that was never counted is cleared. Only the move from 1 to 0 reports the
					// popup as valid.
					if( ArcGISEditAttributesAdapter.this.pendingRequiredCount.get() > 0
							// decrement counter AND if there are no more pending views
							&& ArcGISEditAttributesAdapter.this.pendingRequiredCount.decrementAndGet() == 0 ){
						// notify the listener that popup content is valid
						if( ArcGISEditAttributesAdapter.this.mPopup.getPopupListener() != null ){

							ArcGISEditAttributesAdapter.this.mPopup.getPopupListener().onPopupValidityChanged( true );
						}
					}
				}
			}
		}

		@Override
		public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {

			return EnumSet.of( ArcGISPopupStyle.STYLE_ELEMENT.EDIT_FIELD );
		}

		@Override
		public void applyStyle( ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT element ) {

			// switch background
			boolean required = this.dull_background.requiredState;
			this.dull_background = new SpinnerBackgroundDrawable();
			this.dull_background.requiredState = required;
			this.setBackgroundDrawable( this.dull_background );
		}
	}

	/*
	 * An adapter for a spinner, which key-value pairs are stored in a LinkedHashMap.
	 * A key is an actual object (such as domain code), while a value is string representation of this object.
	 */
	protected class CodedValueSpinnerAdapter implements SpinnerAdapter {

		// Spinner options: pairs of [code; value].
		LinkedHashMap< String, String > codeValueMap;

		private String [] codes;

		/**
		 * Creates a new instance of the CodedValueSpinnerAdapter class
		 * @param keyValues coded values, keys are codes, values are string representations of codes
		 */
		public CodedValueSpinnerAdapter( final Map<String, String> keyValues){
			super();
			if ( keyValues == null ) {
				this.codeValueMap = new LinkedHashMap< String, String >( 0 );
			} else {
				this.setKeyValues(keyValues);
			}
		}

		/**
		 * @param codeValueMap the codeValueMap to set
		 */
		public void setKeyValues(final Map<String, String> codeValueMap) {
			if(this.codeValueMap == null){
				this.codeValueMap =
						new LinkedHashMap< String, String >(codeValueMap ==  null ? 0: codeValueMap.size());
			}else{
				this.codeValueMap.clear();
			}
			if(codeValueMap != null ){
				this.codeValueMap.putAll(codeValueMap);
			}
			// codes is rebuilt from the map keys in insertion order, so positions, getItem and
			// getPosition all use the same order.
			this.codes =  this.codeValueMap.keySet().toArray( new String[]{} );
		}

		/**
		 * Return a position for a particular code.
		 *
		 * @param code a coded value object
		 * @return  position of this code in a spinner menu
		 */
		public int getPosition(final String code) {
			// The index is the code's position in the map's key order. If the code is missing,
			// including a null code, the result is the count. For example, codes {A, B, C} and
			// code "Z" give 3.
			int index = -1;
			for (final String key : this.codeValueMap.keySet()) {
				index++;
				if (key.equals(code)) {
					return index;
				}
			}
			// in case if code was not detected
			return ++index;
		}

		/**
		 * Return a view for a selected item.
		 *
		 * Note: positions past the last code show an empty text.
		 */
		@Override
		public View getView(final int position, final View convertView,
							final ViewGroup parent) {
			final TextViewSpinner spinner;
			if (convertView == null
					|| !(convertView instanceof TextViewSpinner)) {

				spinner = new TextViewSpinner(
						ArcGISEditAttributesAdapter.this.mContext);
				final int padding = PopupUtil.convertDpInPixels(
						ArcGISEditAttributesAdapter.this.mContext, 10);
				spinner.setPadding(padding, padding, padding, padding);
			} else {

				spinner = (TextViewSpinner) convertView;
			}
			// Positions at or past the count show empty text. This is how a missing or null code
			// is displayed.
			if (position >= this.getCount()) {
				// show default null value
				spinner.setText(null);
			} else {
				spinner.setText(this.codeValueMap.get(this.getItem(position)));
			}
			return spinner;
		}

		/**
		 * Observers are not kept, so a later setKeyValues call does not notify a spinner that
		 * already uses this adapter.
		 */
		@Override
		public void registerDataSetObserver(final DataSetObserver observer) {
			// do nothing
		}

		@Override
		public void unregisterDataSetObserver(final DataSetObserver observer) {
			// do nothing
		}

		@Override
		public long getItemId(final int position) {
			return position >= this.getCount() ? -1 : position;
		}

		@Override
		public String getItem(final int position) {
			return position >= this.getCount() ? null
					: this.codes [ position ];
		}

		@Override
		public int getCount() {

			return this.codes.length;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Currently, only one layout is supported. All views in a spinner menu look the same.
		 */
		@Override
		public int getItemViewType(final int position) {
			return 0;
		}

		/**
		 * Currently, only one layout is supported. All views in a spinner menu look the same.
		 */
		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return this.getCount() == 0;
		}

		@Override
		public View getDropDownView(final int position, final View convertView,
									final ViewGroup parent) {
			final TextViewSpinner spinner;
			if (convertView == null
					|| !(convertView instanceof TextViewSpinner)) {
				spinner = new TextViewSpinner(
						ArcGISEditAttributesAdapter.this.mContext);
			} else {
				spinner = (TextViewSpinner) convertView;
			}
			spinner.setText(this.codeValueMap.get(this.getItem(position)));
			return spinner;
		}
	}

	/*
	 * An adapter for a spinner with range domain.
	 * Supports both custom set of range values or all integer numbers between min and max value.
	 * If min value is greater than max value, max value is set to min value.
	 */
	protected class RangeSpinnerAdapter extends BaseAdapter {

		// String values of range domain.
		private String[] values;
		// Min range value
		private int minValue;
		// Max range value
		private int maxValue;

		/*
		 * Creates a new instance of the RangeSpinnerAdapter class
		 * @param values the values to set
		 */
		public RangeSpinnerAdapter(final String[] values) {
			super();
			this.setValues(values);
		}

		/*
		 * Creates a new instance of the RangeSpinnerAdapter class
		 * @param minValue min value
		 * @param maxValue max value
		 */
		public RangeSpinnerAdapter(final double minValue, final double maxValue) {
			super();
			this.minValue = (int) minValue;
			this.maxValue = (int) maxValue;
			// If min is greater than max, the range shrinks to the single value min. For example,
			// min 5 and max 2 give one item, "5".
			if ( this.minValue > this.maxValue ){
				this.maxValue = this.minValue;
			}
		}

		/**
		 * @param values  the values to set
		 */
		@Deprecated
		public void setValues(final String[] values) {
			if (values != null) {
				this.values = new String[values.length];
				System.arraycopy(values, 0, this.values, 0, values.length);
			} else {
				this.values= new String[]{};
			}
		}

		@Override
		public View getView(final int position, final View convertView,
							final ViewGroup parent) {
			final TextViewSpinner spinner;
			if (convertView == null
					|| !(convertView instanceof TextViewSpinner)) {

				spinner = new TextViewSpinner(
						ArcGISEditAttributesAdapter.this.mContext);
			} else {

				spinner = (TextViewSpinner) convertView;
			}
			spinner.setText(this.getItem(position));
			return spinner;
		}

		@Override
		public long getItemId(final int position) {

			return position >= this.getCount() ? -1 : position;
		}

		@Override
		public String getItem(final int position) {
			if (this.values != null) {
				return position >= this.getCount() ? null : this.values[position];
			} else {
				// Without a values array, items are computed from the range. For example, min 3
				// and max 7 give a count of 5 and the items "3" through "7".
				return String.valueOf(this.minValue + position);
			}
		}

		@Override
		public int getCount() {
			return this.values != null ? this.values.length : this.maxValue - this.minValue + 1;
		}

	}

	/**
	 * A text view suitable for a spinner element.
	 */
	protected class TextViewSpinner extends TextView implements ArcGISPopupStyle.IPopupStylable {

		/**
		 * Create a customly styled spinner.
		 *
		 * @param context
		 */
		public TextViewSpinner(final Context context) {

			super(context);
			ArcGISPopupStyle style = ArcGISEditAttributesAdapter.this.mPopup.getLayout().getStyle();

			final int padding = PopupUtil.convertDpInPixels(
					ArcGISEditAttributesAdapter.this.mContext, 10);

			// set paddings
			this.setPadding(padding, 0, padding, 0);
			this.setHeight(getPaddingInPixels());
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setLayoutParams(new AbsListView.LayoutParams
					(AbsListView.LayoutParams.MATCH_PARENT, getPaddingInPixels()));
			// set styles
			this.applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE);
			this.applyStyle( style, ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND );
			// register stylable elements
			style.registerStylable( this );
		}

		@Override
		public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {

			return EnumSet.of( ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE, ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND );

		}

		@Override
		public void applyStyle( ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT element ) {

			switch ( element ) {
				case FIELD_VALUE:
					// apply style related to field values.
					this.setTextSize( TypedValue.COMPLEX_UNIT_DIP, style.getFieldValueFontSize() );
					this.setTypeface( style.getFieldValueFontType(), style.getFieldValueFontStyle() );
					this.setTextColor( style.getFieldValueColor() );
					break;

				case POPUP_BACKGROUND:

					this.setBackgroundColor( style.getPopupBackgroundColor() );

				default:
			}
		}


	}

	/**
	 * A drawable background with a notification triangle in a corner in case if target view value isn't valid.
	 * Applies a custom background for coded value/range domain views.
	 */
	protected class SpinnerBackgroundDrawable extends EditTextBackgroundDrawable {

		@Override
		public void draw(Canvas canvas) {

			ArcGISPopupStyle style = ArcGISEditAttributesAdapter.this.mPopup.getLayout().getStyle();
			Paint paint = new Paint();
			Rect bounds = this.getBounds();

			super.draw(canvas);

			// Draw warning symbol if value is invalid
			int nullWarningBorderThickness = 2;
			// The warning triangle is a third of the view's height, less the border. For example,
			// a height of 60 px gives sides of 60 / 3 - 2 = 18 px, drawn in the bottom-right
			// corner.
			int nullWarningTriangleLength = ((bounds.bottom - bounds.top) / 3) - nullWarningBorderThickness;

			Path invalidValueTriangle = new Path();
			paint.setStyle(Paint.Style.FILL);

			if (this.requiredState) {

				paint.setColor(Color.RED);
			} else {

				paint.setColor( style.getEditFieldColor() );
			}
			invalidValueTriangle.moveTo(bounds.right - nullWarningBorderThickness, bounds.bottom - nullWarningBorderThickness);
			invalidValueTriangle.lineTo(bounds.right - nullWarningBorderThickness, bounds.bottom - nullWarningTriangleLength);
			invalidValueTriangle.lineTo(bounds.right - nullWarningTriangleLength, bounds.bottom - nullWarningBorderThickness);
			invalidValueTriangle.close();
			canvas.drawPath(invalidValueTriangle, paint);
		}

	}

	/**
	 * Background for edit views. It stores the view's required flag and draws a red bottom border
	 * and an exclamation mark while that flag is set.
	 */
	protected class EditTextBackgroundDrawable extends ShapeDrawable {

		/** Stroke width constant. */
		public static final int STROKE_WIDTH = 2;

		/**
		 * Flag is set when underlying view has invalid value.
		 * This flag is manipulated to change background.
		 */
		boolean requiredState = false;

		/**
		 * Creates editable field drawable with default style instance.
		 */
		public EditTextBackgroundDrawable() {

			super( new RectShape() );

		}

		@Override
		public void draw(Canvas canvas) {
			ArcGISPopupStyle style = mPopup.getLayout().getStyle();
			final Paint paint = new Paint();

			// draw background with invalid sign if value cannot be null
			Rect bounds = this.getBounds();

			// set up drawing of a background rectangle
			RectF rect = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
			paint.setAntiAlias(true);
			paint.setColor(style.getPopupBackgroundColor());
			paint.setStyle(Paint.Style.FILL);

			// draw a background base
			canvas.drawRect(rect, paint);

			// The side ticks and the text size scale with the height. For example, a height of 48
			// px gives ticks of 6 px and a 12 px exclamation mark.
			int cornerRadius = (int) ((bounds.bottom - bounds.top) / 8.0);

			// set up drawing a border
			paint.setStrokeWidth(STROKE_WIDTH);
			paint.setAntiAlias(true);
			if (this.requiredState) {

				paint.setColor(Color.RED);
			} else {

				paint.setColor( style.getEditFieldColor() );
			}
			paint.setStyle(Paint.Style.STROKE);

			// draw a bottom thick border
			canvas.drawLine(bounds.left, bounds.bottom - cornerRadius, bounds.left, bounds.bottom, paint);
			canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, paint);
			canvas.drawLine(bounds.right, bounds.bottom, bounds.right, bounds.bottom - cornerRadius, paint);

			// check if this drawable is for edit field and indicates invalid required field
			if ( this.requiredState ) {

				// add exclamation mark
				Paint markPaint = new Paint();
				markPaint.setColor(Color.RED);
				markPaint.setAntiAlias(true);
				markPaint.setStyle(Paint.Style.STROKE);
				markPaint.setTextAlign(Paint.Align.LEFT);
				markPaint.setTextSize(cornerRadius * 2);
				markPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
				// The mark sits 20 px inside the right edge, with its baseline at the top of the
				// side ticks.
				canvas.drawText("!", bounds.right - 20, bounds.bottom - cornerRadius, markPaint);
			}

		}

	}

	/**
	 * Opens a date and time dialog for one date field and writes the picked time back as a long.
	 */
	protected class DateButtonOnClickListener implements View.OnClickListener{

		protected AttributeInfo mAttributeInfo;
		protected long mDate;
		protected long mMin;
		protected long mMax;
		public DateTimePickerDialog dateTimeDialog;

		public DateButtonOnClickListener(
				final AttributeInfo attrInfo,
				final long min,
				final long max) {
			mAttributeInfo = attrInfo;
			mMin = min;
			mMax = max;
		}

		@Deprecated
		public DateButtonOnClickListener(
				final AttributeInfo attrInfo,
				final long value,
				final long min,
				final long max) {
			mAttributeInfo = attrInfo;
			mDate = value;
			mMin = min;
			mMax = max;
		}

		@Override
		public void onClick(final View v) {
			// The dialog is built once for each listener and then reused. The minimum and maximum
			// dates are fixed at the first click.
			if( this.dateTimeDialog == null ) {
				this.dateTimeDialog = new DateTimePickerDialog(
						ArcGISEditAttributesAdapter.this.mContext, mAttributeInfo.fieldInfo.getLabel() );
				this.dateTimeDialog.setMinDate( mMin );
				this.dateTimeDialog.setMaxDate( mMax );
				// handle OK button clicks
				this.dateTimeDialog.setOkOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick( View dialogView ) {

						// update field and button state
						long newTime = DateButtonOnClickListener.this.dateTimeDialog.getTime();
						Long storedTime = (Long) ArcGISEditAttributesAdapter.this.getAttributeValue(
								DateButtonOnClickListener.this.mAttributeInfo.fieldInfo.getFieldName() );
						// When the field has no stored time, the current time is used for
						// comparison, so picking a different time always counts as a modification.
						long currentSetTime = storedTime == null? System.currentTimeMillis() : storedTime;
						ArcGISEditAttributesAdapter.this.mAttributes.put(
								DateButtonOnClickListener.this.mAttributeInfo.fieldInfo.getFieldName(), newTime );
						ArcGISEditAttributesAdapter.this.setRequiredState( v, false );
						( (TextView) v ).setText(
								ArcGISEditAttributesAdapter.this.mValueFormat.formatValue(
										ArcGISEditAttributesAdapter.this.mFeatureType, newTime, ArcGISEditAttributesAdapter.this.mPopup.popupInfo.getFieldInfo(
												DateButtonOnClickListener.this.mAttributeInfo.fieldInfo.getFieldName() ) ) );
						/* New date selection should not modify popup content
						 * if the date hasn't actually changed. */
						if( ArcGISEditAttributesAdapter.this.mPopup.getPopupListener() != null
								&& newTime != currentSetTime ) {

							ArcGISEditAttributesAdapter.this.mPopup.getPopupListener().onPopupModified();
						}

						DateButtonOnClickListener.this.dateTimeDialog.dismiss();
					}
				} );
				// cancel date and time modification
				this.dateTimeDialog.setCancelOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick( View v ) {

						DateButtonOnClickListener.this.dateTimeDialog.dismiss();

					}
				} );
			}
			// The pickers only exist once onCreate has run, and Dialog.show() runs it on the first
			// show. So setTime must come after show(), or datePicker and timePicker are still null
			// on the first click.
			this.dateTimeDialog.show();
			Long storedTime = (Long) ArcGISEditAttributesAdapter.this.getAttributeValue(
					this.mAttributeInfo.fieldInfo.getFieldName() );
			// Each time the dialog opens, it shows the stored time, or the current time if there
			// is none, so changes left from a cancelled pick are replaced.
			this.dateTimeDialog.setTime( storedTime == null? System.currentTimeMillis() : storedTime );
		}
	}

	/**
	 * Button for editing a date value, which can show a required state.
	 */
	private class ValidatedDateButton
	extends Button implements Required, ArcGISPopupStyle.IPopupStylable {

		/**
		 * Current state of this button to set popup required state when
		 * the date is not set.
		 */
		private boolean requiredState;

		/**
		 * Set style and gravity to this button.
		 *
		 * @param context
		 */
		public ValidatedDateButton(final Context context) {

			super(context);

			ArcGISPopupStyle style = ArcGISEditAttributesAdapter.this.mPopup.getLayout().getStyle();
			// apply style to text view
			this.setGravity(Gravity.LEFT);
			this.setPadding(
					PopupUtil.convertDpInPixels(
							ArcGISEditAttributesAdapter.this.mContext, 10), 0, 0, 0);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setHint(Popup.getPopupString("ags_enter_a_date", "Enter a date", getContext()));
			// apply style to this view
			this.applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE);
			this.applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND);
			// register date editing view
			style.registerStylable( this );
		}

		@Override
		public void setRequiredState( boolean required ) {

			this.requiredState = required;

			// CHECK if this is transition to required state from not required
			if( this.requiredState ) {
				synchronized ( ArcGISEditAttributesAdapter.this.pendingRequiredCount ) {

					// increment required views counter.
					if( ArcGISEditAttributesAdapter.this.pendingRequiredCount.incrementAndGet() == 1 ) {
						// AND if this view set popup to not valid state by setting flag to true.
						if( ArcGISEditAttributesAdapter.this.mPopup.getPopupListener() != null ){

							ArcGISEditAttributesAdapter.this.mPopup.getPopupListener().onPopupValidityChanged( false );
						}
					}
				}
			} else {
				// CHECK if this is transition to not required state and there are pending required views
				synchronized ( ArcGISEditAttributesAdapter.this.pendingRequiredCount ) {

					if( ArcGISEditAttributesAdapter.this.pendingRequiredCount.get() > 0
							// decrement counter AND if there are no more pending views
							&& ArcGISEditAttributesAdapter.this.pendingRequiredCount.decrementAndGet() == 0 ){
						// notify the listener that popup content is valid
						if( ArcGISEditAttributesAdapter.this.mPopup.getPopupListener() != null ){

							ArcGISEditAttributesAdapter.this.mPopup.getPopupListener().onPopupValidityChanged( true );
						}
					}
				}
			}
		}

		@Override
		public boolean getRequiredState() {

			return this.requiredState;
		}

		@Override
		public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {

			return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE, ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND );
		}

		@Override
		public void applyStyle(final ArcGISPopupStyle style,
							   final ArcGISPopupStyle.STYLE_ELEMENT changedElement) {

			switch ( changedElement ) {
				case FIELD_VALUE:
					// apply style related to field values.
					this.setTextSize( TypedValue.COMPLEX_UNIT_DIP, style.getFieldValueFontSize() );
					this.setTypeface( style.getFieldValueFontType(), style.getFieldValueFontStyle() );
					this.setTextColor( style.getFieldValueColor() );
					break;

				case POPUP_BACKGROUND:

					// tint the button background with the popup background color
					this.getBackground().setColorFilter(style.getPopupBackgroundColor(), PorterDuff.Mode.SRC);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Allows to select a date by specifying day, month and year, also allows time selection.
	 */
	private class DateTimePickerLayout extends LinearLayout {

		public DatePicker datePicker;
		public TimePicker timePicker;

		public DateTimePickerLayout(final Context context) {
			super(context);
			this.setOrientation(LinearLayout.VERTICAL);

			this.datePicker = new DatePicker(this.getContext());
			this.timePicker = new TimePicker(this.getContext());

			this.addView(
					this.datePicker,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			this.addView(
					this.timePicker,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

	}

	/**
	 * Dialog for picking a date and a time, with OK and Cancel buttons.
	 * The date picker keeps the date within the minimum and maximum dates.
	 */
	public class DateTimePickerDialog extends Dialog implements DatePicker.OnDateChangedListener {

		/**
		 * Long.MIN_VALUE and Long.MAX_VALUE mean no bound; onDateChanged checks only bounds that
		 * differ from them.
		 */
		private long minDate = Long.MIN_VALUE;
		private long maxDate = Long.MAX_VALUE;

		// automatically update when a date is changed
		private DatePicker datePicker;
		private TimePicker timePicker;
		private Calendar calendar;

		// edit the date and time
		private View contentView;
		private Button okButton;
		private Button cancelButton;
		private View.OnClickListener okListener;
		private View.OnClickListener cancelListener;

		public DateTimePickerDialog(Context context, String title) {

			super( context );
			super.setTitle( title );
		}

		@Override
		protected void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			final ScrollView sv = new ScrollView(getContext());
			final LinearLayout ll = new LinearLayout(getContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			if (mDatePickerResourceId > 0) {

				// Inflating a custom picker layout requires mContext to be an Activity.
				contentView = ((Activity) ArcGISEditAttributesAdapter.this.mContext).getLayoutInflater().inflate(mDatePickerResourceId, null);

				if (contentView instanceof ViewGroup) {

					// Only direct children are searched, so pickers nested deeper in the custom
					// layout are not found.
					for (int i = 0; i < ((ViewGroup) contentView).getChildCount(); i++) {

						View childView = ((ViewGroup) contentView).getChildAt(i);
						if (childView instanceof DatePicker) {

							datePicker = (DatePicker) childView;
						} else if (childView instanceof TimePicker) {

							timePicker = (TimePicker) childView;
						}
					}
				}
			} else {

				contentView = new DateTimePickerLayout(getContext());
				datePicker = ((DateTimePickerLayout) contentView).datePicker;
				timePicker = ((DateTimePickerLayout) contentView).timePicker;
			}

			ll.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout hzll = new LinearLayout(getContext());
			hzll.setOrientation(LinearLayout.HORIZONTAL);
			okButton = new Button(getContext());
			okButton.setText(android.R.string.ok);
			// The OK and Cancel listeners are read only here, when the dialog is first built. They
			// must be set before the first show(); setting them later leaves the buttons with the
			// old listener.
			okButton.setOnClickListener(this.okListener);
			cancelButton = new Button(getContext());
			cancelButton.setText(android.R.string.cancel);
			cancelButton.setOnClickListener(this.cancelListener);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
					(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			// The two buttons share these parameters with weight 1, so they split the row width
			// equally.
			lp.weight = 1;
			hzll.addView(okButton, lp);
			hzll.addView(cancelButton, lp);

			ll.addView(hzll, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			sv.addView(ll);

			setContentView(sv);
		}

		/**
		 * @param okOnClickListener the okListener to set
		 */
		public void setOkOnClickListener(View.OnClickListener okOnClickListener) {

			this.okListener = okOnClickListener;
		}

		/**
		 * @param cancelOnClickListener the cancelListener to set
		 */
		public void setCancelOnClickListener(View.OnClickListener cancelOnClickListener) {

			this.cancelListener = cancelOnClickListener;
		}

		public long getTime() {

			// The calendar keeps the date from setTime or onDateChanged. Only the hour and minute
			// come from the time picker; seconds and milliseconds stay as they were from the last
			// setTime.
			if (calendar == null) {
				calendar = Calendar.getInstance();
			}

			this.calendar.set(Calendar.HOUR_OF_DAY,
					this.timePicker.getCurrentHour().intValue());
			this.calendar.set(Calendar.MINUTE,
					this.timePicker.getCurrentMinute().intValue());

			return calendar.getTimeInMillis();

		}

		public void setTime(final long time) {

			if (calendar == null) {
				calendar = Calendar.getInstance();
			}
			this.calendar.setTimeInMillis(time);

			// Passing this as the listener lets onDateChanged enforce the minimum and maximum
			// dates while the user scrolls.
			this.datePicker.init(
					this.calendar.get(Calendar.YEAR),
					this.calendar.get(Calendar.MONTH),
					this.calendar.get(Calendar.DAY_OF_MONTH),
					this);

			this.timePicker.setCurrentHour(this.calendar.get(Calendar.HOUR_OF_DAY));
			this.timePicker.setCurrentMinute(this.calendar.get(Calendar.MINUTE));
		}

		/**
		 * @return the minDate
		 */
		long getMinDate() {

			return minDate;
		}

		/**
		 * @param minDate the minDate to set
		 */
		void setMinDate(long minDate) {

			this.minDate = minDate;
		}

		/**
		 * @return the maxDate
		 */
		long getMaxDate() {

			return maxDate;
		}

		/**
		 * @param maxDate the maxDate to set
		 */
		void setMaxDate(long maxDate) {

			this.maxDate = maxDate;
		}

		public void onDateChanged(DatePicker view, int year, int monthOfYear,
								  int dayOfMonth) {

			if (this.calendar == null) {
				this.calendar = Calendar.getInstance();
			}
			this.calendar.set(year, monthOfYear, dayOfMonth);

			// A date past the maximum is shown as a toast and the picker is set back to the
			// maximum day. Dates before the minimum are handled the same way in the next branch.
			if (this.maxDate < Long.MAX_VALUE && maxDate < this.calendar.getTimeInMillis()) {
				Calendar max_date = Calendar.getInstance();
				max_date.setTimeInMillis(this.maxDate);
				Toast.makeText(
						this.getContext(),
						Popup.getPopupString("ags_cannot_exceed_maximum_date", ArcGISEditAttributesAdapter.this.mContext)
						+ ": " + ArcGISValueFormat.dateFormat.format(max_date.getTime()),
						Toast.LENGTH_SHORT).show();

				this.calendar.set(max_date.get(Calendar.YEAR), max_date.get(Calendar.MONTH),
						max_date.get(Calendar.DAY_OF_MONTH));
				// prevent exceed the setup max date
				this.datePicker.init(
						max_date.get(Calendar.YEAR),
						max_date.get(Calendar.MONTH),
						max_date.get(Calendar.DAY_OF_MONTH),
						this);

			} else if (this.minDate > Long.MIN_VALUE && this.minDate > this.calendar.getTimeInMillis()) {
				Calendar min_date = Calendar.getInstance();
				min_date.setTimeInMillis(this.minDate);
				Toast.makeText(
						this.getContext(),
						Popup.getPopupString("ags_cannot_exceed_minimum_date", ArcGISEditAttributesAdapter.this.mContext)
						+ ": " + ArcGISValueFormat.dateFormat.format(min_date.getTime()),
						Toast.LENGTH_SHORT).show();

				this.calendar.set(min_date.get(Calendar.YEAR), min_date.get(Calendar.MONTH),
						min_date.get(Calendar.DAY_OF_MONTH));
				// prevent exceed the setup min date
				this.datePicker.init(
						min_date.get(Calendar.YEAR),
						min_date.get(Calendar.MONTH),
						min_date.get(Calendar.DAY_OF_MONTH),
						this);
			}
		}
	}

	/**
	 * Sets text view behaviour (editability, focus) according to the field's type.
	 *
	 * @param value     editable value text view
	 * @param fieldName field's name
	 * @param length    max length
	 * @param ftype     field's type
	 */
	protected void setBehavior(EditText value, final String fieldName,
							   int length, int ftype) {
		configureEditText(value, fieldName, length, ftype, null);
	}

	/**
	 * Limits length, links web addresses, and attaches the watcher that matches the field type,
	 * which stores typed values into the attributes.
	 */
	private void configureEditText(final EditText value, final String fieldName, int length, int ftype, final Domain domain) {

		// length
		value.setSingleLine();
		// The length filter is added only for a positive length, so 0 or -1 means no limit.
		if (length > 0) {
			value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
		}
		// hyperlinks
		Linkify.addLinks(value, Linkify.WEB_URLS);

		// In case if field has numeric type it's important to allow only valid symbols and covert it to appropriate
		// type while recording its value.
		switch (ftype) {

			// integer field types
			case Field.esriFieldTypeInteger:
			case Field.esriFieldTypeSmallInteger:
				value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				// Type 10 and 20 fields accept only signed whole numbers from the keyboard. The
				// watcher also guards against values the keyboard filter lets through.
				value.addTextChangedListener(new NumericValueWatcher(value, fieldName, ftype));
				// a fix: view might not loose focus if getText returns null,
				// but the view must loose focus to get value out of it
				value.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {

						if (!hasFocus) {

							// Here we check the view again, as setText within text watcher for shorts will result null
							if (value.getText().length() == 1 && value.getText().charAt(0) == '-') {
								// Leaving only a minus sign is treated as no value: the text is
								// cleared and the attribute is set to null.
								value.setText("");
								mAttributes.put(fieldName, null);
							}

							// The required mark is cleared on focus loss only if the text contains
							// more than whitespace.
							if (value.getText() != null && value.getText().toString().trim().length() > 0) {

								ArcGISEditAttributesAdapter.this.setRequiredState( value, false );
							}
						}
					}
				});
				break;
			// floating point field types
			case Field.esriFieldTypeDouble:
			case Field.esriFieldTypeSingle:
				ValueWatcher valueWatcher = new NumericValueWatcher(value, fieldName, ftype);
				// The range domain is attached for both floating point types, but afterTextChanged
				// clamps only when the value type is 30.
				if (domain != null && domain instanceof RangeDomain) {
					((NumericValueWatcher) valueWatcher).rangeDomain = (RangeDomain) domain;
				}
				value.addTextChangedListener(valueWatcher);
				value.setInputType( InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL );
				break;
			default:
				value.addTextChangedListener(new TextValueWatcher(value, fieldName, ftype));
				break;
		}
	}

	/**
	 * Converts a user entered text into the corresponding value type and updates
	 * the given attributes.
	 */
	private abstract class ValueWatcher implements TextWatcher {

		int valueType;
		private String fieldName;
		private boolean firstChange = true;

		protected EditText editText;

		/**
		 * Associate the value watcher with field and type.
		 *
		 * @param editText target component
		 * @param fieldName name of associated field
		 * @param valueType type of value view
		 */
		public ValueWatcher(EditText editText, String fieldName, int valueType) {
			this.valueType = valueType;
			this.fieldName = fieldName;
			this.editText = editText;
		}

		/**
		 * Puts a text type value, converted to a number for numeric types, to underlying value map
		 *
		 * @param v value
		 */
		protected void putValue(String v) {
			Object parsedValue = null;
			switch (valueType) {
				case Field.esriFieldTypeInteger:
				case Field.esriFieldTypeSmallInteger:

					try {
						// Text that cannot be parsed for a numeric type is stored as null. For
						// example, "1.5" or "-" for type 10 store null, while "12" stores the
						// Integer 12.
						parsedValue = Integer.valueOf(v);
					} catch (NumberFormatException ignored) {
						// intentionally leaving value null;
					}
					break;

				case Field.esriFieldTypeDouble:
				case Field.esriFieldTypeSingle:

					try {
						parsedValue = Double.valueOf(v);
					} catch (NumberFormatException ignored) {
						// intentionally leaving value null;
					}
					break;
				default:
					parsedValue = v;
					break;
			}

			ArcGISEditAttributesAdapter.this.mAttributes.put( this.fieldName, parsedValue );
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			// A value of 0 for "after" means the change deletes characters without inserting any,
			// not that the field ends up empty. The view is marked required here, and
			// afterTextChanged clears the mark again if any text remains.
			if (after == 0) {
				// notify about invalid state if 0 characters will be there
				ArcGISEditAttributesAdapter.this.setRequiredState(this.editText, true);
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// The first text change is the programmatic fill from getView's setText, which happens
			// after this watcher is attached. That change is skipped so it does not report a
			// modification; every later change calls onPopupModified.
			if (ArcGISEditAttributesAdapter.this.mPopup.getPopupListener() != null && !firstChange) {

				ArcGISEditAttributesAdapter.this.mPopup.getPopupListener().onPopupModified();

			} else if (firstChange) {

				firstChange = false;
			}
		}

	}

	/**
	 * A value watcher for numeric view
	 */
	private class NumericValueWatcher extends ValueWatcher {

		/**
		 * When this is null, floating point input is not clamped.
		 */
		RangeDomain rangeDomain;

		/**
		 * Creates a new instance of the NumericValueWatcher class
		 *
		 * @param value     editable value text view
		 * @param fieldName field's name
		 * @param valueType field's type
		 */
		public NumericValueWatcher(EditText value, String fieldName, int valueType) {

			super(value, fieldName, valueType);
		}


		@Override
		public void afterTextChanged(Editable s) {
			// Type 20 values that do not fit in a short are replaced by the nearest short bound.
			// For example, "40000" becomes "32767" and "-40000" becomes "-32768". Replacing the
			// text calls this watcher again with the new value.
			if (valueType == Field.esriFieldTypeSmallInteger && s.length() > 0) {
				try {
					Integer integerValue = Integer.valueOf(s.toString());
					Short shortValue = integerValue.shortValue();
					if (integerValue - shortValue != 0) {
						if (s.toString().startsWith("-")) {

							// A lone "-" is left as it is so a negative number can still be typed.
							// On focus loss the focus listener clears it.
							if (s.length() > 1) {
								// minus was entered first
								editText.setText(Short.toString(Short.MIN_VALUE));
							}
						} else {
							editText.setText(Short.toString(Short.MAX_VALUE));
						}
					}
				} catch (NumberFormatException ignored) {
					if (s.toString().startsWith("-")) {

						if (s.length() > 1) {
							// minus was entered first
							editText.setText(Short.toString(Short.MIN_VALUE));
						}
					} else {
						editText.setText(Short.toString(Short.MAX_VALUE));
					}
				}
			} else if (valueType == Field.esriFieldTypeInteger && s.length() > 0) {
				try {
					Integer.valueOf(s.toString());
				} catch (NumberFormatException ignored) {
					if (s.toString().startsWith("-")) {

						if (s.length() > 1) {
							// minus was entered first
							editText.setText(Integer.toString(Integer.MIN_VALUE));
						}
					} else {
						editText.setText(Integer.toString(Integer.MAX_VALUE));
					}
				}
			} else if (valueType == Field.esriFieldTypeDouble && s.length() > 0 && this.rangeDomain != null) {
				try {
					Double floatValue = Double.valueOf(s.toString());
					// For type 30 with a range domain, values outside the domain are replaced by
					// the bound they crossed. For example, with a range of 0 to 100, "150" becomes
					// "100.0".
					if (floatValue < this.rangeDomain.getMinValue()) {
						editText.setText(Double.toString(this.rangeDomain.getMinValue()));
					} else if (floatValue > this.rangeDomain.getMaxValue()) {
						editText.setText(Double.toString(this.rangeDomain.getMaxValue()));
					}
				} catch (NumberFormatException ignored) {
					if (s.toString().startsWith("-")) {

						if (s.length() > 1) {
							// minus was entered first
							editText.setText(Double.toString(this.rangeDomain.getMinValue()));
						}
					} else {
						editText.setText(Double.toString(this.rangeDomain.getMaxValue()));
					}
				}
			}

			// After every numeric edit, the required mark follows whether the field has any text,
			// and then the parsed value is stored: the view's text, as a replaced value leaves s
			// holding the text it replaced.
			if (s.length() > 0) {
				// there are some characters
				ArcGISEditAttributesAdapter.this.setRequiredState(editText, false);
			} else {
				ArcGISEditAttributesAdapter.this.setRequiredState(editText, true);
			}
			super.putValue(editText.getText().toString());
		}
	}

	/**
	 * A value watcher for text view
	 */
	private class TextValueWatcher extends ValueWatcher {


		/**
		 * Creates a new instance of the TextValueWatcher class
		 *
		 * @param value     editable value text view
		 * @param fieldName field's name
		 * @param valueType field's type
		 */
		public TextValueWatcher(EditText value, String fieldName, int valueType) {

			super(value, fieldName, valueType);
		}


		@Override
		public void afterTextChanged(Editable s) {
			// Text fields store the raw string, so clearing one stores "" rather than null, and
			// the view is marked required again.
			super.putValue(s.toString());
			if (s.length() > 0) {
				// inform user about a modified value
				ArcGISEditAttributesAdapter.this.setRequiredState( editText, false );
			} else {
				// inform user that the value cannot be be empty or NULL
				ArcGISEditAttributesAdapter.this.setRequiredState( editText, true );
			}

		}
	}

	/**
	 * Custom EditText view which contains a correct value for an attribute according to the view's type.
	 * To create a custom attribute for a popup, one can use this view in a template.
	 */
	protected class DefaultAttributeValueEditText extends EditText
	implements Required, ArcGISPopupStyle.IPopupStylable{

		/**
		 * Modifiable background.
		 */
		EditTextBackgroundDrawable backgroundDrawable;

		/**
		 * Initialize this view and register it to receive event changes in style.
		 *
		 * @param context view's context
		 */
		public DefaultAttributeValueEditText(final Context context) {

			super(context);

			// apply a style to this view
			ArcGISPopupStyle style = ArcGISEditAttributesAdapter.this.mPopup.getLayout().getStyle();

			// background that shows the required state
			this.backgroundDrawable = new EditTextBackgroundDrawable();
			this.setBackgroundDrawable(this.backgroundDrawable);

			final int padding = PopupUtil.convertDpInPixels(
					ArcGISEditAttributesAdapter.this.mContext, 10);
			this.setPadding(padding, padding, padding, padding);
			// set text style
			this.applyStyle( style, ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE );

			style.registerStylable( this );
		}

		@Override
		public void setRequiredState( boolean required ) {

			this.backgroundDrawable.requiredState = required;

			// CHECK if this is transition to required state from not required
			if( required ) {
				synchronized ( ArcGISEditAttributesAdapter.this.pendingRequiredCount ) {

					// increment required views counter.
					if( ArcGISEditAttributesAdapter.this.pendingRequiredCount.incrementAndGet() == 1 ) {
						// AND if this view set popup to not valid state by setting flag to true.
						if( ArcGISEditAttributesAdapter.this.mPopup.getPopupListener() != null ){

							ArcGISEditAttributesAdapter.this.mPopup.getPopupListener().onPopupValidityChanged( false );
						}
					}
				}
			} else {
				// CHECK if this is transition to not required state and there are pending required views
				synchronized ( ArcGISEditAttributesAdapter.this.pendingRequiredCount ) {

					if( ArcGISEditAttributesAdapter.this.pendingRequiredCount.get() > 0
							// decrement counter AND if there are no more pending views
							&& ArcGISEditAttributesAdapter.this.pendingRequiredCount.decrementAndGet() == 0 ){
						// notify the listener that popup content is valid
						if( ArcGISEditAttributesAdapter.this.mPopup.getPopupListener() != null ){

							ArcGISEditAttributesAdapter.this.mPopup.getPopupListener().onPopupValidityChanged( true );
						}
					}
				}
			}
		}

		@Override
		public boolean getRequiredState() {

			return this.backgroundDrawable.requiredState;
		}

		@Override
		public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {

			return EnumSet.of( ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE, ArcGISPopupStyle.STYLE_ELEMENT.EDIT_FIELD );
		}

		@Override
		public void applyStyle( ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT element ) {

			switch ( element ) {
				case FIELD_VALUE:
					// apply style related to field values.
					this.setTextSize( TypedValue.COMPLEX_UNIT_DIP, style.getFieldValueFontSize() );
					this.setTypeface( style.getFieldValueFontType(), style.getFieldValueFontStyle() );
					this.setTextColor( style.getFieldValueColor() );
					break;

				case EDIT_FIELD:
					// recreate the background to pick up the edit field colors.
					boolean required = this.backgroundDrawable.requiredState;
					this.backgroundDrawable = new EditTextBackgroundDrawable();
					this.backgroundDrawable.requiredState = required;
					this.setBackgroundDrawable( this.backgroundDrawable );
					break;

				default:
			}
		}

	}

	// ------------------------------------- P O P U P   V A L I D   interface

	@Override
	public boolean isValid() {

		// The popup is valid exactly when no required view is still waiting for a value.
		return this.pendingRequiredCount.get() == 0;
	}

	@Override
	public void refresh() {

		// reset  required views counter as all views has been regenerated.
		this.pendingRequiredCount.set( 0 );
	}

	/**
	 * Implemented by value views that can block the popup from being valid until they have a
	 * value.
	 */
	public interface Required {

		boolean getRequiredState();

		/**
		 * Sets the required state of a view and updates the pending required views counter.
		 *
		 * @param required is true if the view still needs a value
		 */
		void setRequiredState( boolean required );
	}

}
