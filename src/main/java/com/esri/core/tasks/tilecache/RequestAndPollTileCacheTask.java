package com.esri.core.tasks.tilecache;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.tilecache.ExportTileCacheTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

/**
 * Asynchronous task for requesting generation of a tile cache and polling the server for each iteration for information regarding the processed jobs.
 */
class RequestAndPollTileCacheTask extends ServiceTask<ExportTileCacheStatus> {

	private static final long serialVersionUID = 1L;

	PollingHelper<GPJobResource, GPJobResource.JobStatus> _pollingHelper = new PollingHelper<GPJobResource, GPJobResource.JobStatus>();
	private TaskListener<ExportTileCacheStatus> _requestAcceptedListener;
	private boolean _estimateSize;

	public RequestAndPollTileCacheTask(final ExportTileCacheParameters input, final String serviceURL, final UserCredentials credentials) {
		super(input, serviceURL, credentials);
	}

	public RequestAndPollTileCacheTask(final ExportTileCacheParameters input, final String serviceURL, final UserCredentials credentials,
			final TaskListener<ExportTileCacheStatus> requestAcceptedListener, final TaskListener<ExportTileCacheStatus> requestCompleteListener) {
		// The completion listener goes to the base task. The accepted listener is kept separately
		// and fires once, as soon as a job id exists.
		super(input, serviceURL, credentials, requestCompleteListener);
		this._requestAcceptedListener = requestAcceptedListener;
	}

	public void setStatusCallback(ExportTileCacheStatusCallback statusCallback, final CallbackListener<?> listener) {

		_pollingHelper.setStatusCallback(statusCallback, listener);
	}

	/**
	 * @return true if the task to be executed is an estimate tile cache size task, false otherwise
	 */
	public boolean isEstimateSize() {
		return _estimateSize;
	}

	/**
	 * Set the task to be an estimate cache size task
	 * 
	 * @param estimateSize true if the task to be executed is an estimate tile cache size task, false otherwise
	 */
	public void setEstimateSize(boolean estimateSize) {
		_estimateSize = estimateSize;
	}

	@Override
	public ExportTileCacheStatus execute() throws Exception {

		final UserCredentials credentials = getCredentials();
		ExportTileCacheTask requestTask = new ExportTileCacheTask((ExportTileCacheParameters) getActionInput(), getServiceURL(), credentials, new TaskListener<String>() {
			@Override
			public void onError(final Throwable e) {
				// Forward the error to this task's listener.
				final TaskListener<ExportTileCacheStatus> listener = getListener();
				if (listener != null) {
					listener.onError(e);
					// State -1 follows the error so the listener still sees the task end.
					// TaskCallbackWrapper drops this completion because of its error flag.
					listener.onCompletion((short) -1, null);
				}
			}

			@Override
			public void onCompletion(final short state, final String value) {

			}
		});

		if (_estimateSize)
			requestTask.setEstimateOnly(_estimateSize);
		// Blocks until the server returns the job id.
		String jobID = requestTask.submitExportJob();

		// Fired with state 1 before polling, so recovery info can be saved while the job runs.
		// This status has no job resource, so it reports SUBMITTED.
		if (_requestAcceptedListener != null)
			_requestAcceptedListener.onCompletion((short) 1, new ExportTileCacheStatus(getServiceURL(), jobID));

		// Polls from NEW_JOB with an interval argument of 5000 until
		// TileCacheLayerStatusPollHelper reports the job complete.
		GPJobResource resultingJob = _pollingHelper.poll(5000, getServiceURL(), credentials, GPJobResource.JobStatus.NEW_JOB,
				new TileCacheLayerStatusPollHelper(jobID));

		// If polling returns null, this status reports SUBMITTED and a null job id.
		return new ExportTileCacheStatus(resultingJob, getServiceURL());
	}
}
