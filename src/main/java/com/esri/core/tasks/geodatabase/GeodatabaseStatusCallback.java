package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.PollingHelper;

/**
 * Hears the status of a geodatabase job while it is polled, and the progress of the download of
 * its result.
 */
public interface GeodatabaseStatusCallback extends PollingHelper.PollingStatusCallback<GeodatabaseStatusInfo> {

	@Override
	void statusUpdated(GeodatabaseStatusInfo status);
}
