package com.esri.core.internal.tasks.ags.identify;

import com.esri.core.internal.tasks.identify.IdentifyParams;

/**
 * The identify parameters under the names that the older identify task uses.
 */
public class IdentifyRequestParams extends IdentifyParams {

	private static final long serialVersionUID = 1L;

	public int getDpi() {
		return getDPI();
	}

	public void setDpi(int dpi) {
		setDPI(dpi);
	}

	public boolean isReturnGeometry() {
		return getReturnGeometry();
	}
}
