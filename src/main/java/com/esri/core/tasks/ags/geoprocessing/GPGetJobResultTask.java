/*
 * Fetches one output of a job. execute checks the parameters and builds the URL from the service
 * URL, "/jobs/", the job ID and the result's path. It sends the request with the parameters' query
 * values and credentials, then lets GPParameter.createFromJson turn the response into the matching
 * parameter type.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

/**
 * Fetches one result of a geoprocessing job from the task's URL, as a typed parameter.
 */
public class GPGetJobResultTask extends ServiceTask<GPParameter> {
	private static final long serialVersionUID = 1L;

	public GPGetJobResultTask(GPGetJobResultParameters params, String taskUrl, UserCredentials credentials) {
		super(params, taskUrl, credentials);
	}

	public GPGetJobResultTask(GPGetJobResultParameters params, String taskUrl, UserCredentials credentials,
			TaskListener<GPParameter> listener) {
		super(params, taskUrl, credentials, listener);
	}

	@Override
	public GPParameter execute() throws Exception {
		GPGetJobResultParameters params = (GPGetJobResultParameters) getActionInput();
		// The check needs a job, its ID and a result name, so the URL below never holds "null" for
		// them.
		if (!params.validate())
			throw new EsriServiceException("The job and the name of its result are required.");

		// For example, job "j1" with result "out" not listed by the job gives "<task
		// URL>/jobs/j1/results/out".
		JsonParser parser = ServiceRequestHandler2.sendRequest(getServiceURL() + "/jobs/"
				+ params.getJobResource().getJobID() + "/" + params.getParamUrl(), params.generateRequestParams(),
				getServiceCredentials());
		try {
			return GPParameter.createFromJson(parser);
		} finally {
			parser.close();
		}
	}
}
