/*
 * Holds the colors, font sizes and separator settings that popup views read. Each setter stores
 * its value and calls changed with one element. changed then calls applyStyle on every registered
 * view whose registered set contains that element. Font types and styles are fixed per getter, and
 * the media caption and full-screen getters reuse the field value color and size.
 */
package com.esri.android.map.popup;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Colors, fonts and separators of the popup views. A view registers for the elements it shows,
 * and is styled again when one of them changes.
 */
public class ArcGISPopupStyle {

	/**
	 * Each value names a group of settings, and a setter notifies only the views registered for
	 * its group.
	 */
	public enum STYLE_ELEMENT {
		POPUP_BACKGROUND, FIELD_LABEL, FIELD_VALUE, SEPARATOR, EDIT_FIELD, MEDIA_VALUES
	}

	public interface IPopupStylable {
		/**
		 * The set is read again on every change, so a view can change what it listens to after
		 * registering.
		 */
		Set<STYLE_ELEMENT> getRegisteredStyle();

		void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT element);
	}

	// Views are held weakly: they register themselves and do not unregister when dropped.
	private final Set<IPopupStylable> stylables = Collections
			.newSetFromMap(new WeakHashMap<IPopupStylable, Boolean>());

	private int popupBackgroundColor = Color.WHITE;
	private int fieldLabelColor = Color.DKGRAY;
	/**
	 * Sizes that have no setter keep these initial values.
	 */
	private float fieldLabelFontSize = 14;
	private int fieldValueColor = Color.BLACK;
	private float fieldValueFontSize = 16;
	private boolean showFieldSeparator = true;
	private int fieldSeparatorColor = Color.LTGRAY;
	private int fieldSeparatorWidth = 2;
	private View customFieldSeparator;
	private int editFieldColor = Color.rgb(0x33, 0x99, 0xCC);
	private int mediaChartValuesColor = Color.DKGRAY;
	private float mediaChartValuesFontSize = 18;

	// Fill and outline color of the chart entry of each field, used in turn.
	private static final int[][] COLOR_RAMP = { { 0xFF3366CC, 0xFF1A3366 }, { 0xFFDC3912, 0xFF6E1C09 },
			{ 0xFFFF9900, 0xFF804C00 }, { 0xFF109618, 0xFF084B0C }, { 0xFF990099, 0xFF4C004C } };

	/**
	 * Registering a view twice keeps one entry. A view is not styled when it registers, only at
	 * the next change to an element it lists.
	 */
	public void registerStylable(IPopupStylable stylable) {
		stylables.add(stylable);
	}

	public void unregisterStylable(IPopupStylable stylable) {
		stylables.remove(stylable);
	}

	private void changed(STYLE_ELEMENT element) {
		// Loops over a copy, so an applyStyle that registers or unregisters views does not disturb
		// the loop.
		for (IPopupStylable stylable : stylables.toArray(new IPopupStylable[0])) {
			if (stylable.getRegisteredStyle().contains(element))
				stylable.applyStyle(this, element);
		}
	}

	public int getPopupBackgroundColor() {
		return popupBackgroundColor;
	}

	public void setPopupBackgroundColor(int color) {
		// Views are notified even when the new value equals the old one.
		popupBackgroundColor = color;
		changed(STYLE_ELEMENT.POPUP_BACKGROUND);
	}

	public int getFieldLabelColor() {
		return fieldLabelColor;
	}

	public void setFieldLabelColor(int color) {
		fieldLabelColor = color;
		changed(STYLE_ELEMENT.FIELD_LABEL);
	}

	public float getFieldLabelFontSize() {
		return fieldLabelFontSize;
	}

	public Typeface getFieldLabelFontType() {
		return Typeface.DEFAULT;
	}

	public int getFieldLabelFontStyle() {
		return Typeface.BOLD;
	}

	public int getFieldValueColor() {
		return fieldValueColor;
	}

	public void setFieldValueColor(int color) {
		// The media caption and full-screen getters also read this color, but only views
		// registered for FIELD_VALUE are told about the change.
		fieldValueColor = color;
		changed(STYLE_ELEMENT.FIELD_VALUE);
	}

	public float getFieldValueFontSize() {
		return fieldValueFontSize;
	}

	public Typeface getFieldValueFontType() {
		return Typeface.DEFAULT;
	}

	public int getFieldValueFontStyle() {
		return Typeface.NORMAL;
	}

	public boolean isShowFieldSeparator() {
		return showFieldSeparator;
	}

	public void setShowFieldSeparator(boolean show) {
		// Both separator setters fire SEPARATOR, so a view that reads either setting is restyled
		// on either change.
		showFieldSeparator = show;
		changed(STYLE_ELEMENT.SEPARATOR);
	}

	public int getFieldSeparatorColor() {
		return fieldSeparatorColor;
	}

	public int getFieldSeparatorWidth() {
		return fieldSeparatorWidth;
	}

	public View getCustomFieldSeparator() {
		return customFieldSeparator;
	}

	public void setCustomFieldSeparator(View separator) {
		customFieldSeparator = separator;
		changed(STYLE_ELEMENT.SEPARATOR);
	}

	public int getEditFieldColor() {
		return editFieldColor;
	}

	public void setEditFieldColor(int color) {
		editFieldColor = color;
		changed(STYLE_ELEMENT.EDIT_FIELD);
	}

	public int getMediaChartValuesColor() {
		return mediaChartValuesColor;
	}

	public void setMediaChartValuesColor(int color) {
		mediaChartValuesColor = color;
		changed(STYLE_ELEMENT.MEDIA_VALUES);
	}

	public float getMediaChartValuesFontSize() {
		return mediaChartValuesFontSize;
	}

	public Typeface getMediaChartValuesFontType() {
		return Typeface.DEFAULT;
	}

	public int getMediaChartValuesFontStyle() {
		return Typeface.NORMAL;
	}

	/**
	 * The fill and outline color of the chart entry at the given index.
	 */
	public int[] getColorRamp(int index) {
		// The index is taken modulo 5. For example, 7 % 5 = 2 gives the third pair. A negative
		// index gives a negative remainder and throws ArrayIndexOutOfBoundsException. The pair is
		// cloned, so a caller that edits the result leaves the shared table unchanged.
		return COLOR_RAMP[index % COLOR_RAMP.length].clone();
	}

	/**
	 * Derived from the field value settings, so it has no element of its own.
	 */
	public int getMediaCaptionColor() {
		return fieldValueColor;
	}

	public float getMediaCaptionFontSize() {
		return fieldValueFontSize;
	}

	public Typeface getMediaCaptionFontType() {
		return Typeface.DEFAULT;
	}

	public int getMediaCaptionFontStyle() {
		return Typeface.ITALIC;
	}

	public int getMediaFullScreenTitleColor() {
		return fieldValueColor;
	}

	public float getMediaFullScreenTitleFontSize() {
		// Fixed at 22, unlike the full-screen caption size, which follows fieldValueFontSize.
		return 22;
	}

	public Typeface getMediaFullScreenTitleFontType() {
		return Typeface.DEFAULT;
	}

	public int getMediaFullScreenTitleFontStyle() {
		return Typeface.BOLD;
	}

	public int getMediaFullScreenCaptionColor() {
		return fieldValueColor;
	}

	public float getMediaFullScreenCaptionFontSize() {
		return fieldValueFontSize;
	}

	public Typeface getMediaFullScreenCaptionFontType() {
		return Typeface.DEFAULT;
	}

	public int getMediaFullScreenCaptionFontStyle() {
		return Typeface.NORMAL;
	}
}
