package com.esri.android.map.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The view that shows a popup: the root view of its layout, or else the layout's views one below
 * the other. Edit mode and refreshes reach each of the layout's views that takes them.
 */
public class PopupContainer extends LinearLayout {

	private final PopupLayout layout;

	public PopupContainer(Context context, PopupLayout layout) {
		super(context);
		this.layout = layout;
		setOrientation(VERTICAL);
		setBackgroundColor(layout.getStyle().getPopupBackgroundColor());
		View root = layout instanceof PopupLayoutInfo ? ((PopupLayoutInfo) layout).getLayout() : null;
		if (root != null) {
			add(root);
		} else {
			for (View view : layout.getViews())
				add(view);
		}
	}

	private void add(View view) {
		if (view == null)
			return;
		if (view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setEditMode(boolean editMode) {
		for (View view : layout.getViews()) {
			if (view instanceof PopupEditable)
				((PopupEditable) view).setEditMode(editMode);
		}
	}

	public void refresh() {
		for (View view : layout.getViews()) {
			if (view instanceof PopupRefreshable)
				((PopupRefreshable) view).refresh();
		}
	}
}
