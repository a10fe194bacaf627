/*
 * Adapts geodatabase status polling to the generic polling helper: each poll fetches a fresh
 * status object from the status URL, reads its status, reports which statuses are final, and turns
 * an exception into an object with status EXCEPTION.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.geodatabase.GeodatabaseStatusTask;
import com.esri.core.io.UserCredentials;

final class GeodatabaseStatusPollHelper implements
		PollingHelper.StatusCallback<GeodatabaseStatusInfo, GeodatabaseStatusInfo.Status> {

	@Override
	public com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo getStatusObject(
			String url, UserCredentials userCreds) throws Exception {
		GeodatabaseStatusInfo statusObj = null;
		if (url != null) {
			GeodatabaseStatusTask statusTask = new GeodatabaseStatusTask(url, userCreds);
			statusObj = statusTask.fetchStatusInfo();
		} else {
			// With a null URL this constructor yields a FAILED status with an error, which
			// isComplete treats as final.
			statusObj = new GeodatabaseStatusInfo(url);
		}

		return statusObj;
	}

	@Override
	public com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo.Status getStatus(
			com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo obj) {
		return obj.getStatus();
	}

	@Override
	public boolean isComplete(com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo.Status taskStatus) {
		// EXCEPTION is not among these, so it does not count as complete here.
		return GeodatabaseStatusInfo.Status.COMPLETED.equals(taskStatus)
				|| GeodatabaseStatusInfo.Status.COMPLETED_WITH_ERRORS.equals(taskStatus)
				|| GeodatabaseStatusInfo.Status.FAILED.equals(taskStatus);
	}

	@Override
	public GeodatabaseStatusInfo determineFailedStatus(Exception ex) {
		return new GeodatabaseStatusInfo(ex);
	}

}
