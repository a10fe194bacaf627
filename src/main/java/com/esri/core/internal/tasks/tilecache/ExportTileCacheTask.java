/*
 * Submits a tile export job, or a size estimate job, and returns its job id. The constructors
 * throw EsriServiceException when the parameters fail validate(). setEstimateOnly must be set
 * before execute to choose the endpoint. submitExportJob posts the parameters with the task
 * credentials and reads the reply as a tree. When the reply has no jobId, it reports the reply as
 * an error through the listener.
 */
package com.esri.core.internal.tasks.tilecache;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.tilecache.ExportTileCacheParameters;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

public class ExportTileCacheTask extends ServiceTask {

	private static final long serialVersionUID = 1L;
	/**
	 * False by default, which selects /exportTiles; true selects /estimateExportTilesSize.
	 */
	private boolean estimateOnly;

	public ExportTileCacheTask(ExportTileCacheParameters actionInput, String serviceURL, UserCredentials credentials,
			TaskListener<String> listener) {
		super(actionInput, serviceURL, credentials, listener);
		if (!actionInput.validate())
			throw new EsriServiceException(
					"At least one parameter is missing or incorrect. Note that the area of interest should be an envelope or polygon");
	}

	public ExportTileCacheTask(ExportTileCacheParameters actionInput, String serviceURL, UserCredentials credentials) {
		super(actionInput, serviceURL, credentials);
		if (!actionInput.validate())
			throw new EsriServiceException(
					"At least one parameter is missing or incorrect. Note that the area of interest should be an envelope or polygon");

	}

	public boolean getEstimateOnly() {
		return estimateOnly;
	}

	public void setEstimateOnly(boolean value) {
		estimateOnly = value;
	}

	public String submitExportJob() throws Exception {
		// For a service URL S with estimateOnly false, the request goes to
		// S/exportTiles/submitJob.
		String jobUrl = getServiceURL() + (estimateOnly ? "/estimateExportTilesSize" : "/exportTiles");
		JsonParser parser = ServiceRequestHandler2.sendPostRequest(jobUrl + "/submitJob", actionInput.generateRequestParams(), false,
				getServiceCredentials());

		JsonNode node = JsonUtils.readTree(parser);
		// findValue searches the whole tree, so a jobId nested anywhere in the reply is accepted.
		JsonNode jobIdNode = node.findValue("jobId");
		
		// A missing jobId returns an empty string rather than throwing.
		String jobId = jobIdNode != null ? jobIdNode.getTextValue() : "";
		if(jobIdNode == null){
			TaskListener<String> listener = getListener();
			if(listener != null){
				// The tree is re-read as a stream and moved to its first token so fromJson can
				// parse it. The listener then receives the error and a completion with status -1
				// and a null result.
				JsonParser nodeParser = node.traverse();
				nodeParser.nextToken();
				EsriServiceException error = EsriServiceException.fromJson(nodeParser);
				nodeParser.close();
				listener.onError(error);
				listener.onCompletion((short)-1, null);
			}
		}
		
		parser.close();
		return jobId;
	}

	@Override
	public Object execute() throws Exception {
		return submitExportJob();
	}
}
