package com.esri.android.map.popup;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.table.FeatureTable;

/**
 * The popup info of a feature layer over a feature table; the table gives its features'
 * attachments.
 */
public class FeatureTablePopupInfo extends ArcGISPopupInfo {

	private final FeatureTable table;

	public FeatureTablePopupInfo(PopupInfo info, FeatureTable table) {
		super(info);
		this.table = table;
	}

	public FeatureTable getTable() {
		return table;
	}
}
