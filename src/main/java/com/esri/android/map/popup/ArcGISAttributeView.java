/*
 * Vertical layout that rebuilds its child views from one of two adapters: a read-only one and an
 * edit one, with editMode choosing which. Both adapters share one DataSetObserver, so a data
 * change in either triggers a full rebuild. The read-only adapter shows the popup's description
 * when one is set and falls back to a plain field list otherwise. Edited values and validity
 * always come from the edit adapter.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.LinearLayout;

import com.esri.core.map.popup.PopupInfo;

import java.util.Map;

/**
 * Attribute view 
 *
 */
public class ArcGISAttributeView extends LinearLayout implements AttributeView, PopupEditable, PopupRefreshable,
PopupValid{
	
	private ArcGISAttributesAdapter readOnlyAdapter;
	private ArcGISAttributesAdapter editAdapter;
    Popup popup;
	/**
	 * Shared by both adapters, so a change in the adapter not on screen still rebuilds the view.
	 */
	private DataSetObserver adapterObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			refresh();
		}
	};
	private boolean editMode = false;
	
	public ArcGISAttributeView(Context context, final Popup popup) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = this
				.generateDefaultLayoutParams();
		lp.setMargins(0, 10, 0, 10);
		this.setLayoutParams(lp);
		this.popup = popup;
		PopupInfo popupInfo = this.popup.popupInfo;

		// A missing description or the literal text "null" (any case) selects the plain field
		// list.
		if ((popupInfo == null)
				|| ((popupInfo.getDescription() == null) || (popupInfo
						.getDescription().equalsIgnoreCase("null")))) {

			this.setReadOnlyAdapter(new ArcGISReadOnlyAttributesAdapter(context, popup));
		} else {
			try {
				this.setReadOnlyAdapter(new ArcGISDescriptionAdapter(context,
						popup));
			} catch (Exception e) {
				// A failing description adapter is printed, and the plain field list is used in
				// that case.
				e.printStackTrace();
				this.setReadOnlyAdapter(new ArcGISReadOnlyAttributesAdapter(context, popup));
			}
		}
		this.setEditAdapter(new ArcGISEditAttributesAdapter(context, popup));
		
	}
	
	public ArcGISAttributesAdapter getReadOnlyAdapter() {
		return readOnlyAdapter;
	}

	public void setReadOnlyAdapter(ArcGISAttributesAdapter readOnlyAdapter) {
		// Unregistering first stops a replaced adapter from still triggering refreshes.
		if (this.readOnlyAdapter!=null)
			this.readOnlyAdapter.unregisterDataSetObserver(adapterObserver);
		this.readOnlyAdapter = readOnlyAdapter;
		this.readOnlyAdapter.registerDataSetObserver(adapterObserver);
			
		// Rebuilds only if this adapter is the one currently displayed.
		if (!this.editMode)
			refresh();
		
	}
	
	public ArcGISAttributesAdapter getEditAdapter() {
		return editAdapter;
	}

	public void setEditAdapter(ArcGISAttributesAdapter editAdapter) {
		if (this.editAdapter!=null)
			this.editAdapter.unregisterDataSetObserver(adapterObserver);
		
		this.editAdapter = editAdapter;
		this.editAdapter.registerDataSetObserver(adapterObserver);
		
		if (this.editMode)
			refresh();
		
	}
	
	@Override
	public void refresh() {
		// Every refresh clears and recreates all rows, passing null as the convert view, so no
		// views are reused; rows the adapter returns as null are skipped.
		this.removeAllViews();
		ArcGISAttributesAdapter adapter = editMode?editAdapter:readOnlyAdapter;
			
		adapter.refresh();
		for (int i = 0; i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, this);
			if (v != null)
				this.addView(v);
		}
		
	}

	@Override
	public void setEditMode(boolean editMode) {
		// Setting the same mode again does nothing, avoiding a needless rebuild.
		if (this.editMode!=editMode) {
			this.editMode = editMode;
			refresh();
		}
	}

	@Override
	public Map<String, Object> getUpdatedAttributes() {
		return editAdapter!=null?editAdapter.getEditedAttributes():null;
	}

	@Override
	public boolean isAttributesUpdated() {
		return editAdapter!=null?editAdapter.hasEditedAttributes():false;
	}

	@Override
	public boolean isValid() {
		// Outside edit mode this is always true; in edit mode the edit adapter must implement
		// PopupValid for the cast to succeed.
		return editMode&&editAdapter!=null?((PopupValid)editAdapter).isValid():true;
	}
}
