package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerFile;

/**
 * Polls a geodatabase job until it ends and, when it completed, returns the file of its result
 * on the server.
 */
class PollAndFetchGeodatabaseTask extends ServiceTask<ServerFile> {

	private static final long serialVersionUID = 1L;

	private final PollingHelper<GeodatabaseStatusInfo, GeodatabaseStatusInfo.Status> _pollingHelper = new PollingHelper<GeodatabaseStatusInfo, GeodatabaseStatusInfo.Status>();
	private GeodatabaseStatusInfo _status;

	/**
	 * fromStatus must not be null; its update URL is polled.
	 */
	public PollAndFetchGeodatabaseTask(GeodatabaseStatusInfo fromStatus, UserCredentials credentials) {
		super(null, fromStatus.getUpdateUrl(), credentials);
		_status = fromStatus;
	}

	public void setStatusCallback(GeodatabaseStatusCallback statusCallback, CallbackListener<?> listener) {
		_pollingHelper.setStatusCallback(statusCallback, listener);
	}

	/**
	 * The last status read: the one given until polling reads another.
	 */
	public GeodatabaseStatusInfo getStatus() {
		return _status;
	}

	/**
	 * @return the result file, or null unless the job completed
	 */
	@Override
	public ServerFile execute() throws Exception {
		GeodatabaseStatusPollHelper pollHelper = new GeodatabaseStatusPollHelper();
		if (!pollHelper.isComplete(_status.getStatus())) {
			GeodatabaseStatusInfo polled = _pollingHelper.poll(1000L, getServiceURL(), getCredentials(),
					_status.getStatus(), pollHelper);
			if (polled != null) {
				_status = polled;
			}
		}
		ServerFile result = null;
		if (_status.succeeded()) {
			result = new ServerFile(_status.getResultUrl());
			result.setCredentials(getCredentials());
		}
		return result;
	}
}
