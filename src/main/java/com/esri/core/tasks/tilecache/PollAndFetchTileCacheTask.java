/*
 * Waits for a tile cache export job to finish, then, if it succeeded, turns the job's output URL
 * into a ServerFolder that lists the generated cache. It starts from an ExportTileCacheStatus,
 * either one returned by the request step or one restored from JSON, and polls only when that
 * status is not already complete. Status updates reach a caller only if setStatusCallback is
 * called before execute.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.internal.io.handler.AuthenticatedUrl;
import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerFolder;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultParameters;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultTask;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;
import com.esri.core.tasks.ags.geoprocessing.GPString;

import java.io.File;
import java.net.URL;

import org.codehaus.jackson.JsonParser;

/**
 * Polls for the tile cache job status and when it succeeds fetches and returns a ServerFolder in which the tile cache is saved.
 */
class PollAndFetchTileCacheTask extends ServiceTask<ServerFolder> {

	private static final long serialVersionUID = 1L;

	private PollingHelper<GPJobResource, GPJobResource.JobStatus> _pollingHelper = new PollingHelper<GPJobResource, GPJobResource.JobStatus>();
	private ExportTileCacheStatus _status = null;

	public PollAndFetchTileCacheTask(ExportTileCacheStatus fromStatus, UserCredentials credentials) {
		super(null, fromStatus.getUrl(), credentials);
		_status = fromStatus;
	}

	public PollAndFetchTileCacheTask(ExportTileCacheStatus fromStatus, UserCredentials credentials, TaskListener<ServerFolder> listener) {
		super(null, fromStatus.getUrl(), credentials, listener);
		this._status = fromStatus;
	}

	public void setStatusCallback(ExportTileCacheStatusCallback statusCallback, CallbackListener<?> listener) {
		_pollingHelper.setStatusCallback(statusCallback, listener);
	}

	public ExportTileCacheStatus getStatus() {
		return _status;
	}

	@Override
	public ServerFolder execute() throws Exception {
		ServerFolder result = null;
		final UserCredentials credentials = getCredentials();
		String jobID = _status.getJobID();
		GPJobResource resultingJob = null;
		TileCacheLayerStatusPollHelper pollHelper = new TileCacheLayerStatusPollHelper(jobID);
		// A status restored from JSON has no job resource, so getStatus reports SUBMITTED and
		// polling runs; a status already complete when passed in skips polling.
		if (!pollHelper.isComplete(_status.getStatus())) {
			resultingJob = _pollingHelper.poll(5000, getServiceURL(), credentials, GPJobResource.JobStatus.NEW_JOB, pollHelper);
			if (resultingJob != null) {
				// The status is replaced only when polling returns a job; otherwise the old status
				// stays and the SUCCEEDED check below decides alone.
				_status = new ExportTileCacheStatus(resultingJob, getServiceURL());
			}
		}
		// Any outcome other than SUCCEEDED leaves result null, which the download step treats as
		// nothing to fetch.
		if (GPJobResource.JobStatus.SUCCEEDED.equals(_status.getStatus())) {
			GPGetJobResultParameters outServiceUrlParam = new GPGetJobResultParameters(_status.getJobResource(), "out_service_url", false);
			// The job's "out_service_url" result is read from the exportTiles endpoint under the
			// service URL.
			GPString outServiceUrl = (GPString) new GPGetJobResultTask(outServiceUrlParam, getServiceURL() + "/exportTiles", credentials).execute();
			// The gpString must be converted to a ServerFolder.
			final AuthenticatedUrl serviceCredentials = getServiceCredentials();
			final String urlString = outServiceUrl.getValue();
			final JsonParser jParser = ServiceRequestHandler2.sendRequest(urlString, null, serviceCredentials);
			try {
				// The folder is named after the last path segment of the output URL, for example
				// "cache" for ".../output/cache".
				result = ServerFolder.fromJson(jParser, new File(new URL(urlString).getPath()).getName(), credentials);
			} finally {
				jParser.close();
			}
		}
		return result;
	}
}
