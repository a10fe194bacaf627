/*
 * Opens the raw streamed response of a layer query. queryStream turns the LayerQueryInput given to
 * the constructor into request parameters, forces JSON output with streaming, and picks the
 * dynamic-layer or plain query endpoint. execute only delegates, so a generic task runner gets the
 * stream.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.ags.query.LayerQueryInput;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;
import java.util.Map;

/**
 * Represents a task to query. This task returns the raw JSON response as a stream.
 */
public class QueryStreamTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public QueryStreamTask(LayerQueryInput inputParams, String serviceUrl, UserCredentials credentials) {
		super(inputParams, serviceUrl, credentials);
	}

	public InputStream queryStream() throws Exception {
		// The constructor only accepts a LayerQueryInput, so this cast matches what super stored.
		LayerQueryInput params = (LayerQueryInput) actionInput;
		Map requestParams = actionInput.generateRequestParams();
		requestParams.put("f", "json");
		requestParams.put("jsonStream", "true");
		// For example, serviceURL ".../MapServer/0" with a dynamic layer gives
		// ".../MapServer/0/dynamicLayer/query". The stream is not closed here, so the caller has
		// to close it.
		return ServiceRequestHandler.openInputStream(serviceURL + (params.isDynamicLayer() ? "/dynamicLayer" : "") + 
				"/query", 
	            requestParams, getServiceCredentials());
	}

	@Override
	public Object execute() throws Exception {
		return queryStream();
	}
}
